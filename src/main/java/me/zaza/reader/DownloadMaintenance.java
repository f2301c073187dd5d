/*
 * Clears finished download bookkeeping and leftover partial chapter folders. It prunes download
 * history first. Then, under LocalState.LOCK, it removes cancelled, skipped and manual queue
 * records and notes which works are still queued, paused or failed, so their partial folders are
 * kept. completeState removes regardless of age. Result counts removed records, removed partial
 * folders and the bytes they held.
 */
package me.zaza.reader;

import android.content.Context;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

final class DownloadMaintenance {
    static final long STALE = 7L * 24L * 60L * 60L * 1000L;

    static final class Result { int records; int partials; long bytes; }

    static Result cleanup(Context context, boolean completeState) {
        Result result = new Result();
        new ChapterStore(context).pruneDownloadHistory();
        LocalState state = new LocalState(context);
        Set<String> active = new HashSet<>();
        long now = System.currentTimeMillis();
        synchronized (LocalState.LOCK) {
            Set<String> remove = new LinkedHashSet<>();
            for (Map.Entry<String, JSONObject> entry : state.entries("queue:", "autoqueue:").entrySet()) {
                String key = entry.getKey();
                try {
                    JSONObject item = entry.getValue();
                    String status = item.optString("state");
                    String work = item.optString("url");
                    // Active, paused and errored entries protect their work's partial folder,
                    // keyed by the same id that the folder name starts with.
                    if (!work.isEmpty() && (DownloadQueue.active(status) || Arrays.asList("paused", "error").contains(status))) {
                        active.add(ChapterStore.id(DownloadQueue.canonical(work)));
                    }
                    if (Arrays.asList("cancelled", "skipped", "manual").contains(status)) {
                        try {
                            // Age comes from the first present of updatedAt, cancelledAt, created
                            // and detectedAt. A record with none of these has reference 0 and is
                            // always removed.
                            long reference = item.optLong("updatedAt", item.optLong("cancelledAt",
                                    item.optLong("created", item.optLong("detectedAt", 0L))));
                            if (completeState || reference == 0L || now - reference > STALE) {
                                remove.add(key);
                                result.records++;
                            }
                        } catch (Exception ignored) {
                            if (completeState) {
                                remove.add(key);
                                result.records++;
                            }
                        }
                    }
                } catch (Exception ignored) {
                    if (completeState) {
                        remove.add(key);
                        result.records++;
                    }
                }
            }
            state.removeAll(remove);
        }
        File chapters = new File(context.getFilesDir(), "chapters");
        File[] entries = chapters.listFiles();
        if (entries == null) return result;
        for (File entry : entries) {
            String name = entry.getName();
            // Only directories named with 64 lowercase hex characters followed by .part are
            // considered.
            if (!entry.isDirectory() || !name.matches("[a-f0-9]{64}\\.part")) continue;
            String id = name.substring(0, 64);
            boolean stale = now - entry.lastModified() > STALE;
            boolean installed = new File(chapters, id).isDirectory();
            // && binds tighter than ||, so a partial goes when its finished folder exists, or when
            // no active entry needs it and the cleanup is complete or the partial is over seven
            // days old.
            if (installed || !active.contains(id) && (completeState || stale)) {
                // Bytes are counted before removal, while partials counts only folders that are
                // actually gone.
                result.bytes += size(entry);
                remove(entry);
                if (!entry.exists()) result.partials++;
            }
        }
        return result;
    }

    static long size(File file) {
        if (file.isFile()) return file.length();
        File[] children = file.listFiles();
        long total = 0;
        if (children != null) for (File child : children) total += size(child);
        return total;
    }

    static void remove(File file) {
        File[] children = file.listFiles();
        if (children != null) for (File child : children) remove(child);
        if (file.exists()) file.delete();
    }
}
