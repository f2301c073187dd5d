/*
 * Fills an ImageView with a work's cover. It prefers a copy saved under the files folder, then a
 * cached download, then a fresh fetch of the image whose address is read from the work's page.
 * Reads and network work run on background executors and every result comes back through the
 * activity handler. There a result is dropped, and its bitmap recycled, if the activity is
 * destroyed or openGeneration has changed since the request. Page lookups are serialised on
 * METADATA and throttled per work through retryAfter. Writes to either cover folder share the
 * class lock.
 */
package me.zaza.reader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.SystemClock;
import android.webkit.CookieManager;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Comparator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

final class CoverLoader {
    /**
     * LOCAL reads saved covers one at a time; EXEC allows two network loads at once.
     */
    static final ExecutorService LOCAL = Executors.newSingleThreadExecutor();
    static final ExecutorService EXEC = Executors.newFixedThreadPool(2);
    /**
     * Per work URL, the elapsed-realtime moment before which its page is not fetched again unless
     * a refresh is forced. It is held in memory only.
     */
    static final ConcurrentHashMap<String, Long> retryAfter = new ConcurrentHashMap<>();
    static final Object METADATA = new Object();

    /**
     * The placeholder is set at once. If a saved cover exists, it is shown. When the item also
     * lacks a description and the device is online, the page is resolved in the background only to
     * fill metadata, and its result is ignored. Without a saved cover, the full loadAttempt path
     * runs.
     */
    static void load(MainActivity activity, ImageView view, JSONObject item) {
        long generation = activity.openGeneration;
        view.setImageResource(android.R.drawable.ic_menu_gallery);
        LOCAL.execute(() -> {
            Bitmap local = read(saved(activity, item.optString("url")));
            activity.handler.post(() -> {
                // generation was captured before the work started, so a result arriving after
                // openGeneration changed is discarded rather than set on the view.
                if (activity.isDestroyed() || generation != activity.openGeneration) {
                    if (local != null) local.recycle();
                    return;
                }
                if (local != null) {
                    view.setImageBitmap(local);
                    if (item.optString("description").isEmpty() && SyncStatus.online(activity)) {
                        String cookies = CookieManager.getInstance().getCookie("https://a.zazaza.me/");
                        String agent = activity.getSharedPreferences("reader-settings", MainActivity.MODE_PRIVATE)
                                .getString("userAgent", InstalledVersion.sourceUserAgent(activity));
                        EXEC.execute(() -> { try { resolve(activity, item.optString("url"), cookies, agent); } catch (Exception ignored) { } });
                    }
                } else {
                    loadAttempt(activity, view, item, 0);
                }
            });
        });
    }

    /**
     * attempt runs from 0 to 2. Attempt 0 may use the item's own cover URL directly, while later
     * attempts make resolve refetch the page.
     */
    static void loadAttempt(MainActivity activity, ImageView view, JSONObject item, int attempt) {
        long generation = activity.openGeneration;
        String work = item.optString("url");
        String heroUrl = item.optString("cover");
        String cookies = CookieManager.getInstance().getCookie("https://a.zazaza.me/");
        String agent = activity.getSharedPreferences("reader-settings", MainActivity.MODE_PRIVATE)
                .getString("userAgent", InstalledVersion.sourceUserAgent(activity));
        if (attempt == 0) view.setImageResource(android.R.drawable.ic_menu_gallery);
        EXEC.execute(() -> {
            if (activity.isDestroyed() || generation != activity.openGeneration) return;
            try {
                Bitmap bitmap = read(saved(activity, work));
                // A cover already in the download cache under the item's cover URL is copied into
                // the saved folder, so later loads skip the network.
                if (bitmap == null && UrlPolicy.image(heroUrl)) {
                    bitmap = read(new File(new File(activity.getCacheDir(), "covers"), ChapterStore.id(heroUrl)));
                    if (bitmap != null) store(activity, work, bitmap);
                }
                if (bitmap != null) {
                    Bitmap result = bitmap;
                    activity.handler.post(() -> {
                        if (activity.isDestroyed() || generation != activity.openGeneration) result.recycle();
                        else view.setImageBitmap(result);
                    });
                    if (item.optString("description").isEmpty() && SyncStatus.online(activity)) {
                        // The saved cover is already shown, so a failed page fetch changes nothing.
                        try { resolve(activity, work, cookies, agent); } catch (Exception ignored) { }
                    }
                    return;
                }
                if (!SyncStatus.online(activity)) return;
                // The stored cover URL is used only on the first attempt and only when a
                // description shows the metadata was already fetched; otherwise the page is
                // resolved.
                String imageUrl = attempt <= 0 && UrlPolicy.image(heroUrl) && !item.optString("description").isEmpty()
                        ? heroUrl : resolve(activity, work, cookies, agent, attempt > 0);
                if (!UrlPolicy.image(imageUrl)) throw new IOException("Обложка пока недоступна");
                File folder = new File(activity.getCacheDir(), "covers");
                folder.mkdirs();
                File cache = new File(folder, ChapterStore.id(imageUrl));
                Bitmap loaded;
                if (cache.isFile()) {
                    try {
                        loaded = decode(Files.readAllBytes(cache.toPath()));
                    } catch (IOException ignored) {
                        loaded = null;
                    }
                } else {
                    loaded = null;
                }
                if (loaded == null) {
                    // An unreadable cache file is removed before downloading again.
                    if (cache.exists()) cache.delete();
                    byte[] raw = SourceHttp.get(imageUrl, "", agent, true);
                    loaded = decode(raw);
                    if (loaded == null) throw new IOException("Источник не вернул изображение обложки");
                    try {
                        // Trimming and writing hold the same lock as store, so the two EXEC
                        // threads never trim the folder at once.
                        synchronized (CoverLoader.class) {
                            File[] files = folder.listFiles();
                            long size = 0;
                            if (files != null) for (File file : files) size += file.length();
                            // Trim the cache, oldest first, once it grows past its limit
                            if (size > 24L * 1024 * 1024 && files != null) {
                                // Size is measured before the new file is written. With 25 MiB of
                                // covers, the oldest files go until the total is just under 16
                                // MiB, and then the new one is added.
                                Arrays.sort(files, Comparator.comparingLong(File::lastModified));
                                for (File file : files) { size -= file.length(); file.delete(); if (size < 16L * 1024 * 1024) break; }
                            }
                            Files.write(cache.toPath(), raw);
                        }
                    } catch (IOException ignored) { }
                }
                // If the work still has no description after this load, another attempt is
                // scheduled 31 seconds later with the stored work record, giving metadata another
                // chance even though a cover is shown.
                if (attempt < 2 && new LocalState(activity).get("work:" + work).optString("description").isEmpty()) {
                    activity.handler.postDelayed(() -> {
                        if (!activity.isDestroyed() && generation == activity.openGeneration) {
                            loadAttempt(activity, view, new LocalState(activity).get("work:" + work), attempt + 1);
                        }
                    }, 31_000);
                }
                store(activity, work, loaded);
                Bitmap result = loaded;
                activity.handler.post(() -> {
                    if (activity.isDestroyed() || generation != activity.openGeneration) result.recycle();
                    else view.setImageBitmap(result);
                });
            } catch (Exception e) {
                // Any failure leaves the placeholder, sets an accessibility description and
                // retries after 30 seconds, up to attempt 2.
                activity.handler.post(() -> {
                    if (activity.isDestroyed() || generation != activity.openGeneration) return;
                    view.setContentDescription("Обложка временно недоступна. Повторная попытка автоматически.");
                    if (attempt < 2) activity.handler.postDelayed(() -> {
                        if (!activity.isDestroyed() && generation == activity.openGeneration) {
                            loadAttempt(activity, view, new LocalState(activity).get("work:" + work), attempt + 1);
                        }
                    }, 30_000);
                });
            }
        });
    }

