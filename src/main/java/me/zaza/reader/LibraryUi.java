/*
 * Builds the app's screens in code and holds the library itself. screen swaps the activity's
 * content frame for a scrolling column, after saving and closing any open reader, and bumps
 * openGeneration so results meant for the previous screen are dropped; the small builders (text,
 * label, action, card, surface) give every screen the same look. The library screens read
 * LocalState: home shows the works that are library members and not hidden, grouped by category
 * in a cover grid; details shows one work with its positions and membership; chapters lists its
 * chapters with their saved, queued and read state. find matches a chapter link against saved
 * content in every store; deleteDownloadedWithUndo holds a deletion back for five seconds so it
 * can be undone. sync shows the site account's sync state, history and conflicts, and more is the
 * «Ещё» screen.
 */
package me.zaza.reader;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

final class LibraryUi {
    final MainActivity activity;
    /**
     * Work shown last by details or chapters; never null.
     */
    String work = "";
    /**
     * Back action of the details screen; whoever opens a work sets it.
     */
    Runnable workBack;
    /**
     * Listeners added by watch; screen and close unregister them, since LocalState keeps its
     * listeners in a static set.
     */
    final List<LocalState.Listener> watchers = new ArrayList<>();
    /**
     * Saved content as listed for find. It lives until the main thread finishes its current task,
     * so a screen that calls find for many chapters lists the stores once.
     */
    List<JSONObject> saved;
    /**
     * The saved chapter whose deletion waits for commit, or null; find skips it meanwhile.
     */
    JSONObject deleting;
    Runnable commit;

    /**
     * Runs before the activity's views exist, so it only keeps the activity and installs the
     * translation hook on its window.
     */
    LibraryUi(MainActivity activity) {
        this.activity = activity;
        Localization.install(activity);
    }

    /**
     * The url's canonical chapter link when it has one; else sourceId|sourceContentId; else "",
     * which matches nothing. A queue row and the chapter it saves give the same key.
     */
    static String contentKey(JSONObject item) {
        if (item == null) return "";
        String url = item.optString("url").trim();
        if (!url.isEmpty()) return DownloadQueue.canonical(url);
        String source = item.optString("sourceId").trim(), content = item.optString("sourceContentId").trim();
        return source.isEmpty() || content.isEmpty() ? "" : source + "|" + content;
    }

