/*
 * Downloads image chapters page by page into a private folder, checks that each page decodes as an
 * image, and publishes the folder by renaming it once a chapter.json manifest is written. A
 * chapter's folder name is the SHA-256 hex of its normalized URL. A ".part" work folder with a
 * hash of the page list lets an interrupted download resume: images that already decode are kept,
 * and partial files continue with HTTP Range requests. list() reads saved manifests back and
 * validates them, while metadata, pack and delete rewrite or remove them. DOWNLOAD_LOCK keeps
 * downloads, packing and deletion from overlapping, STORAGE_LOCK guards manifest rewrites, and
 * pack takes DOWNLOAD_LOCK before STORAGE_LOCK.
 */
package me.zaza.reader;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.util.AtomicFile;
import android.webkit.CookieManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;

final class ChapterStore {
    /**
     * Package-visible lock held around manifest rewrites in metadata and pack.
     */
    static final Object STORAGE_LOCK = new Object();
    /**
     * Held for a whole download and by pack, delete, pruneDownloadHistory and deleteIf, so a
     * chapter folder is never removed or repacked mid-download.
     */
    private static final Object DOWNLOAD_LOCK = new Object();

    /**
     * update receives pages done and the total after each finished page; verifying is called once
     * after the last page, before the manifest is built, and does nothing unless overridden.
     */
    interface Progress {
        void update(int done, int total);

        default void verifying() {
        }
    }

    private final File root;
    private final Context context;

    /**
     * Keeps the application context rather than the caller's, and creates the chapters root if it
     * is missing.
     */
    ChapterStore(Context context) {
        this.context = context.getApplicationContext();
        root = new File(context.getFilesDir(), "chapters");
        root.mkdirs();
    }

    /**
     * Returns the lowercase hex SHA-256 of the UTF-8 bytes, always 64 characters; "& 255" turns a
     * negative byte such as -1 into "ff" instead of a sign-extended value. list and delete match
     * exactly this shape.
     */
    static String id(String url) throws Exception {
        byte[] bytes = MessageDigest.getInstance("SHA-256").digest(url.getBytes(StandardCharsets.UTF_8));
        StringBuilder value = new StringBuilder();
        for (byte item : bytes) value.append(String.format(Locale.ROOT, "%02x", item & 255));
        return value.toString();
    }

    File folder(String id) {
        return new File(root, id);
    }

    /**
     * Ignores any entry whose name is not 64 hex characters, so ".part" work folders never show
     * up. A manifest is dropped silently if it is unreadable, its id differs from the folder name,
     * its url fails UrlPolicy.site, it has 0 or more than 1000 pages, or any page has the wrong
     * name or a non-positive size.
     */
    List<JSONObject> list() {
        List<JSONObject> chapters = new ArrayList<>();
        File[] files = root.listFiles();
        if (files == null) return chapters;
        for (File directory : files) {
            if (!directory.getName().matches("[a-f0-9]{64}")) continue;
            try {
                String text = new String(Files.readAllBytes(new File(directory, "chapter.json").toPath()), StandardCharsets.UTF_8);
                JSONObject chapter = new JSONObject(text);
                JSONArray pages = chapter.getJSONArray("pages");
                boolean valid = directory.getName().equals(chapter.optString("id"))
                        && UrlPolicy.site(chapter.optString("url"))
                        && pages.length() > 0 && pages.length() <= 1000;
                for (int index = 0; valid && index < pages.length(); index++) {
                    JSONObject page = pages.getJSONObject(index);
                    // Page names must follow their position, e.g. index 7 must be "0007.img".
                    valid = String.format(Locale.ROOT, "%04d.img", index).equals(page.optString("name"))
                            && page.optInt("width") > 0 && page.optInt("height") > 0;
                }
                if (valid) chapters.add(chapter);
            } catch (Exception ignored) {
            }
        }
        // Comparing second to first sorts newest first; a missing savedAt counts as 0 and sorts
        // last.
        chapters.sort((first, second) -> Long.compare(second.optLong("savedAt"), first.optLong("savedAt")));
        return chapters;
    }