    static String resolve(MainActivity activity, String work, String cookies, String agent) throws Exception {
        return resolve(activity, work, cookies, agent, false);
    }

    /**
     * Returns the cover URL for a work page, or an empty string for a non-work URL. Without
     * refresh, a known image URL plus a description ends the lookup, and an unexpired retryAfter
     * returns the current value. A successful fetch catalogues the parsed work, keeps the current
     * cover if the page had none, and blocks fetches for six hours. A failure blocks for 30
     * seconds, then returns the current cover if it is an image and otherwise rethrows.
     */
    static String resolve(MainActivity activity, String work, String cookies, String agent,
            boolean refresh) throws Exception {
        if (!ZazaSource.workUrl(work)) return "";
        synchronized (METADATA) {
            LocalState local = new LocalState(activity);
            String current = local.get("work:" + work).optString("cover");
            if (!refresh && UrlPolicy.image(current)
                    && !local.get("work:" + work).optString("description").isEmpty()) return current;
            long now = SystemClock.elapsedRealtime();
            if (!refresh && now < retryAfter.getOrDefault(work, 0L)) return current;
            try {
                JSONObject parsed = ZazaSource.work(SourceHttp.text(work, cookies, agent), work);
                String found = parsed.optString("cover");
                local.catalog(parsed);
                if (!UrlPolicy.image(found)) found = current;
                if (!UrlPolicy.image(found)) throw new IOException("Обложка не найдена на странице");
                retryAfter.put(work, now + 21_600_000L);
                return found;
            } catch (Exception e) {
                retryAfter.put(work, SystemClock.elapsedRealtime() + 30_000L);
                if (UrlPolicy.image(current)) return current;
                throw e;
            }
        }
    }

    /**
     * The file is named from ChapterStore.id of the work URL, so each work has at most one saved
     * cover.
     */
    static File saved(Context context, String work) {
        try {
            return new File(new File(context.getFilesDir(), "covers"), ChapterStore.id(work) + ".jpg");
        } catch (Exception e) {
            throw new IllegalStateException("Не удалось определить файл обложки", e);
        }
    }

    static Bitmap read(File file) {
        try { return file.isFile() ? decode(Files.readAllBytes(file.toPath())) : null; }
        catch (Exception e) { return null; }
    }

    /**
     * Compresses into a temporary file in the same folder and moves it over the target, so the
     * target is only replaced by a fully written JPEG. The finally block removes the temporary
     * file when compression or the move fails.
     */
    static void store(Context context, String work, Bitmap bitmap) throws IOException {
        File target = saved(context, work);
        target.getParentFile().mkdirs();
        synchronized (CoverLoader.class) {
            File temporary = File.createTempFile("cover-", ".tmp", target.getParentFile());
            try {
                try (OutputStream output = new FileOutputStream(temporary)) {
                    if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 88, output)) {
                        throw new IOException("Не удалось сохранить обложку");
                    }
                }
                Files.move(temporary.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } finally { temporary.delete(); }
        }
    }

    /**
     * Returns null when the bytes do not decode to an image with positive dimensions.
     */
    static Bitmap decode(byte[] data) {
        BitmapFactory.Options bounds = new BitmapFactory.Options(); bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Downsample by powers of two until the cover fits 256x384
        options.inSampleSize = 1;
        // For a 1000x1500 image the factor goes 1, 2, 4, giving 250x375, which fits.
        while (bounds.outWidth / options.inSampleSize > 256 || bounds.outHeight / options.inSampleSize > 384)
            options.inSampleSize *= 2;
        return BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }
}