    LinearLayout screen(String title, String subtitle) {
        activity.savePosition();
        activity.openGeneration++;
        activity.remoteRestoring = false;
        activity.activeChapter = null;
        activity.closeReader();
        activity.content.removeAllViews();
        AppSettings.applyReader(activity);
        activity.status.setOnClickListener(null);
        activity.nativeBack = this::home;
        for (LocalState.Listener listener : watchers) LocalState.LISTENERS.remove(listener);
        watchers.clear();
        ScrollView scroll = new ScrollView(activity);
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(18), dp(12), dp(18), dp(24));
        scroll.addView(root, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        activity.content.addView(scroll, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        label(root, title, 24, 0xffedf5ff);
        label(root, subtitle, 14, 0xff9baec7).setVisibility(subtitle.isEmpty() ? View.GONE : View.VISIBLE);
        return root;
    }

    void setBack(Runnable back) {
        activity.nativeBack = back;
    }

    TextView text(String value, int sp, int color) {
        TextView view = new TextView(activity);
        view.setText(value);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        view.setTextColor(color);
        return view;
    }

    TextView label(LinearLayout parent, String value, int sp, int color) {
        TextView view = text(value, sp, color);
        view.setPadding(0, dp(5), 0, dp(9));
        parent.addView(view, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        return view;
    }

    Button action(LinearLayout parent, String value, Runnable run) {
        Button button = new Button(activity);
        button.setText(value);
        button.setAllCaps(false);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        button.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        button.setPadding(dp(14), dp(8), dp(14), dp(8));
        button.setMinHeight(dp(48));
        button.setTextColor(0xffedf5ff);
        button.setBackgroundTintList(ColorStateList.valueOf(0xff243047));
        button.setOnClickListener(view -> run.run());
        parent.addView(button, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        return button;
    }

    int dp(int value) {
        return (int) (value * activity.getResources().getDisplayMetrics().density);
    }

    Drawable surface(int color, int radiusDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(radiusDp));
        return drawable;
    }

    /**
     * One row: the cover, the title and a detail line on a rounded card; a tap runs open.
     */
    void card(LinearLayout parent, JSONObject item, String detail, Runnable open) {
        LinearLayout card = new LinearLayout(activity);
        card.setPadding(dp(10), dp(10), dp(10), dp(10));
        card.setBackground(surface(0xff202b3e, 12));
        ImageView cover = new ImageView(activity);
        cover.setScaleType(ImageView.ScaleType.CENTER_CROP);
        cover.setContentDescription("Обложка: " + item.optString("title"));
        card.addView(cover, new LinearLayout.LayoutParams(dp(56), dp(80)));
        CoverLoader.load(activity, cover, item);
        LinearLayout texts = new LinearLayout(activity);
        texts.setOrientation(LinearLayout.VERTICAL);
        texts.setPadding(dp(12), 0, 0, 0);
        texts.addView(text(item.optString("title"), 17, 0xffedf5ff));
        if (!detail.isEmpty()) texts.addView(text(detail, 14, 0xff9baec7));
        card.addView(texts, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        card.setOnClickListener(view -> open.run());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        params.topMargin = dp(10);
        parent.addView(card, params);
    }

    /**
     * Rebuilds the screen after a LocalState change under one of the prefixes. Changes arrive on
     * any thread and come in bursts (the queue writes a record per page), so the first one posts a
     * rebuild half a second later and the rest wait for it. The rebuild is dropped once another
     * screen is shown.
     */
    void watch(View root, Runnable rebuild, String... prefixes) {
        long generation = activity.openGeneration;
        AtomicBoolean posted = new AtomicBoolean();
        LocalState.Listener listener = key -> {
            boolean wanted = false;
            for (String prefix : prefixes) wanted |= key.startsWith(prefix);
            if (wanted && posted.compareAndSet(false, true)) activity.handler.postDelayed(() -> {
                if (!activity.isDestroyed() && generation == activity.openGeneration && root.isAttachedToWindow())
                    rebuild.run();
            }, 500);
        };
        new LocalState(activity).register(listener);
        watchers.add(listener);
    }

    void choices(String title, String[] labels, Runnable... actions) {
        new AlertDialog.Builder(activity).setTitle(title)
                .setItems(labels, (dialog, which) -> actions[which].run()).show();
    }

    /**
     * The library: the chapter read last offline, then the member works grouped by category, most
     * recently read first, in a grid with the configured number of columns.
     */
    void home() {
        LocalState db = new LocalState(activity);
        List<JSONObject> works = new ArrayList<>();
        for (JSONObject item : db.all("work:"))
            if (item.optBoolean("libraryMember") && !item.optBoolean("hiddenFromLibrary")) works.add(item);
        works.sort((a, b) -> Long.compare(b.optLong("readAt", b.optLong("addedAt")), a.optLong("readAt", a.optLong("addedAt"))));
        LinearLayout root = screen("Библиотека", "Произведений: " + works.size());
        activity.selectTab("Библиотека");
        String last = activity.getPreferences(Context.MODE_PRIVATE).getString("lastOffline", "");
        JSONObject continued = last.isEmpty() || deleting != null && last.equals(deleting.optString("id"))
                ? null : activity.contentStore.find(last);
        if (continued != null) action(root, "Продолжить: " + continued.optString("title", "Глава")
                + (continued.optString("workTitle").isEmpty() ? "" : " · " + continued.optString("workTitle")),
                () -> activity.openOffline(continued));
        if (works.isEmpty()) label(root, "Библиотека пуста. Найдите произведение в «Каталоге» или добавьте его по ссылке.", 15, 0xff9baec7);
        Map<String, List<JSONObject>> categories = new LinkedHashMap<>();
        for (JSONObject item : works)
            categories.computeIfAbsent(item.optString("category", "Без категории"), name -> new ArrayList<>()).add(item);
        int columns = AppSettings.coverColumns(activity);
        for (Map.Entry<String, List<JSONObject>> category : categories.entrySet()) {
            label(root, category.getKey() + " · " + category.getValue().size(), 16, 0xffb5ef86);
            LinearLayout row = null;
            for (int i = 0; i < category.getValue().size(); i++) {
                JSONObject item = category.getValue().get(i);
                if (i % columns == 0) {
                    row = new LinearLayout(activity);
                    root.addView(row, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
                }
                LinearLayout tile = new LinearLayout(activity);
                tile.setOrientation(LinearLayout.VERTICAL);
                tile.setPadding(dp(4), dp(4), dp(4), dp(8));
                ImageView cover = new ImageView(activity);
                cover.setScaleType(ImageView.ScaleType.CENTER_CROP);
                cover.setContentDescription("Обложка: " + item.optString("title"));
                tile.addView(cover, new LinearLayout.LayoutParams(MATCH_PARENT, dp(450 / columns)));
                CoverLoader.load(activity, cover, item);
                TextView title = text(item.optString("title", item.optString("url")), 13, 0xffedf5ff);
                title.setMaxLines(2);
                tile.addView(title);
                tile.setOnClickListener(view -> {
                    workBack = this::home;
                    details(item.optString("url"));
                });
                row.addView(tile, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
            }
            // Empty cells keep the last row's tiles as wide as the others.
            for (int i = category.getValue().size() % columns; i > 0 && i < columns; i++)
                row.addView(new View(activity), new LinearLayout.LayoutParams(0, 1, 1));
        }
    }

    void queue() {
        new DownloadsUi(activity).show();
    }

    void more() {
        LinearLayout root = screen("Ещё", "Настройки, аккаунт и сайт");
        activity.selectTab("Ещё");
        action(root, "Настройки приложения", () -> new SettingsUi(activity).show());
        action(root, "Аккаунт и синхронизация", () -> sync(this::more));
        action(root, "Сайт и закладки", activity::siteMenu);
    }

    /**
     * Asks for a work link, adds the work to the library and opens its details while its page is
     * fetched.
     */
    void add() {
        EditText input = new EditText(activity);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        input.setHint("https://a.zazaza.me/…");
        new AlertDialog.Builder(activity).setTitle("Добавить по ссылке").setView(input)
                .setPositiveButton("Добавить", (dialog, which) -> {
                    String url = input.getText().toString().trim();
                    if (!ZazaSource.workUrl(url)) {
                        activity.toast("Нужна ссылка на произведение");
                        return;
                    }
                    String added = SyncPolicy.work(url);
                    new LocalState(activity).member(added);
                    workBack = this::home;
                    activity.catalog.refresh(added, true);
                }).setNegativeButton("Отмена", null).show();
    }

    /**
     * The site account's sync state, the last runs and the works whose phone and site positions
     * conflict. Signing in goes through the site's own form.
     */
    void sync(Runnable back) {
        LinearLayout root = screen("Аккаунт и синхронизация", "Прогресс чтения и закладки сайта");
        setBack(back);
        String account = new SessionStore(activity).account();
        label(root, SyncStatus.summary(activity), 15, 0xffb5ef86);
        if (account.isEmpty()) {
            label(root, "Войдите в аккаунт через форму сайта; после входа аккаунт подключится автоматически.", 14, 0xff9baec7);
            action(root, "Войти через сайт", () -> activity.showSite(MainActivity.HOME));
            return;
        }
        label(root, "Аккаунт: " + account, 14, 0xff9baec7);
        label(root, SyncRun.describe(activity, account), 14, 0xff9baec7);
        action(root, "Синхронизировать сейчас", () -> {
            BookmarkImport.retry(activity);
            sync(back);
        });
        LocalState db = new LocalState(activity);
        for (JSONObject item : db.all("sync:" + account + ":")) {
            if (!item.optBoolean("conflict")) continue;
            String key = db.syncKey(account, item.optString("work"));
            label(root, db.get("work:" + item.optString("work")).optString("title", item.optString("work"))
                    + "\nНа телефоне: " + SyncStatus.position(item.optString("local"))
                    + "\nНа сайте: " + SyncStatus.position(item.optString("remote")), 15, 0xffffcf8c);
            action(root, "Оставить позицию телефона", () -> {
                synchronized (LocalState.LOCK) {
                    try {
                        JSONObject state = db.get(key);
                        db.put(key, state.put("baseline", state.optString("remote")).put("baselineKnown", true)
                                .put("dirty", true).put("conflict", false).put("revision", state.optLong("revision") + 1));
                    } catch (Exception ignored) {}
                }
                SyncEngine.kick(activity);
                sync(back);
            });
            action(root, "Взять позицию сайта", () -> {
                synchronized (LocalState.LOCK) {
                    try {
                        JSONObject state = db.get(key);
                        db.put(key, state.put("local", state.optString("remote")).put("baseline", state.optString("remote"))
                                .put("dirty", false).put("conflict", false));
                    } catch (Exception ignored) {}
                }
                sync(back);
            });
        }
        JSONArray history = SyncRun.history(activity, account);
        if (history.length() > 0) label(root, "История", 16, 0xffedf5ff);
        for (int i = 0; i < history.length(); i++) {
            JSONObject run = history.optJSONObject(i);
            if (run == null) continue;
            label(root, SyncStatus.date(run.optLong("updated")) + " · "
                    + (run.optString("state").equals("complete") ? "завершена" : "с замечаниями")
                    + "\nПроверено " + run.optInt("done") + " из " + run.optInt("total")
                    + " · обновлено " + run.optInt("changed") + " · ошибок " + run.optInt("error")
                    + " · конфликтов " + run.optInt("conflict")
                    + (run.optInt("received") > 0 ? "\nИмпортировано закладок: " + run.optInt("received") : ""), 14, 0xff9baec7);
        }
        watch(root, () -> sync(back), "sync:" + account + ":", "import:" + account);
    }

    /**
     * One work: cover, description, chapter count, the reading position on the phone and in the
     * account, and library membership. The account position is fetched again in the background,
     * and ProgressRefresh redraws this screen when it changes.
     */
    void details(String url) {
        String key = workKey(url);
        String shown = key;
        work = key;
        LocalState db = new LocalState(activity);
        JSONObject item = db.get("work:" + key);
        List<JSONObject> chapters = chapterList(key);
        LinearLayout root = screen(item.optString("title", key), item.optString("kind"));
        setBack(workBack != null ? workBack : this::home);
        ImageView cover = new ImageView(activity);
        cover.setScaleType(ImageView.ScaleType.FIT_START);
        cover.setContentDescription("Обложка: " + item.optString("title"));
        root.addView(cover, new LinearLayout.LayoutParams(dp(150), dp(214)));
        CoverLoader.load(activity, cover, item);
        if (!item.optString("description").isEmpty()) label(root, item.optString("description"), 14, 0xff9baec7);
        label(root, "Глав в списке: " + ZazaSource.chapterCount(chapters), 14, 0xff9baec7);
        JSONObject lastRead = null;
        for (JSONObject read : db.all("history:"))
            if (key.equals(read.optString("work")) && (lastRead == null || read.optLong("readAt") > lastRead.optLong("readAt"))) lastRead = read;
        String position = BackupData.restoredPosition(db, key, lastRead);
        if (!position.isEmpty()) label(root, "На телефоне: " + SyncStatus.position(position), 15, 0xffedf5ff);
        String account = new SessionStore(activity).account();
        if (!account.isEmpty()) {
            JSONObject sync = db.sync(account, key);
            label(root, "В аккаунте: " + SyncStatus.position(sync.optString("remote")), 15, 0xffedf5ff);
            if (sync.optBoolean("conflict")) {
                label(root, "Позиции телефона и сайта расходятся.", 14, 0xffffcf8c);
                action(root, "Выбрать позицию", () -> sync(() -> details(shown)));
            }
        }
        boolean member = item.optBoolean("libraryMember") && !item.optBoolean("hiddenFromLibrary");
        label(root, member ? "В библиотеке" + (item.has("category") ? " · " + item.optString("category") : "")
                : "Не в библиотеке", 14, 0xffb5ef86);
        action(root, "Главы · " + chapters.size(), () -> chapters(shown));
        action(root, member ? "Убрать из библиотеки" : "Добавить в библиотеку", () -> {
            if (member) synchronized (LocalState.LOCK) {
                try { db.put("work:" + shown, db.get("work:" + shown).put("hiddenFromLibrary", true)); } catch (Exception ignored) {}
            } else db.member(shown);
            details(shown);
        });
        ProgressRefresh.fetch(activity, key);
    }

    /**
     * A work's chapters with their state. A saved chapter opens on tap and offers site and delete
     * on a long press; any other offers download and site.
     */
    void chapters(String url) {
        String key = workKey(url);
        String shown = key;
        work = key;
        LocalState db = new LocalState(activity);
        JSONObject item = db.get("work:" + key);
        List<JSONObject> chapters = chapterList(key);
        LinearLayout root = screen(item.optString("title", key), "Глав: " + ZazaSource.chapterCount(chapters));
        setBack(() -> details(shown));
        if (deleting != null && key.equals(activity.workOf(deleting))) {
            label(root, "Глава «" + deleting.optString("title", "Глава") + "» удалена с устройства", 14, 0xffffcf8c);
            action(root, "Отменить", () -> {
                activity.handler.removeCallbacks(commit);
                deleting = null;
                commit = null;
                chapters(shown);
            });
        }
        action(root, "Обновить список глав", () -> activity.catalog.refresh(shown));
        action(root, "Открыть на сайте", () -> activity.showSite(shown));
        if (chapters.isEmpty()) label(root, "Список глав ещё не загружен. Нажмите «Обновить список глав».", 15, 0xff9baec7);
        Map<String, String> queued = new HashMap<>();
        for (JSONObject row : DownloadQueue.rows(activity))
            if (DownloadQueue.pending(row.optString("state"))) queued.put(DownloadQueue.canonical(row.optString("url")), row.optString("state"));
        for (JSONObject chapter : chapters) {
            String link = chapter.optString("url");
            JSONObject local = find(link);
            JSONObject read;
            try { read = db.get("history:" + ChapterStore.id(UrlPolicy.chapterUrl(link))); } catch (Exception e) { read = new JSONObject(); }
            String state = local != null ? "Скачана" : queued.containsKey(DownloadQueue.canonical(link))
                    ? DownloadQueue.status(queued.get(DownloadQueue.canonical(link))) : "Не скачана";
            if (read.optBoolean("complete")) state += " · прочитана";
            else if (read.has("page")) state += " · стр. " + (read.optInt("page") + 1) + " из " + read.optInt("total");
            String title = chapter.optString("title", "Глава");
            Button button = action(root, title + "\n" + state, () -> {
                if (local != null) activity.openOffline(local);
                else choices(title, new String[]{"Скачать", "Открыть на сайте"}, () -> {
                    activity.enqueue(new JSONArray().put(chapter));
                    chapters(shown);
                }, () -> activity.showSite(link));
            });
            if (local != null) button.setOnLongClickListener(view -> {
                choices(title, new String[]{"Читать", "Открыть на сайте", "Удалить с устройства"},
                        () -> activity.openOffline(local), () -> activity.showSite(link),
                        () -> deleteDownloadedWithUndo(local.optString("id")));
                return true;
            });
        }
    }

    List<JSONObject> chapterList(String url) {
        String key = workKey(url);
        List<JSONObject> out = new ArrayList<>();
        JSONArray chapters = new LocalState(activity).get("work:" + key).optJSONArray("chapters");
        for (int i = 0; chapters != null && i < chapters.length(); i++) {
            JSONObject chapter = chapters.optJSONObject(i);
            if (chapter != null && !chapter.optString("url").isEmpty()) out.add(chapter);
        }
        return out;
    }

    /**
     * The saved chapter, in any store, whose canonical link equals the url's, or null. A chapter
     * waiting for its deletion is not found.
     */
    JSONObject find(String url) {
        if (url == null || url.trim().isEmpty()) return null;
        if (saved == null) {
            saved = activity.contentStore.list();
            activity.handler.post(() -> saved = null);
        }
        String wanted = DownloadQueue.canonical(url.trim());
        for (JSONObject item : saved)
            if (wanted.equals(DownloadQueue.canonical(item.optString("url")))
                    && (deleting == null || !deleting.optString("id").equals(item.optString("id")))) return item;
        return null;
    }

    /**
     * Shows the chapter's list with «Отменить» and deletes the files five seconds later, unless
     * undone. A second deletion commits the first at once.
     */
    void deleteDownloadedWithUndo(String chapterId) {
        JSONObject item = activity.contentStore.find(chapterId);
        if (item == null) {
            activity.toast("Глава уже удалена");
            return;
        }
        if (commit != null) {
            activity.handler.removeCallbacks(commit);
            commit.run();
        }
        String shown = activity.workOf(item);
        deleting = item;
        chapters(shown);
        long generation = activity.openGeneration;
        commit = () -> {
            deleting = null;
            commit = null;
            DownloadsUi.CLEAN.execute(() -> {
                activity.contentStore.delete(item);
                activity.handler.post(() -> {
                    if (!activity.isDestroyed() && generation == activity.openGeneration) chapters(shown);
                });
            });
        };
        activity.handler.postDelayed(commit, 5000);
    }

    void close() {
        for (LocalState.Listener listener : watchers) LocalState.LISTENERS.remove(listener);
        watchers.clear();
        if (commit != null) {
            activity.handler.removeCallbacks(commit);
            commit.run();
        }
    }

    /** The work's canonical link, or the link itself when it is not a work of the site. */
    private static String workKey(String url) {
        try { return SyncPolicy.work(url); } catch (RuntimeException e) { return url; }
    }
}
