/*
 * Builds the catalogue screen with a search box, runs searches and work-page refreshes on a
 * two-thread pool, and posts the results back through the activity's handler. load performs
 * searches and caches the latest query and items under search:last, so home and failed searches
 * can show them again. open stores the chosen work in local state before refresh fetches its page
 * and catalogs it. A background result is dropped if the activity is destroyed or openGeneration
 * has changed. Search results are also dropped once a newer search has started, as tracked by
 * request.
 */
package me.zaza.reader;

import android.content.Context;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/** Catalogue screen: search and opening of works. */
final class CatalogUi {
    /**
     * Shared by every instance: two tasks run at once and further ones wait in the queue.
     */
    static final ExecutorService EXEC = Executors.newFixedThreadPool(2);
    final MainActivity activity;
    final LibraryUi ui;
    final LocalState db;
    /**
     * Incremented by each search. A callback whose captured id differs from it is stale and is
     * ignored.
     */
    long request;
    String query = "";
    CatalogUi(MainActivity activity) {
        this.activity = activity; ui = activity.library; db = new LocalState(activity);
        // Restores the last query, so the box and the cached results return when the screen is
        // rebuilt.
        query = db.get("search:last").optString("query");
    }
    /**
     * A stored userAgent setting overrides the installed default.
     */
    String agent() { return activity.getSharedPreferences("reader-settings", Context.MODE_PRIVATE).getString("userAgent", InstalledVersion.sourceUserAgent(activity)); }
    String cookie() { return CookieManager.getInstance().getCookie("https://a.zazaza.me/"); }

    void home() {
        LinearLayout root = ui.screen("Каталог", "Поиск произведений ZazaZa");
        activity.selectTab("Каталог");
        // Captured so that results arriving after the user navigates elsewhere are discarded.
        long generation = activity.openGeneration;
        EditText search = new EditText(activity);
        search.setSingleLine(true); search.setHint("Название произведения"); search.setText(query);
        root.addView(search);
        LinearLayout results = new LinearLayout(activity); results.setOrientation(LinearLayout.VERTICAL);
        Runnable run = () -> {
            String value = search.getText().toString().trim();
            // Queries shorter than two characters after trimming get a toast and no request.
            if (value.length() < 2) { activity.toast("Введите хотя бы два символа"); return; }
            query = value; activity.getSystemService(InputMethodManager.class)
                .hideSoftInputFromWindow(search.getWindowToken(), 0); load(value, results, generation);
        };
        ui.action(root, "Найти", run);
        search.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        // Any editor action runs the search and consumes the event.
        search.setOnEditorActionListener((v, id, event) -> { run.run(); return true; });
        ui.action(root, "Добавить по ссылке", ui::add);
        root.addView(results);
        // With no query, a hint is shown. Otherwise cached items are rendered only if they were
        // saved for this exact query, and the list stays empty if not.
        if (query.isEmpty()) ui.label(results, "Введите название. Последние результаты и добавленные главы остаются на телефоне.", 15, 0xff9baec7);
        else { JSONObject cached = db.get("search:last");
            render(cached.optString("query").equals(query) ? cached.optJSONArray("items") : null, results, true); }
    }

    /**
     * Clears the results first. Null items leave the area blank, while an empty array shows a zero
     * count and a no-matches note. offline switches the header to "saved results". Entries that
     * are not objects are skipped but still counted in the header.
     */
    void render(JSONArray items, LinearLayout results, boolean offline) {
        results.removeAllViews();
        if (items == null) return;
        ui.label(results, (offline ? "Сохранённые результаты · " : "Найдено · ") + items.length(), 14, 0xff9baec7);
        for (int i = 0; i < items.length(); i++) {
            JSONObject value = items.optJSONObject(i); if (value == null) continue;
            ui.card(results, value, value.optString("kind"), () -> open(value));
        }
        if (items.length() == 0) ui.label(results, "Совпадений у поддерживаемого источника нет. Попробуйте другое название.", 15, 0xff9baec7);
    }

