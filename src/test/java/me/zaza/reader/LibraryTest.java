/*
 * Tests the library screens through MainActivity as the app starts it: the five tabs, adding a
 * work by link from the catalogue, a work's details and chapter list (read, download, continue
 * from the library), deleting a saved chapter with undo, pausing and resuming a queued work on the
 * Downloads screen, the account and sync screen (sign-in through the site, conflicts,
 * «Синхронизировать сейчас»), the library in English once English is chosen in the settings, and
 * external links opening in a browser tab. Then the rules the library rests on: contentKey
 * matching a queue row and a saved chapter, and find across the content stores.
 */
package me.zaza.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static me.zaza.reader.Screens.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import me.zaza.reader.stubs.AndroidKeyStoreStandIn;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Runs under Robolectric with the Russian qualifier so every label matched below is the Russian
 * text, and with native graphics so seed can draw a real bitmap and compress it to PNG.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ru")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LibraryTest {
    /**
     * Address of the seeded work; its chapters are this address plus "/vol1/1" and "/vol1/2", and
     * its record is stored under "work:" plus this address.
     */
    private static final String WORK = "https://a.zazaza.me/test-work";
    /**
     * The application context, which the tests share with the activity when they read LocalState,
     * DownloadQueue and preferences.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void keyStore() {
        AndroidKeyStoreStandIn.install();
    }

    @Test
    public void tabsShowTheirScreens() {
        // Nothing is seeded here, so the library tab starts empty.
        MainActivity activity = start();
        assertTrue(screen(activity).startsWith("Библиотека\n"));
        // Each pair is a tab label in the bottom bar and a text its screen must show; Библиотека
        // comes last, so the loop ends back on the empty library.
        String[][] tabs = {{"Каталог", "Найти"}, {"Новое", "Новые главы"}, {"Загрузки", "Подготовка списка…"},
                {"Ещё", "Настройки приложения"}, {"Библиотека", "Библиотека пуста."}};
        for (String[] tab : tabs) {
            // Looks up the tab in the bar, not in the content frame, and isSelected then checks
            // that the clicked tab is marked as current.
            View button = find(activity.bar, tab[0]);
            click(button);
            assertTrue(button.isSelected());
            // The tab label is the failure message, naming the tab whose screen lacked its text.
            assertTrue(tab[0], screen(activity).contains(tab[1]));
        }
    }

    @Test
    public void addsWorkByLink() {
        MainActivity activity = start();
        click(find(activity.bar, "Каталог"));
        click(find(activity.content, "Добавить по ссылке"));
        // The dialog opened by the click above is the latest one; its only empty text field takes
        // the link.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) find(dialog.getWindow().getDecorView(), "")).setText(WORK);
        click(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
        // Adding by link stores the work under "work:" plus its address with libraryMember set.
        assertTrue(new LocalState(context).get("work:" + WORK).optBoolean("libraryMember"));
        assertTrue(screen(activity).contains("В библиотеке"));
        click(find(activity.bar, "Библиотека"));
        // The work was added with no category, so the library groups it under «Без категории» with
        // a count of 1.
        assertTrue(screen(activity).contains("Без категории · 1"));
    }

    @Test
    public void showsWorkDetailsAndChapterList() throws Exception {
        // The seeded chapter's JSON is kept to compare its id with what the reader opens.
        JSONObject saved = seed();
        MainActivity activity = start();
        // The seeded work's category is Читаю, so the library shows that group with one work.
        assertTrue(screen(activity).contains("Читаю · 1"));
        click(find(activity.content, "Тестовая работа"));
        // The two chapters seed lists give the count of 2.
        assertTrue(screen(activity).contains("Глав в списке: 2"));
        assertTrue(screen(activity).contains("В библиотеке · Читаю"));
        click(find(activity.content, "Главы · 2"));
        // Chapter 1 shows as saved and read because seed wrote its files and a complete history
        // entry.
        assertTrue(screen(activity).contains("Том 1. Глава 1\nСкачана · прочитана"));
        // Tapping an unsaved chapter opens a menu; item 0 puts it in the download queue.
        click(find(activity.content, "Том 1. Глава 2\nНе скачана"));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // The queue row is looked up by the chapter address and must be waiting.
        assertEquals("waiting", DownloadQueue.row(context, WORK + "/vol1/2").optString("state"));
        assertTrue(screen(activity).contains("Том 1. Глава 2\nВ очереди"));
        click(find(activity.content, "Том 1. Глава 1\nСкачана · прочитана"));
        // Tapping the saved chapter opens it, so the activity's active chapter carries the saved
        // id.
        assertEquals(saved.optString("id"), activity.activeChapter.optString("id"));
        click(find(activity.bar, "Библиотека"));
        // Back on the library, the continue line is built from the chapter just opened and its
        // work title.
        assertTrue(screen(activity).contains("Продолжить: Том 1. Глава 1 · Тестовая работа"));
    }

    @Test
    public void choosingEnglishTranslatesTheLibrary() throws Exception {
        seed();
        MainActivity activity = start();
        // Opens the «Ещё» tab, where the app settings entry lives.
        click(find(activity.bar, "Ещё"));
        // The translation hook runs at most every 250 ms of the clock, before a frame is drawn.
        Duration frame = Duration.ofMillis(300);
        // Advancing the clock past the 250 ms interval lets the translation hook run before the
        // next check.
        shadowOf(Looper.getMainLooper()).idleFor(frame);
        click(find(activity.content, "Настройки приложения"));
        shadowOf(Looper.getMainLooper()).idleFor(frame);
        click(find(activity.content, "Язык приложения  ›"));
        // Item 2 of the language list is the choice the final assertion shows to be English.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        click(find(activity.bar, "Библиотека"));
        shadowOf(Looper.getMainLooper()).idleFor(frame);
        String shown = screen(activity);
        // The whole screen is the failure message; the expected start means the title, the work
        // count and the group all switched to English.
        assertTrue(shown, shown.startsWith("Library\nWorks: 1\nReading · 1\n"));
    }

    @Test
    public void deletesSavedChapterWithUndo() throws Exception {
        JSONObject saved = seed();
        MainActivity activity = start();
        // Opens the work's chapter list directly rather than through the tabs.
        activity.library.chapters(WORK);
        String row = "Том 1. Глава 1\nСкачана · прочитана";
        // First round deletes and undoes, second round deletes for good; both start from the same
        // saved row.
        for (boolean undo : new boolean[]{true, false}) {
            // A long press opens the row menu, where item 2 deletes the saved chapter.
            find(activity.content, row).performLongClick();
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
            // The row already shows as not saved right after the delete is chosen, before the
            // files are touched.
            assertTrue(screen(activity).contains("Том 1. Глава 1\nНе скачана"));
            if (undo) click(find(activity.content, "Отменить"));
            // Advances the main clock six seconds so anything delayed by the undo offer has run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
            // Blocks until an empty task on DownloadsUi.CLEAN has run, then idles so results it
            // posted reach the screen.
            DownloadsUi.CLEAN.submit(() -> { }).get();
            idle();
            // With undo the chapter is still found in the content store; without it, find returns
            // null.
            assertEquals(undo, activity.contentStore.find(saved.optString("id")) != null);
        }
        // After the final delete the chapter stays marked read, because its read history outlives
        // the saved files.
        assertTrue(screen(activity).contains("Том 1. Глава 1\nНе скачана · прочитана"));
    }

    @Test
    public void downloadsScreenPausesAndResumesAQueuedWork() throws Exception {
        seed();
        MainActivity activity = start();
        // Chapter 2 is not saved by seed, so only the queue holds it.
        String url = WORK + "/vol1/2";
        DownloadService.enqueue(context, new JSONArray().put(new JSONObject().put("url", url).put("title", "Том 1. Глава 2")));
        click(find(activity.bar, "Загрузки"));
        // The work's «⋮» menu: «Приостановить» (item 0), then «Продолжить» (item 1).
        String[] states = {"paused", "waiting"};
        for (int item = 0; item < 2; item++) {
            View menu = null;
            // Polls up to 100 times; each round advances the clock 100 ms and sleeps 20 ms of real
            // time so background work can build the list and show the menu.
            for (int i = 0; i < 100 && (menu = find(activity.content, "⋮")) == null; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(20);
            }
            // If the menu never appeared, menu is null and click fails its assertion here.
            click(menu);
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
            assertEquals(states[item], DownloadQueue.row(context, url).optString("state"));
        }
    }

    @Test
    public void showsAccountAndSync() throws Exception {
        MainActivity activity = start();
        click(find(activity.bar, "Ещё"));
        click(find(activity.content, "Аккаунт и синхронизация"));
        // With no session saved, the sync screen asks for sign-in.
        assertTrue(screen(activity).contains("Синхронизация · войдите в аккаунт"));
        click(find(activity.content, "Войти через сайт"));
        // Site sign-in puts the activity's online WebView into the content frame and loads HOME.
        assertEquals(activity.content, activity.online.getParent());
        assertEquals(MainActivity.HOME, shadowOf(activity.online).getLastLoadedUrl());

        // Saves a session for account "42", so sync treats the user as signed in.
        new SessionStore(context).save("42", "token");
        LocalState db = new LocalState(context);
        // Sync state is kept per account and work under the key syncKey builds.
        String key = db.syncKey("42", WORK);
        // A record that is both dirty and in conflict, with different local and remote positions,
        // so the screen must offer a choice.
        db.put(key, new JSONObject().put("account", "42").put("work", WORK).put("dirty", true).put("conflict", true)
                .put("local", WORK + "/vol1/1#page=4").put("remote", WORK + "/vol1/2#page=0"));
        // Marks the bookmark import for account 42 as complete.
        db.put("import:42", new JSONObject().put("complete", true));
        // One finished sync run in the history, which received 7 items.
        context.getSharedPreferences("sync-runs", Context.MODE_PRIVATE).edit().putString("history:42",
                new JSONArray().put(new JSONObject().put("state", "complete").put("done", 3).put("total", 3)
                        .put("received", 7)).toString()).commit();
        activity.library.sync(activity.library::home);
        String shown = screen(activity);
        assertTrue(shown.contains("Нужно выбрать позицию · 1"));
        // Positions are shown one-based: "#page=4" becomes page 5 and "#page=0" page 1, with
        // volume and chapter read from "/vol1/1" and "/vol1/2".
        assertTrue(shown.contains("На телефоне: Том 1, глава 1, страница 5\nНа сайте: Том 1, глава 2, страница 1"));
        // The received count of 7 from the run history is shown as imported bookmarks.
        assertTrue(shown.contains("Импортировано закладок: 7"));
        click(find(activity.content, "Взять позицию сайта"));
        JSONObject state = db.get(key);
        // Taking the site position copies remote into local and clears both dirty and conflict.
        assertEquals(WORK + "/vol1/2#page=0", state.optString("local"));
        assertFalse(state.optBoolean("dirty") || state.optBoolean("conflict"));
        click(find(activity.content, "Синхронизировать сейчас"));
        // A manual sync drops the import marker, so the import runs again.
        assertFalse(db.contains("import:42"));
    }

    @Test
    public void opensExternalLinksInBrowserTab() {
        MainActivity activity = start();
        // An outside address is handled by navigate, which asks before leaving the app.
        assertTrue(activity.navigate("https://example.org/page"));
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(Uri.parse("https://example.org/page"), started.getData());
        // The custom tabs session extra shows the link goes to a browser tab rather than a plain
        // view intent.
        assertTrue(started.getExtras().containsKey("android.support.customtabs.extra.SESSION"));
        // openHttps refuses a plain http address, and nothing is started for it.
        assertThrows(IllegalArgumentException.class, () -> SkazkaWebSurface.openHttps(activity, "http://example.org/page"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void contentKeyMatchesQueueRowAndSavedChapter() throws Exception {
        JSONObject saved = seed();
        // The enqueued address carries a "#page=3" fragment, yet the row is found below by the
        // bare chapter address.
        DownloadService.enqueue(context, new JSONArray().put(new JSONObject().put("url", WORK + "/vol1/1#page=3")
                .put("title", "Том 1. Глава 1")));
        JSONObject queued = DownloadQueue.row(context, WORK + "/vol1/1");
        assertFalse(LibraryUi.contentKey(saved).isEmpty());
        // The queue row and the saved chapter yield the same non-empty key, which is how the
        // library ties a queued item to saved content.
        assertEquals(LibraryUi.contentKey(saved), LibraryUi.contentKey(queued));
        // The key is sourceId and sourceContentId joined by "|".
        assertEquals("zazaza|t1", LibraryUi.contentKey(new JSONObject().put("sourceId", "zazaza").put("sourceContentId", "t1")));
        // Without sourceContentId the key is empty.
        assertEquals("", LibraryUi.contentKey(new JSONObject().put("sourceId", "zazaza")));
    }

    @Test
    public void findsSavedChaptersAcrossStores() throws Exception {
        JSONObject image = seed();
        // A text chapter's id is the hash of its key "zazaza|t1", and the file name below must use
        // that id.
        String id = TextContentRecord.hash("zazaza|t1");
        JSONObject text = new JSONObject().put("id", id).put("sourceId", "zazaza").put("sourceContentId", "t1")
                .put("url", WORK + "/vol1/2").put("title", "Глава").put("contentKind", "TEXT").put("text", "Текст");
        // The text store keeps one JSON file per chapter, named by its id, under "content-text".
        new File(context.getFilesDir(), "content-text").mkdirs();
        write(new File(context.getFilesDir(), "content-text/" + id + ".json"), text);
        MainActivity activity = start();
        // The lookup ignores the "#page=1" fragment and finds the image chapter seed saved.
        assertEquals(image.optString("id"), activity.library.find(WORK + "/vol1/1#page=1").optString("id"));
        // The same find reaches the text store for the second chapter.
        assertEquals(id, activity.library.find(WORK + "/vol1/2").optString("id"));
        assertNull(activity.library.find(WORK + "/vol1/3"));
        // An unknown address and an empty one both give null.
        assertNull(activity.library.find(""));
    }

    private MainActivity start() {
        // setup takes the activity through create, start and resume; the idle then runs what it
        // posted, so the first screen is ready.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    /**
     * A library work with two chapters, the first saved and read to the end.
     */
    private JSONObject seed() throws Exception {
        // One work record with two chapters, marked as a library member in the Читаю category.
        LocalState db = new LocalState(context);
        db.put("work:" + WORK, new JSONObject().put("url", WORK).put("title", "Тестовая работа")
                .put("libraryMember", true).put("category", "Читаю").put("chapters", new JSONArray()
                        .put(new JSONObject().put("url", WORK + "/vol1/1").put("title", "Том 1. Глава 1"))
                        .put(new JSONObject().put("url", WORK + "/vol1/2").put("title", "Том 1. Глава 2"))));
        // The saved chapter's folder is named by ChapterStore.id of its address, so the app finds
        // it from the address.
        String url = WORK + "/vol1/1", id = ChapterStore.id(url);
        File folder = new File(context.getFilesDir(), "chapters/" + id);
        folder.mkdirs();
        // A 100 by 200 image, whose size the page entry below repeats.
        Bitmap bitmap = Bitmap.createBitmap(100, 200, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(new File(folder, "0000.img"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Chapter metadata listing the one page file written above, with its size and type.
        JSONObject chapter = new JSONObject().put("id", id).put("url", url).put("title", "Том 1. Глава 1")
                .put("workTitle", "Тестовая работа").put("contentKind", "IMAGE").put("savedAt", 1000)
                .put("pages", new JSONArray().put(new JSONObject().put("name", "0000.img").put("width", 100)
                        .put("height", 200).put("mime", "image/png")));
        write(new File(folder, "chapter.json"), chapter);
        // A complete history entry with page 0 of 1 makes the chapter count as read.
        db.put("history:" + id, new JSONObject().put("id", id).put("url", url).put("work", WORK)
                .put("complete", true).put("page", 0).put("total", 1).put("readAt", 2000));
        return chapter;
    }

    private static void write(File file, JSONObject value) throws Exception {
        // Written as UTF-8 so the Cyrillic titles read back unchanged.
        Files.write(file.toPath(), value.toString().getBytes(StandardCharsets.UTF_8));
    }
}
