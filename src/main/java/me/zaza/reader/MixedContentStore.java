/*
 * Stores mixed chapters, made of text and image blocks, as one folder per chapter under
 * content-mixed in the app files directory. save() checks and normalizes each block, copies the
 * image files into a staging folder, writes content.json there, and then swaps the folder into
 * place. list(), find() and delete() work only on folders named by 64 lowercase hex characters
 * whose record passes valid(). The folder name is the id hashed from the source identity, so
 * saving the same chapter again replaces the earlier copy.
 */
package me.zaza.reader;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class MixedContentStore {
    static final int MAX_BLOCKS = 1000;
    /**
     * These are byte limits: each image may be at most 35 MiB, all text together at most 16 MiB,
     * and text plus images at most 700 MiB.
     */
    static final long MAX_IMAGE = 35L * 1024 * 1024;
    static final long MAX_TEXT = 16L * 1024 * 1024;
    static final long MAX_TOTAL = 700L * 1024 * 1024;
    final File root;

    MixedContentStore(Context c) {
        root = new File(c.getFilesDir(), "content-mixed");
        root.mkdirs();
    }

    File folder(String id) {
        return new File(root, id == null ? "" : id);
    }

    JSONObject save(JSONObject source, Map<Integer, File> images) {
        JSONArray raw = source == null ? null : source.optJSONArray("blocks");
        // At least two blocks are needed, since a valid record must hold at least one TEXT and one
        // IMAGE block; more than 1000 blocks are refused.
        if (raw == null || raw.length() < 2 || raw.length() > MAX_BLOCKS)
            throw new IllegalArgumentException("Некорректный MIXED");
        String sid = source.optString("sourceId").trim();
        String cid = source.optString("sourceContentId").trim();
        // The content id falls back from sourceContentId to id, and the url is used only when both
        // are blank.
        if (cid.isEmpty()) cid = source.optString("id").trim();
        String url = source.optString("url").trim();
        // For sourceId s1 with no content id and url u, the identity is "s1|u". If both the content
        // id and the url are blank, the identity ends in "|" and is rejected.
        String identity = sid + "|" + (!cid.isEmpty() ? cid : url);
        if (identity.endsWith("|")) throw new IllegalArgumentException("Нет identity");
        String id = TextContentRecord.hash(identity);
        // Blocks are written into a staging folder first and swapped in only when complete.
        File staging = new File(root, id + ".part-" + Long.toHexString(System.nanoTime()));
        // The nanoTime suffix keeps staging folders from separate saves apart. A .part- name never
        // matches the 64-hex pattern, so list() skips it.
        File finalDir = folder(id);
        remove(staging);
        if (!staging.mkdirs()) throw new IllegalStateException("Не удалось подготовить MIXED");
        JSONArray blocks = new JSONArray();
        long textBytes = 0, total = 0;
        boolean text = false, image = false;
        // Any failure below removes the staging folder. Runtime exceptions keep their type, while
        // checked ones such as I/O errors are wrapped in IllegalStateException.
        try {
            for (int i = 0; i < raw.length(); i++) {
                JSONObject block = raw.optJSONObject(i);
                if (block == null) throw new IllegalArgumentException("Пустой блок");
                ContentKind kind = ContentDescriptor.from(block).kind;
                if (kind == ContentKind.TEXT) {
                    String value = block.optString("text");
                    // Text is taken from text, then content, then html. Html is stored unchanged,
                    // while plain text has CRLF and lone CR turned into LF and is then trimmed.
                    if (value.trim().isEmpty()) value = block.optString("content");
                    String html = block.optString("html");
                    if (value.trim().isEmpty() && html.trim().isEmpty())
                        throw new IllegalArgumentException("Пустой текст");
                    JSONObject out = new JSONObject().put("contentKind", ContentKind.TEXT.name());
                    if (!value.trim().isEmpty())
                        out.put("text", value.replace("\r\n", "\n").replace('\r', '\n').trim());
                    else out.put("html", html);
                    // Size is counted as the UTF-8 bytes of what is stored, so a 1000-character
                    // Cyrillic text adds about 2000 bytes to both textBytes and total.
                    long n = (out.has("text") ? out.optString("text") : out.optString("html"))
                            .getBytes(StandardCharsets.UTF_8).length;
                    textBytes += n; total += n;
                    if (textBytes > MAX_TEXT) throw new IllegalArgumentException("Текст > 16 МБ");
                    text = true; blocks.put(out); continue;
                }
                if (kind != ContentKind.IMAGE)
                    throw new IllegalArgumentException("MIXED v1: только TEXT + IMAGE");
                // Image files are looked up by block position, so the image for block 3 must sit
                // under key 3 of images.
                File src = images == null ? null : images.get(i);
                if (src == null || !src.isFile() || src.length() < 1 || src.length() > MAX_IMAGE)
                    throw new IllegalArgumentException("Нет изображения " + i);
                // Locale.ROOT keeps the digits ASCII, so block 7 becomes 0007.img.
                String name = String.format(Locale.ROOT, "%04d.img", i);
                File out = new File(staging, name); copy(src, out, MAX_IMAGE);
                BitmapFactory.Options options = new BitmapFactory.Options();
                // Only the bounds are decoded, so no bitmap is allocated. A width or height below
                // 1 means the copied file could not be read as an image.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(out.getPath(), options);
                if (options.outWidth < 1 || options.outHeight < 1)
                    throw new IllegalArgumentException("Не изображение " + i);
                // total counts the text bytes plus the copied image sizes.
                total += out.length(); if (total > MAX_TOTAL)
                    throw new IllegalArgumentException("MIXED > 700 МБ");
                image = true;
                JSONObject imageBlock = new JSONObject()
                        .put("contentKind", ContentKind.IMAGE.name())
                        .put("name", name).put("width", options.outWidth).put("height", options.outHeight);
                if (options.outMimeType != null) imageBlock.put("mime", options.outMimeType);
                blocks.put(imageBlock);
            }
            if (!text || !image) throw new IllegalArgumentException("MIXED требует TEXT + IMAGE");
            JSONObject record = new JSONObject().put("id", id).put("sourceContentId", cid)
                    .put("sourceId", sid).put("url", url).put("title", source.optString("title", "Глава"))
                    .put("workTitle", source.optString("workTitle"))
                    .put("contentKind", ContentKind.MIXED.name())
                    .put("blocks", blocks).put("blockCount", blocks.length())
                    .put("bytes", total).put("savedAt", System.currentTimeMillis());
            // work and workId are copied only when they are non-blank.
            put(source, record, "work"); put(source, record, "workId");
            // content.json is written inside staging, so the record and its images reach the final
            // folder together through one rename.
            write(new File(staging, "content.json"), record); replace(staging, finalDir);
            return record;
        } catch (RuntimeException e) { remove(staging); throw e; }
        catch (Exception e) { remove(staging); throw new IllegalStateException(e); }
    }

    List<JSONObject> list() {
        List<JSONObject> out = new ArrayList<>();
        File[] files = root.listFiles();
        if (files != null) for (File file : files) {
            JSONObject item = valid(file);
            if (item != null) out.add(item);
        }
        // Records are sorted newest first by savedAt; a record without it counts as 0 and sorts
        // last.
        out.sort(Comparator.comparingLong((JSONObject item) -> item.optLong("savedAt")).reversed());
        return out;
    }

    JSONObject find(String id) {
        // Ids that are not exactly 64 lowercase hex characters return null before touching the
        // disk, so path separators or dots never reach folder().
        return id != null && id.matches("[a-f0-9]{64}") ? valid(folder(id)) : null;
    }

    boolean delete(String id) {
        if (id == null || !id.matches("[a-f0-9]{64}")) return false;
        // Success is judged by the folder being gone afterwards, since remove() ignores the result
        // of each delete. An id with no folder also counts as deleted.
        File dir = folder(id); remove(dir); return !dir.exists();
    }

    JSONObject valid(File dir) {
        // Any exception, such as a missing or unparsable content.json, marks the folder invalid
        // instead of reaching the caller.
        try {
            // Staging .part- folders and .bak backups fail this name check and are skipped.
            if (dir == null || !dir.isDirectory() || !dir.getName().matches("[a-f0-9]{64}"))
                return null;
            JSONObject record = new JSONObject(new String(Files.readAllBytes(new File(dir,
                    "content.json").toPath()), StandardCharsets.UTF_8));
            // The record's id must equal its folder name, so a content.json placed in another
            // folder is rejected.
            if (!dir.getName().equals(record.optString("id"))
                    || ContentDescriptor.from(record).kind != ContentKind.MIXED) return null;
            JSONArray blocks = record.optJSONArray("blocks");
            if (blocks == null || blocks.length() < 2 || blocks.length() > MAX_BLOCKS) return null;
            boolean text = false, image = false;
            for (int i = 0; i < blocks.length(); i++) {
                JSONObject block = blocks.optJSONObject(i);
                ContentKind kind = ContentDescriptor.from(block).kind;
                // Text blocks only count toward the TEXT requirement. Image blocks must name a
                // file inside the folder that is within the size limit.
                if (kind == ContentKind.TEXT) { text = true; continue; }
                if (kind != ContentKind.IMAGE) return null;
                File file = new File(dir, block.optString("name"));
                if (!file.isFile() || file.length() < 1 || file.length() > MAX_IMAGE) return null;
                image = true;
            }
            return text && image ? record : null;
        } catch (Exception e) { return null; }
    }

    static void copy(File source, File target, long limit) throws Exception {
        try (InputStream in = new FileInputStream(source);
             OutputStream out = new FileOutputStream(target)) {
            // The limit is checked on the bytes actually read, so a source that grows after its
            // length was checked still stops at the limit. The partly written target is left for
            // the caller to remove.
            byte[] buffer = new byte[32768]; long total = 0; int n;
            while ((n = in.read(buffer)) != -1) {
                total += n; if (total > limit) throw new IOException("Файл слишком большой");
                out.write(buffer, 0, n);
            }
        }
    }

    static void write(File target, JSONObject value) throws Exception {
        // AtomicFile writes to a side file and commits it in finishWrite. On error, failWrite
        // discards that file and any earlier content.json stays as it was.
        AtomicFile atomic = new AtomicFile(target); FileOutputStream out = null;
        try { out = atomic.startWrite();
            out.write(value.toString().getBytes(StandardCharsets.UTF_8));
            atomic.finishWrite(out);
        } catch (Exception e) { if (out != null) atomic.failWrite(out); throw e; }
    }

    static void put(JSONObject source, JSONObject target, String field) throws Exception {
        // The field is copied only when its trimmed value is non-empty; the trimmed value is what
        // gets stored.
        String value = source.optString(field).trim(); if (!value.isEmpty()) target.put(field, value);
    }

    // Keeps the previous folder as a .bak until the new one is in place, restoring it on failure.
    static void replace(File staging, File finalDir) throws IOException {
        // Any .bak folder left over from earlier is deleted before the current folder is renamed
        // to that name.
        File old = new File(finalDir.getParentFile(), finalDir.getName() + ".bak"); remove(old);
        boolean had = finalDir.exists();
        if (had && !finalDir.renameTo(old)) throw new IOException("Не удалось сохранить предыдущий MIXED");
        if (!staging.renameTo(finalDir)) {
            if (had) old.renameTo(finalDir); throw new IOException("Не удалось установить MIXED");
        }
        remove(old);
    }

    static void remove(File file) {
        // Deletion goes depth first, because a directory must be empty before delete succeeds.
        // listFiles returns null for plain files and missing paths, which ends the recursion.
        if (file == null) return; File[] children = file.listFiles();
        if (children != null) for (File child : children) remove(child); if (file.exists()) file.delete();
    }
}
