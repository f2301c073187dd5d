/*
 * Builds the new-chapters screen. show draws a status line that refreshes every 1.5 s from the
 * chapter-updates preferences, and buttons for a manual check and for download settings. It then
 * lists up to 50 "chapter-news:" entries, newest first, each with its auto-download status and
 * read, download and work actions. Paging, the back-from-work route and the watch callback all
 * re-enter show(offset), so the screen is rebuilt from current data.
 */
package me.zaza.reader;

import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class ChapterUpdatesUi {
    final MainActivity activity;
    final LibraryUi ui;
    final LocalState db;

    ChapterUpdatesUi(MainActivity activity) {
        this.activity = activity;
        this.ui = activity.library;
        this.db = new LocalState(activity);
    }

    void show() {
        this.show(0);
    }

    void show(int offset) {
        LinearLayout root = this.ui.screen("Новые главы", "");
        this.activity.selectTab("Новое");
        this.ui.setBack(this.ui::home);
        TextView state = this.ui.text("", 14, 0xff9baec7);
        root.addView(state);
        // The generation captured here lets the polling loop stop once a different screen has been
        // opened or the activity is destroyed.
        final long generation = this.activity.openGeneration;
        new Runnable(){

            @Override
            public void run() {
                if (activity.isDestroyed() || generation != activity.openGeneration) return;
                long last = ChapterUpdates.prefs(activity).getLong("success", 0L);
                // Order of precedence: check in progress, then the stored error, then a
                // never-succeeded hint, then the last success time as short date and time.
                String text = ChapterUpdates.RUNNING.get() ? "Проверяем библиотеку…" : (!ChapterUpdates.prefs(activity).getString("error", "").isEmpty() ? ChapterUpdates.prefs(activity).getString("error", "") : (last == 0L ? "Проверяем наличие новых глав примерно раз в 6 часов" : "Проверено: " + DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(new Date(last))));
                if (!state.getText().toString().equals(text)) {
                    state.setText(text);
                }
                // Reposts itself every 1500 ms; the check at the top is its only exit.
                activity.handler.postDelayed(this, 1500L);
            }
        }.run();
        this.ui.action(root, "Проверить сейчас", () -> ChapterUpdates.kick(this.activity, true));
        this.ui.action(root, "Настроить автоскачивание", () -> new SettingsUi(this.activity, () -> this.show(offset)).downloads());
        List<JSONObject> news = this.db.all("chapter-news:");
        news.sort((a, b) -> Long.compare(b.optLong("detectedAt"), a.optLong("detectedAt")));
        // Clamps the offset to 0..size−1. Example: offset 120 with 80 entries gives page 79 and
        // next 80, one item shown; an empty list gives 0 and 0.
        int page = Math.max(0, Math.min(offset, Math.max(0, news.size() - 1)));
        int next = Math.min(page + 50, news.size());
        if (page > 0) {
            this.ui.action(root, "Предыдущие 50", () -> this.show(Math.max(0, page - 50)));
        }
        if (next < news.size()) {
            this.ui.action(root, "Следующие 50", () -> this.show(next));
        }
        if (news.isEmpty()) {
            this.ui.label(root, "Новых глав пока нет. При первой проверке сохраняется исходный список; старые главы не считаются новинками.", 15, 0xff9baec7);
        }
        for (JSONObject chapter : news.subList(page, next)) {
            String itemUrl = chapter.optString("url");
            String workUrl = chapter.optString("work");
            JSONObject local = this.ui.find(itemUrl);
            String status = "";
            try {
                // The status comes from the auto-queue record keyed by the chapter's id. With no
                // record the state is empty and no status is shown.
                String key = "autoqueue:" + ChapterStore.id(ReadOrder.key(itemUrl));
                JSONObject queued = this.db.get(key);
                String stateValue = queued.optString("state");
                status = stateValue.equals("running") ? "Скачивается" : (stateValue.equals("verifying") ? "Проверка" : (stateValue.equals("retry") ? "Повтор запланирован" : (!(stateValue.equals("waiting") || stateValue.equals("network")) ? (stateValue.equals("error") ? "Ошибка: " + queued.optString("error") : (stateValue.equals("skipped") ? queued.optString("error") : "")) : "Ожидает автоскачивания")));
                // Pending states (waiting, network, retry) are replaced when auto-download is
                // turned off or paused, since those jobs will not move.
                if ((stateValue.equals("waiting") || stateValue.equals("network") || stateValue.equals("retry")) && !AppSettings.prefs(this.activity).getBoolean("autoNewChapters", false)) {
                    status = "Автоскачивание выключено";
                } else if ((stateValue.equals("waiting") || stateValue.equals("network") || stateValue.equals("retry")) && ChapterUpdates.prefs(this.activity).getBoolean("paused", false)) {
                    status = "Автоскачивание на паузе";
                }
            }
            catch (Exception ignored) {
            }
            String found = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(new Date(chapter.optLong("detectedAt")));
            this.ui.label(root, chapter.optString("workTitle"), 17, 0xffedf5ff);
            this.ui.label(root, chapter.optString("title") + "\nОбнаружено: " + found + (status.isEmpty() ? "" : "\n" + status), 14, 0xff9baec7);
            // A local copy is opened offline. Otherwise only this chapter is queued and the queue
            // screen is shown.
            this.ui.action(root, local != null ? "Читать" : "Скачать главу", () -> {
                if (local != null) {
                    this.activity.openOffline(local);
                } else {
                    this.activity.enqueue(new JSONArray().put(chapter));
                    this.ui.queue();
                }
            });
            this.ui.action(root, "К произведению", () -> {
                // workBack lets the details screen return to this same page.
                this.ui.workBack = () -> this.show(offset);
                this.ui.details(workUrl);
            });
        }
        // Passes ui.watch a rebuild at the current offset, together with the record prefixes this
        // page reads.
        this.ui.watch(root, () -> this.show(offset), "chapter-news:", "autoqueue:", "queue:");
    }

}