    /**
     * The whole download runs under DOWNLOAD_LOCK, so only one chapter downloads at a time.
     */
    JSONObject download(JSONObject info, String userAgent, Progress progress) throws Exception {
        synchronized (DOWNLOAD_LOCK) {
            return downloadLocked(info, userAgent, progress);
        }
    }

    private JSONObject downloadLocked(JSONObject info, String userAgent, Progress progress) throws Exception {
        // An already-interrupted thread fails before any settings or files are touched.
        if (Thread.currentThread().isInterrupted()) throw new IOException("Загрузка отменена");
        String treeUri = AppSettings.prefs(context).getString("downloadTree", "");
        boolean cbz = AppSettings.prefs(context).getBoolean("chapterCbz", false);
        String url = info.getString("url");
        // The info must point at an allowed site, be marked complete, and list between 1 and 1000
        // pages, exactly as many as "expected".
        if (!UrlPolicy.site(url) || !info.optBoolean("complete")) {
            throw new IOException("Глава ещё не загружена полностью");
        }
        JSONArray pages = info.getJSONArray("pages");
        if (pages.length() < 1 || pages.length() != info.getInt("expected") || pages.length() > 1000) {
            throw new IOException("Не удалось проверить количество страниц");
        }

        // The id comes from the normalized chapter URL, so different forms of the same chapter URL
        // map to one folder; an existing manifest there means the chapter is already saved.
        String id = id(UrlPolicy.chapterUrl(url));
        File target = folder(id);
        if (new File(target, "chapter.json").isFile()) throw new IOException("Эта глава уже скачана");

        File work = new File(root, id + ".part");
        // The manifest file holds the hash of the page list. If it is missing or differs, the
        // leftover work folder is wiped so images from another page list are never reused, and the
        // hash is then rewritten.
        String expectedManifest = id(pages.toString());
        File manifest = new File(work, "manifest.sha256");
        if (!manifest.isFile() || !new String(Files.readAllBytes(manifest.toPath()), StandardCharsets.UTF_8).equals(expectedManifest)) {
            remove(work);
        }
        work.mkdirs();
        Files.write(manifest.toPath(), expectedManifest.getBytes(StandardCharsets.UTF_8));

        long bytes = 0;
        int downloadThreads = AppSettings.threads(context);
        JSONArray pageInfo = new JSONArray();
        // Paired with DownloadMeter.end in the finally block, so it also ends on failure.
        DownloadMeter.start(url);
        try {
            for (int index = 0; index < pages.length(); ) {
                // pages of a batch are fetched in parallel, then verified one by one below
                if (downloadThreads > 1 && index % downloadThreads == 0) {
                    // With 4 threads and 10 pages, batches start at indexes 0, 4 and 8 and cover
                    // 0–3, 4–7 and 8–9.
                    int limit = Math.min(index + downloadThreads, pages.length());
                    // The batch only fills the work folder; its byte total is not returned, so the
                    // sequential pass below counts each page's size again.
                    fetchBatch(pages, index, limit, work, url, userAgent, bytes);
                }
                if (Thread.currentThread().isInterrupted()) throw new IOException("Загрузка отменена");
                JSONObject page = pages.getJSONObject(index);
                if (page.getInt("index") != index) throw new IOException("Нарушен порядок страниц");
                String name = String.format(Locale.ROOT, "%04d.img", index);
                File file = new File(work, name);
                BitmapFactory.Options check = new BitmapFactory.Options();
                check.inJustDecodeBounds = true;
                // An existing file is reused only if its bounds decode. Otherwise the page is
                // fetched into a ".fetch" temp file and renamed, so a half-written file never sits
                // under the final name.
                if (file.isFile()) BitmapFactory.decodeFile(file.getAbsolutePath(), check);
                if (check.outWidth <= 0 || check.outHeight <= 0) {
                    File temp = new File(work, name + ".fetch");
                    bytes += fetch(page.getString("url"), url, userAgent, temp);
                    if (!temp.renameTo(file)) throw new IOException("Не удалось сохранить изображение");
                } else {
                    bytes += file.length();
                }
                // Running total cap of 700 MiB over all pages, including reused and resumed bytes.
                if (bytes > 700L * 1024L * 1024L) throw new IOException("Глава превышает лимит 700 МБ");
                // Second bounds decode records width, height and MIME type and rejects files that
                // are not images even after a fresh fetch.
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(file.getAbsolutePath(), options);
                if (options.outWidth < 1 || options.outHeight < 1) {
                    throw new IOException("Сервер вернул не изображение");
                }
                pageInfo.put(new JSONObject()
                        .put("name", name)
                        .put("width", options.outWidth)
                        .put("height", options.outHeight)
                        .put("mime", options.outMimeType));
                // index only advances after a page is stored and checked, so progress counts
                // finished pages.
                index++;
                progress.update(index, pages.length());
            }

            progress.verifying();
            JSONObject chapter = new JSONObject()
                    .put("id", id)
                    .put("url", UrlPolicy.chapterUrl(url))
                    .put("title", info.optString("title", "Глава"))
                    .put("contentKind", ContentKind.IMAGE.name())
                    .put("pages", pageInfo)
                    .put("workTitle", info.optString("workTitle", ""))
                    .put("syncMeta", info.optJSONObject("syncMeta"))
                    .put("bytes", bytes)
                    .put("savedAt", System.currentTimeMillis());
            // Storage is created from the work folder before the manifest exists. copy is a
            // snapshot taken before the "storage" entry is added.
            JSONObject storage = ChapterStorage.create(context, chapter, work, treeUri, cbz);
            JSONObject copy = new JSONObject(chapter.toString());
            if (storage != null) chapter.put("storage", storage);
            try {
                Files.write(new File(work, "chapter.json").toPath(), chapter.toString().getBytes(StandardCharsets.UTF_8));
                // The rename publishes the chapter. If writing or renaming fails, discard gets the
                // chapter with its storage and the work folder, and the error is rethrown.
                if (!work.renameTo(target)) throw new IOException("Не удалось сохранить главу");
            } catch (Exception error) {
                if (storage != null) ChapterStorage.discard(context, chapter, work);
                throw error;
            }
            // After publishing, discard is called with the snapshot that has no "storage" entry,
            // against the final folder.
            if (storage != null) ChapterStorage.discard(context, copy, target);
            // Retention scheduling and the cache upload only happen for a chapter that was
            // published.
            ReadingRetention.schedule(context);
            ContentCacheClient.enqueueUpload(context, chapter);
            return chapter;
        } finally {
            DownloadMeter.end(url);
        }
    }

