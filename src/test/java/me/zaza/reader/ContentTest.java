/*
 * Tests the downloaded-content jobs on records written to the app's files folder: listing, finding
 * and deleting across the image, text and mixed stores, opening an image chapter (continuous and
 * paged right-to-left), a text and a mixed chapter, and saving and restoring a reading position.
 * Then the rules they rest on: kind resolution and image layout maths.
 */
package me.zaza.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Robolectric runs these tests with native graphics, so bitmaps hold real pixels: the red PNG
 * pages decode to red, and getPixel on a reader tile can be checked.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ContentTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void listsFindsAndDeletesAcrossStores() throws Exception {
        // The three records are saved at 1000, 2000 and 3000, one in each of the image, text and
        // mixed stores, so the listing order can be checked across stores.
        JSONObject image = imageChapter("work-a", 1000), text = textRecord("Текст главы", 2000), mixed = mixedRecord(3000);
        ContentStore store = new ContentStore(context);
        List<String> ids = new ArrayList<>();
        for (JSONObject item : store.list()) ids.add(item.optString("id"));
        // The expected order runs from the newest savedAt to the oldest: mixed (3000), then text
        // (2000), then image (1000).
        assertEquals(Arrays.asList(mixed.optString("id"), text.optString("id"), image.optString("id")), ids);
        for (JSONObject item : Arrays.asList(image, text, mixed)) {
            JSONObject found = store.find(item.optString("id"));
            // Each record found by id must resolve to the kind written into its contentKind field
            // ("IMAGE", "TEXT" or "MIXED").
            assertEquals(item.optString("contentKind"), ContentDescriptor.from(found).kind.name());
            assertTrue(store.delete(found));
        }
        assertTrue(store.list().isEmpty());
        // Deleting the image chapter must remove its whole chapters/<id> folder, page files
        // included, not just chapter.json.
        assertFalse(new File(context.getFilesDir(), "chapters/" + image.optString("id")).exists());
    }

    @Test
    public void readsImageChapterContinuously() throws Exception {
        JSONObject chapter = imageChapter("work-a", 1000);
        // The folder comes from ChapterStore.folder with the same id that imageChapter derived
        // from the url through ChapterStore.id, so the reader finds the pages written there.
        NativeReader reader = new NativeReader(context, chapter, new ChapterStore(context).folder(chapter.optString("id")));
        ImageReaderSurface surface = new ImageReaderSurface(reader);
        boolean[] ready = {false};
        surface.callbacks(() -> ready[0] = true, null, null);
        // show lays the reader out at full screen and runs posted work, which is when the ready
        // callback is expected to fire.
        show(reader);
        assertTrue(ready[0]);
        // Drawing once into an off-screen bitmap of the view's size asks the reader for the tiles
        // it needs.
        reader.draw(new Canvas(Bitmap.createBitmap(reader.getWidth(), reader.getHeight(), Bitmap.Config.ARGB_8888)));
        // Waiting on an empty task submitted after the draw, then idling the main looper, gives
        // the decoding that the draw queued time to finish before the tile cache is read.
        reader.decoder.submit(() -> { }).get();
        idle();
        Bitmap tile = reader.tiles.snapshot().values().iterator().next();
        // Every page is solid red, so any tile's top-left pixel must be Color.RED.
        assertEquals(Color.RED, tile.getPixel(0, 0));
        surface.moveViewport(1);
        surface.moveViewport(1);
        assertEquals(1, surface.progress().position);
        surface.destroy();
        // activeIds is static and shared by every reader, so destroy must take this chapter's id
        // out of it.
        assertFalse(NativeReader.activeIds.contains(chapter.optString("id")));
    }

    @Test
    public void turnsPagedImageChapterRightToLeft() throws Exception {
        // commit() stores the paged and right-to-left settings at once, before the reader below is
        // built and reads them.
        AppSettings.prefs(context).edit().putBoolean("pagedReader", true).putBoolean("readerRtl", true).commit();
        JSONObject chapter = imageChapter("work-a", 1000);
        NativeReader reader = new NativeReader(context, chapter, new ChapterStore(context).folder(chapter.optString("id")));
        ImageReaderSurface surface = new ImageReaderSurface(reader);
        show(reader);
        // A swipe from x=50 to x=250 moves rightwards, which in right-to-left mode turns forward
        // to page 1; the reverse swipe below goes back to page 0.
        swipe(reader, 50, 250);
        assertEquals(1, reader.page());
        swipe(reader, 250, 50);
        assertEquals(0, reader.page());
        // Left to right, a swipe to the left turns forward.
        assertEquals(1, ImageReaderLayout.pageStep(200, 100, false));
        // Moving from 100 to 200 is a rightward swipe, which in left-to-right mode turns back.
        assertEquals(-1, ImageReaderLayout.pageStep(100, 200, false));
        // In paged mode a viewport step of 1 turns one page, from 0 to 1.
        surface.moveViewport(1);
        assertEquals(1, reader.page());
        surface.destroy();
    }

    @Test
    public void opensTextChapter() throws Exception {
        // The record is read back through the store, so the blank line between the two lines must
        // survive saving and loading.
        JSONObject item = new ContentStore(context).find(textRecord("Первая строка\n\nВторая строка", 1000).optString("id"));
        ReaderSurface surface = ReaderSurfaces.create(context, item, null);
        boolean[] ready = {false};
        surface.callbacks(() -> ready[0] = true, null, null);
        show(surface.view());
        assertTrue(ready[0]);
        assertEquals(ContentKind.TEXT, surface.kind());
        assertEquals("Первая строка\n\nВторая строка", ((NativeTextReader) surface.view()).text.getText().toString());
        surface.destroy();
        // A text with a source id but neither a content id nor a url has no stable id to save under.
        assertThrows(IllegalArgumentException.class,
                () -> new ContentStore(context).saveText(new JSONObject().put("sourceId", "zazaza").put("text", "Текст")));
    }

    @Test
    public void opensMixedChapter() throws Exception {
        JSONObject item = new ContentStore(context).find(mixedRecord(1000).optString("id"));
        ReaderSurface surface = ReaderSurfaces.create(context, item, null);
        show(surface.view());
        NativeMixedReader reader = (NativeMixedReader) surface.view();
        assertEquals(ContentKind.MIXED, surface.kind());
        // The record has two blocks, one text and one image, and each becomes one child of the
        // column.
        assertEquals(2, reader.column.getChildCount());
        // After show has idled, the image block must hold a bitmap decoded from 0001.img in the
        // record's folder.
        assertNotNull(reader.images.get(0).bitmap);
        surface.destroy();
    }

    @Test
    public void savesAndRestoresReadingPosition() throws Exception {
        StringBuilder body = new StringBuilder();
        // Two hundred lines make the text taller than the screen, so scrolling to y=900 moves the
        // position.
        for (int i = 0; i < 200; i++) body.append("Строка ").append(i).append('\n');
        JSONObject item = new ContentStore(context).find(textRecord(body.toString(), 1000).optString("id"));
        ReaderSurface first = ReaderSurfaces.create(context, item, null);
        show(first.view());
        first.view().scrollTo(0, 900);
        // The snapshot goes through a JSON string and back, the same form a saved position is kept
        // in.
        String saved = first.snapshot().toJson().toString();
        first.destroy();
        ReaderState state = ReaderState.fromJson(new JSONObject(saved));
        assertTrue(state.progress.position > 0);
        ReaderSurface second = ReaderSurfaces.create(context, item, null);
        // restore runs from the ready callback, after the second view is laid out, so the scroll
        // can take effect; the restored position must equal the saved one.
        second.callbacks(() -> second.restore(state, false), null, null);
        show(second.view());
        assertEquals(state.progress.position, second.progress().position);
        second.destroy();
    }

    @Test
    public void resolvesContentKinds() throws Exception {
        // parse accepts padded and mixed-case names and MIME types whose top-level type is a kind;
        // an unknown word and null give UNKNOWN.
        assertEquals(ContentKind.MIXED, ContentKind.parse(" mixed "));
        assertEquals(ContentKind.IMAGE, ContentKind.parse("Image"));
        assertEquals(ContentKind.TEXT, ContentKind.parse("text/html"));
        assertEquals(ContentKind.VIDEO, ContentKind.parse("video/mp4"));
        assertEquals(ContentKind.UNKNOWN, ContentKind.parse("manga"));
        assertEquals(ContentKind.UNKNOWN, ContentKind.parse(null));
        JSONObject text = new JSONObject().put("text", "a"), picture = new JSONObject().put("type", "image");
        assertEquals(ContentKind.UNKNOWN, ContentDescriptor.from(null).kind);
        assertEquals(ContentKind.UNKNOWN, ContentDescriptor.from(new JSONObject()).kind);
        // Without a contentKind, the kind follows from the fields: html gives TEXT, pages of
        // objects give IMAGE, an explicit contentType "text" wins over pages, blocks of text and
        // image give MIXED, and blocks of text alone give TEXT.
        assertEquals(ContentKind.TEXT, ContentDescriptor.from(new JSONObject().put("html", "<p>a</p>")).kind);
        assertEquals(ContentKind.IMAGE, ContentDescriptor.from(new JSONObject().put("pages", new JSONArray().put(new JSONObject()))).kind);
        assertEquals(ContentKind.TEXT, ContentDescriptor.from(new JSONObject().put("contentType", "text").put("pages", new JSONArray().put(1))).kind);
        assertEquals(ContentKind.MIXED, ContentDescriptor.from(new JSONObject().put("blocks", new JSONArray().put(text).put(picture))).kind);
        assertEquals(ContentKind.TEXT, ContentDescriptor.from(new JSONObject().put("blocks", new JSONArray().put(text))).kind);
    }

    @Test
    public void computesImageLayoutAtEdges() {
        // With cropping on, a size of 1000 loses 20 on each side, matching 1000 − 2×20 = 960; a
        // size of 1 stays 1.
        assertEquals(20, ImageReaderLayout.cropInset(1000, true));
        assertEquals(0, ImageReaderLayout.cropInset(1000, false));
        assertEquals(960, ImageReaderLayout.croppedSize(1000, true));
        assertEquals(1, ImageReaderLayout.croppedSize(1, true));
        // For the same sizes the fifth flag changes the scale from 2 (1000/500) to 1; zero third
        // and fourth arguments give 0.
        assertEquals(2f, ImageReaderLayout.baseScale(500, 1000, 1000, 1000, false, true), 0f);
        assertEquals(1f, ImageReaderLayout.baseScale(500, 1000, 1000, 1000, true, true), 0f);
        assertEquals(0f, ImageReaderLayout.baseScale(500, 1000, 0, 0, true, true), 0f);
        // Content narrower than the view is centred whatever the pan: (1000 − 500) / 2 = 250;
        // wider content moves left by the pan, and a pan of 5000 stops at −(2000 − 1000) = −1000.
        assertEquals(250f, ImageReaderLayout.left(500, 1000, 300), 0f);
        assertEquals(-300f, ImageReaderLayout.left(2000, 1000, 300), 0f);
        assertEquals(-1000f, ImageReaderLayout.left(2000, 1000, 5000), 0f);
        // maxPan is how far the content overhangs the view, 2000 − 1000 = 1000, and 0 when it
        // fits.
        assertEquals(0f, ImageReaderLayout.maxPan(500, 1000), 0f);
        assertEquals(1000f, ImageReaderLayout.maxPan(2000, 1000), 0f);
        assertEquals(250f, ImageReaderLayout.panForZoom(250, 0, 1000, 2000, 1000), 0f);
        // Content of 800 fits a view of 1000, so the pan after zoom is 0, as maxPan gives for
        // content that fits.
        assertEquals(0f, ImageReaderLayout.panForZoom(250, 0, 1000, 800, 1000), 0f);
    }

    /** Three red 100×200 PNG pages and chapter.json, as ChapterStore saves them. */
    private JSONObject imageChapter(String slug, long savedAt) throws Exception {
        // The url carries the slug, so different slugs give different ids and folders through
        // ChapterStore.id.
        String url = "https://a.zazaza.me/" + slug + "/vol1/1";
        String id = ChapterStore.id(url);
        File folder = new File(context.getFilesDir(), "chapters/" + id);
        folder.mkdirs();
        JSONArray pages = new JSONArray();
        for (int i = 0; i < 3; i++) {
            // Page files are named with four zero-padded digits: 0000.img, 0001.img, 0002.img.
            String name = String.format("%04d.img", i);
            png(new File(folder, name));
            pages.put(new JSONObject().put("name", name).put("width", 100).put("height", 200).put("mime", "image/png"));
        }
        JSONObject chapter = new JSONObject().put("id", id).put("url", url).put("title", "Том 1. Глава 1")
                .put("workTitle", "Работа").put("contentKind", "IMAGE").put("pages", pages).put("savedAt", savedAt);
        write(new File(folder, "chapter.json"), chapter);
        return chapter;
    }

    private JSONObject textRecord(String text, long savedAt) throws Exception {
        // The id hashes sourceId and sourceContentId joined by '|', the same two values put into
        // the record.
        String id = TextContentRecord.hash("zazaza|t" + savedAt);
        JSONObject record = new JSONObject().put("id", id).put("sourceId", "zazaza").put("sourceContentId", "t" + savedAt)
                .put("title", "Глава").put("contentKind", "TEXT").put("text", text).put("savedAt", savedAt);
        // Text records are single files content-text/<id>.json, while mixed records below get a
        // folder holding content.json and their images.
        File folder = new File(context.getFilesDir(), "content-text");
        folder.mkdirs();
        write(new File(folder, id + ".json"), record);
        return record;
    }

    private JSONObject mixedRecord(long savedAt) throws Exception {
        String id = TextContentRecord.hash("zazaza|m" + savedAt);
        File folder = new File(context.getFilesDir(), "content-mixed/" + id);
        folder.mkdirs();
        png(new File(folder, "0001.img"));
        JSONArray blocks = new JSONArray()
                .put(new JSONObject().put("contentKind", "TEXT").put("text", "Вступление"))
                .put(new JSONObject().put("contentKind", "IMAGE").put("name", "0001.img").put("width", 100).put("height", 200));
        JSONObject record = new JSONObject().put("id", id).put("sourceId", "zazaza").put("sourceContentId", "m" + savedAt)
                .put("title", "Глава").put("contentKind", "MIXED").put("blocks", blocks).put("savedAt", savedAt);
        write(new File(folder, "content.json"), record);
        return record;
    }

    private static void png(File file) throws Exception {
        // 100×200, the same width and height the page and block metadata state.
        Bitmap bitmap = Bitmap.createBitmap(100, 200, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void write(File file, JSONObject value) throws Exception {
        // UTF-8 keeps the Cyrillic titles and texts intact on disk.
        Files.write(file.toPath(), value.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void show(View view) {
        // A new activity on each call hosts the view at the test screen's size.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        idle();
    }

    private static void swipe(View view, float fromX, float toX) {
        // A down event at x=fromX and an up event 100 ms later at x=toX on the same row; no move
        // events are sent between them.
        view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, 100, 0));
        view.onTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, toX, 100, 0));
    }

    private static void idle() {
        // Advances the main looper's clock by 100 ms and runs the work that falls due, including
        // delayed posts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }
}