    void load(String value, LinearLayout results, long generation) {
        // Cookie and agent are read before handing off, so the worker uses only these captured
        // values.
        long id = ++request; String cookie = cookie(), agent = agent();
        results.removeAllViews(); ui.label(results, "Поиск…", 15, 0xffb5ef86);
        EXEC.execute(() -> {
            try {
                JSONArray items = ZazaSource.search(SourceHttp.text(ZazaSource.searchUrl(value), cookie, agent));
                activity.handler.post(() -> { if (activity.isDestroyed() || generation != activity.openGeneration || id != request) return;
                    // A caching failure is ignored and the fresh items are still shown.
                    try { db.put("search:last", new JSONObject().put("query", value).put("items", items)); } catch (Exception ignored) {}
                    render(items, results, false); });
            } catch (Exception error) {
                activity.handler.post(() -> { if (activity.isDestroyed() || generation != activity.openGeneration || id != request) return;
                    JSONObject cached = db.get("search:last");
                    // On failure, the cache is shown as offline only if it holds this same query.
                    // The error text follows, then a retry that repeats the search with the same
                    // generation.
                    render(value.equals(cached.optString("query")) ? cached.optJSONArray("items") : null, results, true);
                    ui.label(results, "Не удалось обновить поиск. " + message(error), 15, 0xffffcf8c);
                    ui.action(results, "Повторить", () -> load(value, results, generation)); });
            }
        });
    }

    /**
     * Timeouts and unknown hosts get fixed hints and a null message gets a generic one. Any other
     * message is cut to its first 180 characters.
     */
    static String message(Exception error) {
        return error instanceof SocketTimeoutException ? "Истекло время ожидания."
            : error instanceof UnknownHostException ? "Проверьте подключение к интернету."
            : error.getMessage() == null ? "Источник временно недоступен."
            : error.getMessage().substring(0, Math.min(error.getMessage().length(), 180));
    }
    void open(JSONObject value) {
        String url = value.optString("url");
        if (!ZazaSource.workUrl(url)) { activity.toast("Нужна ссылка на произведение"); return; }
        // The read-modify-write of the stored entry holds LocalState.LOCK, so it cannot interleave
        // with other code holding that lock.
        synchronized (LocalState.LOCK) {
            // A new entry is marked as outside the library, while an existing one keeps its
            // libraryMember flag. The listed fields from the search result overwrite the stored
            // ones.
            try { JSONObject cached = db.get("work:" + url); if (!cached.has("url")) cached.put("libraryMember", false); cached.put("url", url);
                for (String key : new String[]{"title", "cover", "kind", "syncMeta"}) if (value.has(key)) cached.put(key, value.get(key));
                db.put("work:" + url, cached);
            } catch (Exception error) { activity.toast("Не удалось добавить произведение"); return; }
        }
        // Back from the work screen returns to this catalogue, and the details view opens.
        ui.workBack = this::home; refresh(url, true);
    }
    void refresh(String url) { refresh(url, false); }
    /**
     * Shows the stored details or chapter list at once, then fetches and parses the work page in
     * the background and saves it with db.catalog. If the generation is unchanged, it redraws the
     * same view. On failure, the stored list stays and the error is shown as a toast.
     */
    void refresh(String url, boolean details) {
        if (details) ui.details(url); else ui.chapters(url);
        long generation = activity.openGeneration;
        String cookie = cookie(), agent = agent();
        activity.status.setText("Обновление списка глав…");
        EXEC.execute(() -> {
            try {
                JSONObject work = ZazaSource.work(SourceHttp.text(url, cookie, agent), url);
                db.catalog(work);
                activity.handler.post(() -> { if (activity.isDestroyed() || generation != activity.openGeneration) return;
                    if (details) ui.details(url); else ui.chapters(url); activity.status.setText("Список глав обновлён"); });
            } catch (Exception error) {
                activity.handler.post(() -> { if (activity.isDestroyed() || generation != activity.openGeneration) return;
                    activity.status.setText("Сохранённый список · обновление не удалось"); activity.toast(message(error)); });
            }
        });
    }
}