    /**
     * Starts one thread per page in [first, limit), with a shared AtomicLong total that begins at
     * bytes. Results are awaited in index order and the first failure is rethrown. The finally
     * block cancels every task and waits for the pool to stop even through interrupts, so no fetch
     * keeps writing into the work folder after this returns.
     */
    private void fetchBatch(JSONArray pages, int first, int limit, File work, String referer,
                            String userAgent, long bytes) throws Exception {
        ExecutorService executor = Executors.newFixedThreadPool(limit - first);
        List<Future<Void>> tasks = new ArrayList<>();
        AtomicLong total = new AtomicLong(bytes);
        try {
            for (int index = first; index < limit; index++) {
                JSONObject page = pages.getJSONObject(index);
                // Order is checked before submitting, so a bad page list fails before any thread
                // starts.
                if (page.getInt("index") != index) throw new IOException("Нарушен порядок страниц");
                String name = String.format(Locale.ROOT, "%04d.img", index);
                String url = page.getString("url");
                tasks.add(executor.submit(() -> {
                    File file = new File(work, name);
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    if (file.isFile()) BitmapFactory.decodeFile(file.getAbsolutePath(), options);
                    if (options.outWidth < 1 || options.outHeight < 1) {
                        File temp = new File(work, name + ".fetch");
                        fetch(url, referer, userAgent, temp);
                        BitmapFactory.decodeFile(temp.getAbsolutePath(), options);
                        if (options.outWidth < 1 || options.outHeight < 1) {
                            throw new IOException("Сервер вернул не изображение");
                        }
                        if (!temp.renameTo(file)) throw new IOException("Не удалось сохранить изображение");
                    }
                    if (total.addAndGet(file.length()) > 700L * 1024L * 1024L) {
                        throw new IOException("Глава превышает лимит 700 МБ");
                    }
                    return null;
                }));
            }
            for (Future<Void> task : tasks) {
                try {
                    task.get();
                } catch (ExecutionException error) {
                    // The task's own exception is rethrown unwrapped; a cause that is not an
                    // Exception, such as an Error, is wrapped in an IOException.
                    throw error.getCause() instanceof Exception
                            ? (Exception) error.getCause() : new IOException(error.getCause());
                }
            }
        } finally {
            for (Future<Void> task : tasks) task.cancel(true);
            executor.shutdownNow();
            // Clearing the interrupt flag lets awaitTermination actually wait instead of throwing
            // at once; the flag is restored after the loop.
            boolean interrupted = Thread.interrupted();
            while (!executor.isTerminated()) {
                try {
                    executor.awaitTermination(1, TimeUnit.SECONDS);
                } catch (InterruptedException error) {
                    interrupted = true;
                }
            }
            if (interrupted) Thread.currentThread().interrupt();
        }
    }

