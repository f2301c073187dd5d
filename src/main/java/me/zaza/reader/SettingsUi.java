/*
 * Builds the settings menu and its sub-screens on top of the shared LibraryUi screen builder,
 * writing each choice straight into SharedPreferences. show() lists the sections as rows, and each
 * section method builds a fresh screen, adds toggles and choice dialogs, and finishes with back().
 * A dialog choice saves its value and then calls its own section method again, so the screen is
 * rebuilt with the new label. Toggles share one listener, which saves the flag and runs extra work
 * for certain keys, such as rescheduling background jobs or asking for notification permission.
 */
package me.zaza.reader;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

final class SettingsUi {
    final MainActivity activity;
    final LibraryUi ui;
    final SharedPreferences prefs;
    /**
     * Taken from activity.activeChapter once, in the constructor. When it is non-null, the
     * top-level back action reopens that chapter instead of going to the "more" screen.
     */
    final JSONObject reader;
    /**
     * Back action that sub-sections install through back(). It defaults to this settings list, and
     * the two-argument constructor can route it to another screen.
     */
    Runnable sectionBack = this::show;
    SettingsUi(MainActivity activity) {
        // ui, prefs and reader are read once here, so a later change to activity.library or
        // activity.activeChapter does not reach this instance.
        this.activity = activity; ui = activity.library; prefs = AppSettings.prefs(activity); reader = activity.activeChapter;
    }
    SettingsUi(MainActivity activity, Runnable sectionBack) {
        this(activity);
        // Applies only to sub-sections. show() always sets its own back action from reader.
        this.sectionBack = sectionBack;
    }
    void show() {
        LinearLayout p = ui.screen("Настройки", "Изменения сохраняются автоматически");
        activity.status.setText("Skazka Hub · настройки");
        // Returns to the chapter the user came from when one was captured, otherwise to ui.more.
        ui.setBack(reader != null ? () -> activity.openOffline(reader) : ui::more);
        // An empty tab name is passed so that no bottom tab appears selected while settings are
        // open.
        activity.selectTab("");
        row(p, "Библиотека", "Размер обложек", this::library);
        row(p, "Чтение", "Экран, яркость и управление", this::reading);
        row(p, "Скачивание", "Сеть, скорость и уведомления", this::downloads);
        row(p, "Хранение глав", "Папка, CBZ и автоудаление", this::storage);
        row(p, "Аккаунт Grouple", "Необязательный вход, способы авторизации и межустройственная синхронизация",
            () -> new GroupleAccountUi(activity, this::show).show());
        row(p, "Синхронизация", "Автоматический обмен с аккаунтом источника", this::sync);
        row(p, "Источники", "Рабочие адреса, зеркала и ручное добавление", this::sources);
        row(p, "Сервис", "Статистика работы, отчёты об ошибках и диагностика", this::service);
        row(p, "Резервные копии", "Файл, облако и расписание", () -> new BackupUi(activity, this::show).show());
        row(p, "Обновление приложения", "Новая версия и список изменений", () -> new UpdateUi(activity, this::show).show());
        // The legacy check is tested first, so a package that is legacy gets the migration row.
        // When neither check is true, no migration row is shown.
        if (PackageMigration.legacy(activity)) row(p, "Переезд Skazka Hub", "Безопасный переход на новый Android package без удаления старых данных", () -> new PackageMigrationUi(activity, this::show).show());
        else if (PackageMigration.canonical(activity)) row(p, "Перенос данных", "Статус переноса из legacy package", () -> new PackageMigrationUi(activity, this::show).show());
        ui.label(p, "Skazka Hub " + InstalledVersion.name(activity) + " · Android 13+", 13, 0xFF9BAEC7);
    }
    void row(LinearLayout p, String title, String hint, Runnable action) {
        ui.action(p, title + "  ›", action);
        ui.label(p, hint, 14, 0xFF9BAEC7);
    }
    /**
     * The stored flag, or def if none is stored yet, sets the switch's starting state. def only
     * affects what is displayed until the first change is written.
     */
    void toggle(LinearLayout p, String title, String hint, String key,
                        boolean def) {
        Switch s = new Switch(activity);
        s.setText(title); s.setTextSize(17); s.setTextColor(0xFFEDF5FF);
        s.setPadding(0, ui.dp(12), 0, ui.dp(8));
        s.setChecked(prefs.getBoolean(key, def));
        p.addView(s); ui.label(p, hint, 14, 0xFF9BAEC7);
        s.setOnCheckedChangeListener((b,v) -> {
            // apply() writes asynchronously, and the key-specific work below runs right after it,
            // whatever the new value is.
            prefs.edit().putBoolean(key, v).apply();
            if (key.equals("autoNewChapters")) {
                // The "paused" flag in the separate ChapterUpdates preferences is cleared before
                // the job is scheduled, for either new value of autoNewChapters.
                ChapterUpdates.prefs(activity).edit().putBoolean("paused", false).apply();
                ChapterAutoJob.schedule(activity);
            }
            if (key.equals("autoDeleteRead")) ReadingRetention.schedule(activity);
            if (key.equals("backgroundSync")) AppSettings.background(activity, v);
            // Permission is requested only when the switch is turned on and POST_NOTIFICATIONS is
            // not yet granted, using request code 5. The preference has already been saved
            // whatever the user answers.
            if (key.equals("downloadSound") && v && activity.checkSelfPermission(
                    Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED)
                activity.requestPermissions(new String[]{Manifest.permission
                        .POST_NOTIFICATIONS}, 5);
            if (key.equals("groupleUsageStats") || key.equals("groupleAutoErrors"))
                GroupleReporter.preference(activity, key, v);
        });
    }
    void library() {
        LinearLayout p = ui.screen("Библиотека", "");
        String[] labels = {"Автоматически", "Крупные · 2 в ряд",
            "Средние · 3 в ряд", "Мелкие · 4 в ряд"};
        // labels and values are parallel by index. A saved value of 0 means automatic columns.
        int[] values = {0, 2, 3, 4}; int selected = 0;
        int saved = prefs.getInt("coverColumns", 0);
        // A saved value that is not in values leaves selected at 0, so the automatic label is
        // shown. For example, a saved 3 gives index 2, "Средние · 3 в ряд".
        for (int i = 0; i < values.length; i++) if (values[i] == saved) selected = i;
        // A final copy is needed so the dialog lambda can capture the index.
        final int currentSize = selected;
        ui.action(p, "Обложки: " + labels[currentSize], () -> new AlertDialog.Builder(activity)
            .setTitle("Размер обложек")
            .setSingleChoiceItems(labels, currentSize, (d,i) -> {
                // The dialog is dismissed and library() rebuilds the screen, which is how the
                // button text picks up the new choice.
                prefs.edit().putInt("coverColumns", values[i]).apply(); d.dismiss(); library(); })
            .setNegativeButton("Отмена", null).show());
        ui.label(p, "На узком экране число колонок уменьшается, чтобы названия оставались читаемыми.", 14, 0xFF9BAEC7);
        back(p);
    }
    void reading() {
        LinearLayout p = ui.screen("Чтение", "Настройки скачанных глав");
        toggle(p, "Переход к следующей главе",
            "В конце главы продолжите прокрутку или перелистывание. " +
            "Нескачанная глава загрузится при разрешённой сети и откроется с начала.",
            "autoNextChapter", true);
        toggle(p, "Постраничный режим",
            "Горизонтальный взмах переключает страницу при исходном масштабе. " +
            "Длинную страницу можно прокручивать вверх и вниз. Выключено — непрерывная вертикальная лента.",
            "pagedReader", false);
        toggle(p, "Вписывать страницу целиком",
            "В постраничном режиме показывает всю страницу в пределах экрана. " +
            "Выключено — страница подгоняется по ширине и при необходимости прокручивается по вертикали.",
            "readerFitScreen", false);
        toggle(p, "Обрезать 2% по краям",
            "Убирает по 2% изображения с каждой стороны. Выключено по умолчанию: " +
            "включайте только для страниц с пустыми полями.",
            "readerCropEdges", false);
        toggle(p, "Листать справа налево (манга)",
            "Только для постраничного режима: свайп вправо открывает следующую " +
            "страницу. Выключено — следующая страница открывается свайпом влево.",
            "readerRtl", false);
        toggle(p, "Предзагрузка изображений",
            "Подготавливать следующую область скачанной главы заранее. Интернет не используется.",
            "readerPreload", true);
        toggle(p, "Запоминать масштаб произведения",
            "Применять последний масштаб при открытии другой главы того же произведения.",
            "rememberWorkZoom", true);
        toggle(p, "Не выключать экран", "Только пока открыта скачанная глава.", "keepScreen", false);
        toggle(p, "Кнопки громкости",
            "Прокрутка: тише — вперёд, громче — назад. В остальных экранах кнопки управляют громкостью.",
            "volumeScroll", false);
        toggle(p, "Масштаб по двойному нажатию",
            "Увеличить изображение или вернуть исходный масштаб.", "doubleTapZoom", true);
        ui.label(p, "Текст", 16, 0xFFB5EF86);
        // The default is 18 sp, which matches the third label.
        int textSize = prefs.getInt("textFontSizeSp", 18);
        ui.action(p, "Размер шрифта: " + textSize + " sp", () -> {
            String[] labels = {"14 sp", "16 sp", "18 sp", "20 sp", "22 sp", "24 sp", "28 sp", "32 sp"};
            new AlertDialog.Builder(activity)
                .setTitle("Размер текста")
                .setItems(labels, (d, i) -> {
                    // The inline int array must stay the same length and order as labels, because
                    // the tapped index selects both. setItems closes the dialog on tap, and
                    // reading() redraws the screen with the new value.
                    prefs.edit().putInt("textFontSizeSp", new int[]{14, 16, 18, 20, 22, 24, 28, 32}[i]).apply();
                    reading();
                })
                .setNegativeButton("Отмена", null).show();
        });
        int textSpacing = prefs.getInt("textLineSpacingPct", 135);
        ui.action(p, "Межстрочный интервал: " + textSpacing + " %", () -> {
            String[] labels = {"110 %", "125 %", "135 %", "150 %", "170 %", "190 %"};
            new AlertDialog.Builder(activity)
                .setTitle("Межстрочный интервал")
                .setItems(labels, (d, i) -> {
                    prefs.edit().putInt("textLineSpacingPct", new int[]{110, 125, 135, 150, 170, 190}[i]).apply();
                    reading();
                })
                .setNegativeButton("Отмена", null).show();
        });
        int textMargin = prefs.getInt("textMarginDp", 20);
        ui.action(p, "Поля текста: " + textMargin + " dp", () -> {
            String[] labels = {"8 dp", "12 dp", "16 dp", "20 dp", "24 dp", "32 dp", "40 dp"};
            new AlertDialog.Builder(activity)
                .setTitle("Поля текста")
                .setItems(labels, (d, i) -> {
                    prefs.edit().putInt("textMarginDp", new int[]{8, 12, 16, 20, 24, 32, 40}[i]).apply();
                    reading();
                })
                .setNegativeButton("Отмена", null).show();
        });
        ui.label(p, "Параметры применяются к нативной текстовой читалке при возврате к главе.", 14, 0xFF9BAEC7);
        // -1 is the "system brightness" sentinel, so any negative value displays as "системная".
        int brightness = prefs.getInt("readerBrightness", -1);
        ui.action(p, "Яркость: " + (brightness < 0 ? "системная" : brightness + " %"), () -> {
            String[] labels = {"Системная", "10 %", "25 %", "50 %", "75 %", "100 %"};
            // Parallel to labels. Index 0 stores -1, which puts reading brightness back to the
            // system level.
            int[] values = {-1, 10, 25, 50, 75, 100};
            new AlertDialog.Builder(activity).setTitle("Яркость при чтении")
                .setItems(labels, (d, i) -> {
                    prefs.edit().putInt("readerBrightness", values[i]).apply();
                    reading();
                }).setNegativeButton("Отмена", null).show();
        });
        ui.label(p, "Яркость остальных экранов и системные настройки не изменяются.", 14, 0xFF9BAEC7);
        back(p);
    }
    void downloads() {
        LinearLayout p = ui.screen("Скачивание",
            "Ограничение сети действует сразу");
        toggle(p, "Автоскачивание новых глав",
            "Для произведений, у которых на телефоне есть скачанные главы. " +
            "Скачиваются главы, обнаруженные после включения. Android может откладывать фоновую работу.",
            "autoNewChapters", false);
        ui.action(p, "Сеть: " + (prefs.getBoolean("downloadWifiOnly", false)
            ? "Только Wi-Fi" : "Wi-Fi и мобильная сеть"), () ->
            new AlertDialog.Builder(activity).setTitle("Скачивать главы через")
            .setSingleChoiceItems(new String[]{"Только Wi-Fi",
                "Wi-Fi и мобильная сеть"}, prefs.getBoolean("downloadWifiOnly", false) ? 0 : 1,
                (d,i) -> {
                    // The choice goes through AppSettings instead of a direct preference write,
                    // and downloads() then redraws the label.
                    AppSettings.downloadWifiOnly(activity, i == 0);
                    d.dismiss(); downloads();
                }).setNegativeButton("Отмена", null).show());
        // The shown value comes from AppSettings.threads, while the handler below writes
        // "downloadThreads" directly.
        ui.action(p, "Одновременная загрузка изображений: " + AppSettings.threads(activity), () -> {
            String[] labels = {"1", "2", "3", "5", "7"};
            new AlertDialog.Builder(activity)
                .setTitle("Количество загрузок")
                .setItems(labels, (d,i) -> {
                    // The stored number is parsed from the label text, so every label in this list
                    // has to stay a plain integer.
                    prefs.edit().putInt("downloadThreads", Integer.parseInt(labels[i])).apply();
                    downloads();
                }).setNegativeButton("Отмена", null).show();
        });
        ui.label(p, "Больше потоков может ускорить загрузку, но увеличивает нагрузку на сеть и сайт. При ошибках уменьшите число.", 14, 0xFF9BAEC7);
        int requestDelay = AppSettings.requestDelay(activity);
        // 0 shows as automatic, values under 1000 show in milliseconds, and anything larger uses
        // whole seconds through integer division. For example, 250 gives "250 мс" and 2000 gives
        // "2 сек", and an unlisted 1500 would show "1 сек".
        String delayLabel = requestDelay == 0 ? "Автоматически"
            : requestDelay < 1000 ? requestDelay + " мс"
            : (requestDelay / 1000) + " сек";
        ui.action(p, "Пауза между запросами: " + delayLabel, () -> {
            String[] labels = {"Автоматически", "250 мс", "500 мс", "1 сек", "2 сек"};
            int[] values = {0, 250, 500, 1000, 2000};
            new AlertDialog.Builder(activity)
                .setTitle("Пауза между запросами к одному серверу")
                .setItems(labels, (d, i) -> {
                    // values is parallel to labels, so a tap on "1 сек" (index 3) stores 1000.
                    prefs.edit().putInt("downloadRequestDelayMs", values[i]).apply();
                    downloads();
                }).setNegativeButton("Отмена", null).show();
        });
        ui.label(p, "В автоматическом режиме постоянной паузы нет, но при HTTP 429/503 загрузчик сам выдерживает Retry-After или безопасную задержку перед повтором.", 14, 0xFF9BAEC7);
        toggle(p, "Уведомлять об окончании",
            "Звуковое уведомление после успешного завершения очереди. " +
            "Звук также зависит от настроек Android и режима «Не беспокоить».", "downloadSound", false);
        // Opens the system notification settings page for this package, using the action string
        // and package extra rather than constants.
        ui.action(p, "Настройки уведомлений Android", () -> activity.startActivity(
            new Intent("android.settings.APP_NOTIFICATION_SETTINGS")
                .putExtra("android.provider.extra.APP_PACKAGE", activity.getPackageName())));
        back(p);
    }
    void storage() {
        LinearLayout p = ui.screen("Хранение глав", "Папка и формат применяются к новым главам");
        // When no folder has been chosen, the internal-storage text is shown. StorageUi.choose
        // gets this::storage so it can come back and redraw.
        ui.action(p, "Папка: " + prefs.getString("downloadTreeName",
            "Внутренняя память приложения"), () -> StorageUi.choose(activity, this::storage));
        ui.label(p, "В выбранной папке создаётся папка произведения, внутри — главы или CBZ. " +
            "Прежние остаются доступны. Во время скачивания требуется временное место во внутренней памяти.", 14, 0xFF9BAEC7);
        toggle(p, "Сохранять новые главы в CBZ",
            "Один архив на главу. Готовые изображения обычно сжимаются незначительно.", "chapterCbz", false);
        ui.action(p, "Упаковать скачанные главы в CBZ", () -> StorageUi.pack(activity));
        // Changing this switch goes through the toggle listener, which calls
        // ReadingRetention.schedule.
        toggle(p, "Удалять прочитанные главы",
            "По закладке все предыдущие главы считаются прочитанными. " +
            "Сохраняются текущая и последняя полностью прочитанная глава. История и закладка остаются.",
            "autoDeleteRead", false);
        back(p);
    }
    void sync() {
        LinearLayout p = ui.screen("Синхронизация",
            "Сохранённые главы и локальный прогресс доступны при любых настройках");
        // Turning this off calls AppSettings.background with false through the toggle listener.
        toggle(p, "Автоматический обмен с сайтом",
            "Синхронизация чтения и импорт закладок при доступной сети. " +
            "Выключение сохраняет вход и очередь прогресса.", "backgroundSync", true);
        // The host of the currently active base decides which stored session is looked up. An
        // empty account string means no account is connected for that host.
        String host = SourceRegistry.host(SourceRegistry.activeBase());
        String account = new SessionStore(activity).account(host);
        ui.label(p, account.isEmpty() ? "Аккаунт для " + host + " не подключён"
            : "Аккаунт для " + host + " подключён", 16, 0xFFB5EF86);
        // The isolation note appears for every host except the main domain.
        if (!"a.zazaza.me".equals(host)) ui.label(p,
            "Сессии зеркал изолированы. Токен основного домена не копируется на " + host + ".",
            14, 0xFF9BAEC7);
        ui.action(p, account.isEmpty() ? "Подключить аккаунт" : "Аккаунт и состояние обмена",
            () -> ui.sync(this::sync));
        back(p);
    }
    void sources() {
        LinearLayout p = ui.screen("Источники",
            "Grouple автоматически поддерживает рабочие адреса и зеркала");
        ui.label(p, "ZazaZa · активный адрес: " + SourceRegistry.activeBase(), 15, 0xFFB5EF86);
        // The signed-registry feature is read from RuntimePackManager with a default of false, and
        // it picks both the status wording and the explanation at the bottom.
        boolean signed = RuntimePackManager.feature(activity, "remoteSourceRegistry", false);
        int score = SourceRegistry.survivalScore();
        // The score bands are: 70 and above is stable, 40–69 is vulnerable, and below 40 is the
        // critical reserve. Any score under 70 is drawn in the warning colour. For example, 55
        // reads "уязвим" in amber.
        ui.label(p, (signed ? "Подписанный реестр: rev " + SourceRegistry.revision()
            : "Реестр: переходный режим") + " · устойчивость " + score + "/100 ("
            + (score >= 70 ? "устойчив" : score >= 40 ? "уязвим" : "критический резерв") + ")",
            14, score < 70 ? 0xFFFFD27A : 0xFFB5EF86);
        // 0 means no registry has been fetched yet. Any other value is treated as epoch
        // milliseconds and formatted in the device locale.
        long registryTime = SourceRegistry.updatedAt(activity);
        ui.label(p, registryTime == 0
            ? "Реестр ещё не получен"
            : "Снимок реестра: " + new SimpleDateFormat("dd.MM.yyyy HH:mm",
            Locale.getDefault()).format(new Date(registryTime)), 14, 0xFF9BAEC7);
        ui.label(p, "Адаптер " + SourceAdapters.current().id() + " · возможностей: "
            + SourceAdapters.current().capabilities().size(), 14, 0xFF9BAEC7);
        ui.action(p, "Обновить реестр сейчас", () -> {
            activity.status.setText("Обновление реестра источников…");
            // The refresh runs on the shared background executor. Its result is posted to the main
            // handler before the toast and the sources() redraw touch the views.
            CatalogUi.EXEC.execute(() -> {
                boolean ok = SourceRegistryClient.refresh(activity);
                activity.handler.post(() -> {
                    activity.toast(ok ? "Реестр источников обновлён"
                        : "Grouple недоступен; используется последний сохранённый реестр");
                    sources();
                });
            });
        });
        ui.action(p, "Добавить рабочий адрес вручную", () -> {
            EditText text = new EditText(activity);
            // The field accepts a single line with URI-style input. The text is passed to the
            // reporter as entered.
            text.setSingleLine(true); text.setHint("https://example.org");
            text.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
            new AlertDialog.Builder(activity).setTitle("Адрес источника ZazaZa")
                .setMessage("Адрес будет проверен на этом устройстве. После подтверждения он отправится в Grouple как candidate и станет общим только после серверной проверки.")
                .setView(text)
                .setPositiveButton("Проверить", (d, i) -> {
                    activity.status.setText("Проверка адреса источника…");
                    SourceCandidateReporter.submit(activity, text.getText().toString(),
                        (ok, message) -> { activity.toast(message); sources(); });
                }).setNegativeButton("Отмена", null).show();
        });
        ui.label(p, signed
            ? "Доверие к endpoint и его текущая доступность разделены. Если Grouple недоступен, приложение использует локальную оценку и последний подписанный Last Known Good."
            : "Подписанный режим уже поддерживается приложением и будет включён через Runtime Pack после настройки server signing key. До этого сохраняется текущий рабочий реестр.",
            14, 0xFF9BAEC7);
        back(p);
    }
    void service() {
        LinearLayout p = ui.screen("Сервис",
            "Связь с Grouple Core не нужна для чтения и скачивания");
        // Opens the support link, tagged with this screen and a manual-report source, and with an
        // empty final argument.
        ui.action(p, "Поддержка / сообщить об ошибке", () -> SupportLinks.open(activity, "support", "settings-service", "manual-report", ""));
        ui.action(p, "Telegram-бот поддержки", () -> CommunityLinks.open(activity, "telegramFeedback"));
        ui.action(p, "Предложить исправление перевода", () -> new LocalizationSuggestionUi(activity, this::service).show());
        // This switch and the next one also call GroupleReporter.preference through the toggle
        // listener, with the key and the new value.
        toggle(p, "Отправлять статистику работы",
            "Добровольная техническая статистика: запуск приложения, версия Android и результат служебных операций. " +
            "По умолчанию выключено.", "groupleUsageStats", false);
        toggle(p, "Автоматически отправлять отчёты об ошибках",
            "При сбое сохраняется минимальный технический отчёт и отправляется при следующем запуске. " +
            "По умолчанию выключено.", "groupleAutoErrors", false);
        // A manual connection check started from here. Its outcome is reported by GroupleReporter
        // itself, not by this screen.
        ui.action(p, "Проверить связь с Grouple Core", () -> GroupleReporter.manualTest(activity));
        ui.label(p, "Web-поддержка передаёт только безопасный контекст: версию приложения, " +
            "Android/device, экран/операцию и при необходимости короткий код ошибки. Не отправляются " +
            "логин и пароль от сайтов, cookies, токены сессии, содержимое прочитанных страниц " +
            "и названия произведений. Отключение технической телеметрии удаляет ожидающие отправки " +
            "этого типа.", 14, 0xFF9BAEC7);
        back(p);
    }
    /**
     * Called last by every sub-section, after its content is built. It installs sectionBack as the
     * back action and clears the tab selection.
     */
    void back(LinearLayout unused) {
        ui.setBack(sectionBack);
        activity.selectTab("");
    }
}