    /**
     * Downloads one image into target and returns the size of the whole file, including any
     * resumed prefix. The loop allows 5 attempts, and only redirects use them up. Each attempt
     * rechecks the network and the URL policy, so every redirect target is validated, throttles,
     * and resumes with a Range header when a partial file exists.
     */
    private long fetch(String requestUrl, String pageUrl, String userAgent, File target) throws Exception {
        // a rejected range is retried once without the partial file; that retry does not count as a redirect
        boolean retried = false;
        for (int attempt = 0; attempt < 5; attempt++) {
            DownloadNetwork.require(context);
            if (!UrlPolicy.chapterImage(requestUrl, pageUrl)) {
                throw new IOException("Недопустимый адрес сервера изображений");
            }
            DownloadThrottle.before(context, requestUrl);
            long existing = target.isFile() ? target.length() : 0L;
            // A partial file already at the 35 MiB limit cannot grow, so it is discarded and
            // fetched from scratch.
            if (existing >= ChapterStorage.PAGE_LIMIT) {
                target.delete();
                existing = 0L;
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(requestUrl).openConnection();
            // Redirects are followed manually so each Location passes UrlPolicy.chapterImage at
            // the top of the loop.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(15_000);
            connection.setReadTimeout(25_000);
            connection.setRequestProperty("User-Agent", userAgent);
            connection.setRequestProperty("Referer", pageUrl);
            if (existing > 0) connection.setRequestProperty("Range", "bytes=" + existing + "-");
            // Cookies come from the WebView cookie store, so requests carry the same session as
            // the browser.
            String cookie = CookieManager.getInstance().getCookie(requestUrl);
            if (cookie != null) connection.setRequestProperty("Cookie", cookie);
            // The open connection is registered in DownloadNetwork.active and always removed and
            // disconnected in the finally block.
            DownloadNetwork.active.add(connection);
            try {
                DownloadNetwork.require(context);
                int code = connection.getResponseCode();
                if (code >= 300 && code < 400) {
                    String location = connection.getHeaderField("Location");
                    if (location == null) throw new IOException("Некорректное перенаправление");
                    requestUrl = new URL(new URL(requestUrl), location).toString();
                    continue;
                }
                if (code == 429 || code == 503) {
                    DownloadThrottle.rejected(context, requestUrl, code,
                            connection.getHeaderField("Retry-After"));
                    throw new IOException("Источник временно ограничил загрузку (HTTP " + code + ")");
                }
                // A range refused with 416 deletes the partial file and retries once in full;
                // attempt-- keeps that retry from counting toward the limit.
                if (code == 416 && existing > 0 && !retried) {
                    target.delete();
                    attempt--;
                    retried = true;
                    continue;
                }
                if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
                    throw new IOException("Изображение недоступно (HTTP " + code + "). Откройте главу заново");
                }
                boolean append = code == HttpURLConnection.HTTP_PARTIAL && existing > 0;
                // A 206 must start at the existing length, e.g. 5000 bytes on disk needs "bytes
                // 5000-…". Otherwise the partial file is dropped and one full retry is made, and a
                // second mismatch fails.
                if (code == HttpURLConnection.HTTP_PARTIAL) {
                    long start = contentRangeStart(connection.getHeaderField("Content-Range"));
                    if (existing <= 0 || start != existing) {
                        if (existing > 0 && !retried) {
                            target.delete();
                            attempt--;
                            retried = true;
                            continue;
                        }
                        throw new IOException("Сервер вернул некорректный диапазон изображения");
                    }
                }
                // A 200 is a full body even if a Range was sent, so the file is overwritten rather
                // than appended.
                if (code == HttpURLConnection.HTTP_OK) {
                    existing = 0L;
                    append = false;
                }
                String type = connection.getContentType();
                if (type == null || !type.toLowerCase(Locale.ROOT).startsWith("image/")) {
                    throw new IOException("Сервер вернул страницу вместо изображения");
                }
                // Counting starts at the existing length so the 35 MiB cap covers the whole file.
                long downloaded = existing;
                try (InputStream input = connection.getInputStream();
                     FileOutputStream output = new FileOutputStream(target, append)) {
                    byte[] data = new byte[32 * 1024];
                    int read;
                    while ((read = input.read(data)) != -1) {
                        // Each 32 KiB chunk rechecks the network, interruption, the 35 MiB cap and
                        // 10 MiB of free space. Throwing leaves the bytes written so far in place
                        // for a later resume.
                        DownloadNetwork.require(context);
                        if (Thread.currentThread().isInterrupted()) throw new IOException("Загрузка отменена");
                        downloaded += read;
                        boolean storageLow = root.getUsableSpace() < 10L * 1024L * 1024L;
                        if (downloaded > ChapterStorage.PAGE_LIMIT || storageLow) {
                            throw new IOException("Превышен лимит изображения или недостаточно места");
                        }
                        output.write(data, 0, read);
                        DownloadMeter.add(pageUrl, read);
                    }
                }
                return downloaded;
            } finally {
                DownloadNetwork.active.remove(connection);
                connection.disconnect();
            }
        }
        // Reached only when all 5 attempts ended in redirects.
        throw new IOException("Слишком много перенаправлений");
    }

    /**
     * Returns the first byte position, e.g. "bytes 1024-2047/4096" gives 1024. It gives -1 for
     * null, another unit, a missing dash or a non-numeric start; searching from 6 skips the "bytes
     * " prefix.
     */
    private static long contentRangeStart(String value) {
        if (value == null) return -1;
        String range = value.trim().toLowerCase(Locale.ROOT);
        if (!range.startsWith("bytes ")) return -1;
        int dash = range.indexOf('-', 6);
        if (dash < 0) return -1;
        try {
            return Long.parseLong(range.substring(6, dash));
        } catch (Exception ignored) {
            return -1;
        }
    }

    /**
     * On the main thread, a copy of info is handed to StorageUi.EXEC and the call returns, so the
     * file work runs elsewhere on a value the caller cannot change later. On a worker thread,
     * every saved chapter whose normalized URL matches gets the new syncMeta; failures are ignored
     * per chapter.
     */
    void metadata(JSONObject info) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            try {
                JSONObject copy = new JSONObject(info.toString());
                StorageUi.EXEC.execute(() -> metadata(copy));
            } catch (Exception ignored) {
            }
            return;
        }
        synchronized (STORAGE_LOCK) {
            for (JSONObject chapter : list()) {
                if (!UrlPolicy.chapterUrl(chapter.optString("url"))
                        .equals(UrlPolicy.chapterUrl(info.optString("url")))) continue;
                try {
                    chapter.put("syncMeta", info.optJSONObject("syncMeta"));
                    // AtomicFile replaces the manifest whole, so a failed write leaves the
                    // previous one intact.
                    AtomicFile file = new AtomicFile(new File(folder(chapter.getString("id")), "chapter.json"));
                    FileOutputStream output = null;
                    try {
                        output = file.startWrite();
                        output.write(chapter.toString().getBytes(StandardCharsets.UTF_8));
                        file.finishWrite(output);
                    } catch (Exception error) {
                        if (output != null) file.failWrite(output);
                    }
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Locks are taken DOWNLOAD_LOCK first, then STORAGE_LOCK. A chapter already stored as cbz in
     * the same tree is returned unchanged. Otherwise a cbz storage is created and the manifest is
     * rewritten atomically. On failure the new storage is discarded and the error rethrown; on
     * success the old manifest's storage is discarded.
     */
    JSONObject pack(String id, String treeUri) throws Exception {
        synchronized (DOWNLOAD_LOCK) {
            synchronized (STORAGE_LOCK) {
            File storedFolder = folder(id);
            JSONObject current = new JSONObject(new String(
                    Files.readAllBytes(new File(storedFolder, "chapter.json").toPath()), StandardCharsets.UTF_8));
            JSONObject currentStorage = current.optJSONObject("storage");
            if (currentStorage != null && "cbz".equals(currentStorage.optString("type"))
                    && treeUri.equals(currentStorage.optString("tree"))) {
                return current;
            }
            JSONObject storage = ChapterStorage.create(context, current, storedFolder, treeUri, true);
            JSONObject updated = new JSONObject(current.toString()).put("storage", storage);
            AtomicFile file = new AtomicFile(new File(storedFolder, "chapter.json"));
            FileOutputStream output = null;
            try {
                output = file.startWrite();
                output.write(updated.toString().getBytes(StandardCharsets.UTF_8));
                file.finishWrite(output);
            } catch (Exception error) {
                if (output != null) file.failWrite(output);
                ChapterStorage.discard(context, updated, storedFolder);
                throw error;
            }
            ChapterStorage.discard(context, current, storedFolder);
            return updated;
            }
        }
    }

    /**
     * Ids that are not 64 hex characters are ignored, so a value like "../x" can never reach a
     * path outside root. If discard returns false the folder is kept. An unreadable manifest is
     * skipped and the folder removed anyway, and the queue is told only once the folder is really
     * gone.
     */
    void delete(String id) {
        if (!id.matches("[a-f0-9]{64}")) return;
        synchronized (DOWNLOAD_LOCK) {
            try {
                JSONObject chapter = new JSONObject(new String(
                        Files.readAllBytes(new File(folder(id), "chapter.json").toPath()),
                        StandardCharsets.UTF_8));
                if (!ChapterStorage.discard(context, chapter, folder(id))) return;
            } catch (Exception ignored) {
            }
            // Under STORAGE_LOCK too, so a metadata rewrite cannot recreate the removed manifest.
            synchronized (STORAGE_LOCK) { remove(folder(id)); }
            if (!folder(id).exists()) DownloadQueue.deleted(context, id);
        }
    }

    /**
     * Runs under DOWNLOAD_LOCK so pruning never interleaves with a download.
     */
    void pruneDownloadHistory() {
        synchronized (DOWNLOAD_LOCK) {
            DownloadQueue.prune(context, new ContentStore(context).list());
        }
    }

    /**
     * Chapters listed in NativeReader.activeIds are never deleted here. The check and the deletion
     * both run while both locks are held; delete takes DOWNLOAD_LOCK again, which the reentrant
     * monitor allows.
     */
    void deleteIf(String id, BooleanSupplier check) {
        synchronized (DOWNLOAD_LOCK) {
            synchronized (NativeReader.ACTIVE_LOCK) {
                if (NativeReader.activeIds.contains(id)) return;
                if (check.getAsBoolean()) delete(id);
            }
        }
    }

    /**
     * Deletes depth-first, because a directory must be empty before it can be deleted; plain files
     * have no listing and are deleted directly, and delete results are ignored.
     */
    private static void remove(File item) {
        File[] nested = item.listFiles();
        if (nested != null) for (File child : nested) remove(child);
        if (item.exists()) item.delete();
    }
}
