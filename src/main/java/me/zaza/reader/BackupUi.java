/*
 * Builds the backup settings screen and carries out every action it offers: plain or encrypted
 * export and import of files, scheduled copies to a chosen folder, and encrypted copies kept on a
 * remote server. Buttons open a system document picker through pick. The outcome returns through
 * result, which reads the real action stored in preferences and dispatches to export, import or a
 * folder check. Slow work runs on BackupJob.EXEC and posts back to the activity handler. run and
 * loadRemote capture activity.openGeneration so that late results do not redraw a screen the user
 * has left, and most actions first require a stored recovery key.
 */
package me.zaza.reader;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.time.Instant;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class BackupUi {
    /**
     * Only these three codes are ever passed to startActivityForResult; pick maps every other
     * action onto EXPORT or IMPORT.
     */
    static final int EXPORT = 720;
    static final int IMPORT = 721;
    static final int FOLDER = 722;
    /**
     * These finer-grained actions never leave this class as request codes: pick stores them in
     * preferences under PENDING_PICKER_ACTION, and result reads them back.
     */
    private static final int SECURE_EXPORT = 723;
    private static final int SECURE_IMPORT = 724;
    private static final int FULL_EXPORT = 725;
    private static final int FULL_IMPORT = 726;
    /**
     * Preference key that holds the action chosen in pick until result consumes it. It is removed
     * on every result and on a failed launch, so a stale value cannot steer a later picker.
     */
    private static final String PENDING_PICKER_ACTION =
        "pendingBackupPickerAction";
    /**
     * back is installed as this screen's back action each time show rebuilds the screen.
     */
    final MainActivity activity;
    final Runnable back;

    BackupUi(MainActivity activity, Runnable back) {
        this.activity = activity;
        this.back = back;
    }

    /**
     * Rebuilds the whole screen from current preferences and key state. Every toggle and every
     * finished operation calls it again, so labels reflect stored values rather than widget state.
     */
    void show() {
        LinearLayout root = activity.library.screen("Резервные копии", "");
        activity.library.setBack(back);
        // Registers this instance on the activity each time the screen is drawn.
        activity.backupUi = this;
        SharedPreferences prefs = BackupJob.prefs(activity);
        BackupKeyStore keys = new BackupKeyStore(activity);
        GroupleAccountStore groupleAccount = new GroupleAccountStore(activity);
        // A stored time of 0 means no local copy has succeeded yet; a positive value is epoch
        // milliseconds, shown through formatDate.
        long last = prefs.getLong("lastSuccess", 0);
        activity.library.label(root, last == 0
            ? "Локальных успешных копий пока нет"
            : "Последняя локальная копия: " + formatDate(last),
            14, 0xff9baec7);
        // An empty stored error means the last run left no error, so no warning label is added.
        String error = prefs.getString("error", "");
        if (!error.isEmpty())
            activity.library.label(root, error, 14, 0xffffcf8c);
        long restored = prefs.getLong("lastRestoreSuccess", 0);
        if (restored > 0)
            activity.library.label(root,
                "Последнее успешное восстановление: " + formatDate(restored),
                14, 0xff9baec7);
        activity.library.label(root,
            "Стандартная копия содержит библиотеку, описания, категории, историю, "
                + "прогресс, настройки, сохранённые обложки и каталог глав. "
                + "Скачанные страницы в неё не дублируются.", 14,
            0xff9baec7);
        activity.library.label(root,
            "Полная копия дополнительно содержит скачанные главы. Она может "
                + "занимать сотни мегабайт или несколько гигабайт.", 14,
            0xff9baec7);
        activity.library.label(root, "RECOVERY KEY", 18, 0xffedf5ff);
        // An empty fingerprint is taken to mean no key exists. It decides both the status label
        // and whether the button below creates a key or shows the existing one.
        String recoveryFingerprint = keys.fingerprint();
        activity.library.label(root,
            recoveryFingerprint.isEmpty()
                ? "Recovery Key ещё не создан"
                : "Ключ настроен · " + recoveryFingerprint,
            14, recoveryFingerprint.isEmpty() ? 0xffffcf8c : 0xffb5ef86);
        // The lambda captures the fingerprint read at draw time, so the button stays in create
        // mode until show runs again.
        activity.library.action(root, recoveryFingerprint.isEmpty()
            ? "Создать Recovery Key"
            : "Показать / скопировать Recovery Key",
            () -> showRecoveryKey(recoveryFingerprint.isEmpty()));
        activity.library.action(root,
            "Ввести существующий Recovery Key", this::enterRecoveryKey);
        activity.library.label(root,
            "Recovery Key нужен для расшифровки .skb после переустановки или "
                + "на другом устройстве. Grouple и Telegram получают только "
                + "зашифрованный файл и отпечаток ключа, но не сам ключ. "
                + "Сохраните ключ отдельно от телефона.", 13, 0xff9baec7);

        activity.library.label(root, "ЗАЩИЩЁННЫЕ ФАЙЛЫ", 18, 0xffedf5ff);
        // Export actions check for a key before opening the picker. Imports do not, because
        // readEncrypted and readFullEncrypted check for the key after the file is chosen.
        activity.library.action(root,
            "Сохранить стандартную защищённую копию (.skb)",
            () -> {
                if (requireRecoveryKey()) pick(SECURE_EXPORT);
            });
        activity.library.action(root,
            "Восстановить стандартную защищённую копию (.skb)",
            () -> pick(SECURE_IMPORT));
        activity.library.action(root,
            "Сохранить ПОЛНУЮ копию со скачанными главами (.skb)",
            () -> {
                if (requireRecoveryKey()) pick(FULL_EXPORT);
            });
        activity.library.action(root,
            "Восстановить ПОЛНУЮ копию (.skb)",
            () -> pick(FULL_IMPORT));
        activity.library.action(root,
            "Экспорт совместимой копии (.json)",
            () -> pick(EXPORT));
        activity.library.action(root,
            "Импорт старой/совместимой копии (.json)",
            () -> pick(IMPORT));

        activity.library.label(root, "HOSTKEY + TELEGRAM", 18, 0xffedf5ff);
        // The account counts as usable only when it is signed in and holds a non-empty token. The
        // same two-part test guards the remote switch and the manual server copy button.
        if (groupleAccount.isSignedIn()
            && !groupleAccount.token().isEmpty()) {
            String owner = groupleAccount.displayName().isEmpty()
                ? "Пользователь Grouple"
                : groupleAccount.displayName();
            activity.library.label(root, "Аккаунт: " + owner, 14,
                0xffb5ef86);
        } else {
            activity.library.label(root,
                "Для серверных копий нужен аккаунт Grouple. Локальные копии "
                    + "работают без аккаунта.", 14, 0xffffcf8c);
            activity.library.action(root, "Открыть аккаунт Grouple",
                () -> new GroupleAccountUi(activity, this::show).show());
        }
        Switch remote = new Switch(activity);
        remote.setText("Автоматически сохранять зашифрованную копию "
            + "на HOSTKEY + Telegram");
        remote.setTextColor(0xffedf5ff);
        remote.setChecked(prefs.getBoolean("remoteEnabled", false));
        root.addView(remote);
        // Enabling is refused without a usable account or a recovery key. Calling
        // setChecked(false) inside the listener fires it again with enabled false, which stores
        // false, reschedules and redraws. Any accepted change is saved, passed to
        // BackupJob.schedule and followed by a redraw.
        remote.setOnCheckedChangeListener((button, enabled) -> {
            if (enabled && (!groupleAccount.isSignedIn()
                || groupleAccount.token().isEmpty())) {
                button.setChecked(false);
                activity.toast("Сначала войдите в Grouple");
                return;
            }
            if (enabled && !requireRecoveryKey()) {
                button.setChecked(false);
                return;
            }
            prefs.edit().putBoolean("remoteEnabled", enabled).apply();
            BackupJob.schedule(activity);
            show();
        });
        Switch remoteFull = new Switch(activity);
        remoteFull.setText("Серверная копия: включать скачанные главы (полная)");
        remoteFull.setTextColor(0xffedf5ff);
        remoteFull.setChecked(prefs.getBoolean("remoteFull", false));
        root.addView(remoteFull);
        // Only turning full mode on needs a recovery key; turning it off always goes through. The
        // warning and the button label below read the same preference, so the redraw updates them.
        remoteFull.setOnCheckedChangeListener((button, enabled) -> {
            if (enabled && !requireRecoveryKey()) {
                button.setChecked(false);
                return;
            }
            prefs.edit().putBoolean("remoteFull", enabled).apply();
            BackupJob.schedule(activity); show();
        });
        if (prefs.getBoolean("remoteFull", false))
            activity.library.label(root,
                "Полный режим может быть очень большим. Загрузка зависит от "
                    + "свободного места на HOSTKEY и текущего серверного лимита.", 13, 0xffffcf8c);
        // The remote success time and the Telegram status key come from preferences. statusName
        // turns the key into readable text, giving a dash when it is empty.
        long lastRemote = prefs.getLong("remoteLastSuccess", 0);
        if (lastRemote > 0)
            activity.library.label(root,
                "Последняя отправка на Grouple: " + formatDate(lastRemote)
                    + " · Telegram: "
                    + statusName(prefs.getString("remoteLastTelegram", "")),
                14, 0xff9baec7);
        String remoteError = prefs.getString("remoteError", "");
        if (!remoteError.isEmpty())
            activity.library.label(root, "Grouple: " + remoteError,
                14, 0xffffcf8c);
        // The button text follows remoteFull at draw time, while the action itself calls
        // BackupJob.remoteSave with no mode argument.
        activity.library.action(root,
            prefs.getBoolean("remoteFull", false)
                ? "Создать ПОЛНУЮ серверную копию сейчас"
                : "Создать стандартную серверную копию сейчас", () -> {
                    // Without a usable account this opens the account screen instead of uploading;
                    // that screen's back callback returns here through show.
                    if (!groupleAccount.isSignedIn()
                        || groupleAccount.token().isEmpty()) {
                        new GroupleAccountUi(activity, this::show).show();
                        return;
                    }
                    if (!requireRecoveryKey()) return;
                    run(() -> {
                        BackupJob.remoteSave(activity);
                        return "Зашифрованная копия сохранена на HOSTKEY; "
                            + "Telegram получит независимую копию автоматически";
                    });
                });
        // Holder for the remote list. Its placeholder label stays until loadRemote replaces the
        // children, and it remains when there is no usable account, because loadRemote is not
        // called then.
        LinearLayout remoteList = new LinearLayout(activity);
        remoteList.setOrientation(LinearLayout.VERTICAL);
        root.addView(remoteList);
        activity.library.label(remoteList, "Загрузка списка серверных копий…",
            14, 0xff9baec7);
        if (groupleAccount.isSignedIn()
            && !groupleAccount.token().isEmpty()) loadRemote(remoteList);

        activity.library.label(root, "ЛОКАЛЬНОЕ РАСПИСАНИЕ", 18,
            0xffedf5ff);
        activity.library.action(root, "Папка для локальных копий",
            () -> pick(FOLDER));
        activity.library.label(root,
            prefs.getString("tree", "").isEmpty()
                ? "Папка не выбрана"
                : "Папка выбрана · плановые локальные копии стандартные .skb",
            14, 0xff9baec7);
        // Stored interval in hours: 0 means off, 24 means daily, and any other value is shown as
        // weekly.
        int hours = prefs.getInt("hours", 0);
        activity.library.action(root, "Расписание: " + (hours == 0
            ? "выключено" : hours == 24 ? "ежедневно" : "еженедельно"), () ->
            new android.app.AlertDialog.Builder(activity)
                .setTitle("Частота копирования")
                .setItems(new String[]{"Выключено", "Ежедневно",
                    "Еженедельно"}, (d, i) -> {
                    // A choice other than off needs somewhere to write, either a chosen folder or
                    // remote saving, plus a recovery key. The dialog index maps through {0, 24,
                    // 168}, so picking the third item stores 168 hours; picking off always
                    // succeeds.
                    boolean configured = !prefs.getString("tree", "").isEmpty()
                        || prefs.getBoolean("remoteEnabled", false);
                    if (i > 0 && !configured) {
                        activity.toast("Выберите папку или включите HOSTKEY");
                        return;
                    }
                    if (i > 0 && !requireRecoveryKey()) return;
                    prefs.edit().putInt("hours",
                        new int[]{0, 24, 168}[i]).apply();
                    BackupJob.schedule(activity); show();
                }).show());
        Switch sw = new Switch(activity);
        sw.setText("По расписанию — только безлимитная сеть");
        sw.setTextColor(0xffedf5ff);
        sw.setChecked(prefs.getBoolean("wifi", false));
        root.addView(sw);
        // The unmetered-network flag only reschedules the job. No redraw is needed, because
        // nothing else on the screen depends on it.
        sw.setOnCheckedChangeListener((button, enabled) -> {
            prefs.edit().putBoolean("wifi", enabled).apply();
            BackupJob.schedule(activity);
        });
        activity.library.action(root,
            "Создать стандартную локальную копию в выбранной папке сейчас",
            () -> {
                // A manual local copy needs the chosen folder and a key. BackupJob.save then does
                // the work on the executor through run.
                if (prefs.getString("tree", "").isEmpty()) {
                    activity.toast("Сначала выберите папку");
                    return;
                }
                if (!requireRecoveryKey()) return;
                run(() -> {
                    BackupJob.save(activity);
                    return "Зашифрованная локальная копия сохранена и проверена";
                });
            });
        activity.library.label(root,
            "LOCAL и HOSTKEY независимы. Сервер хранит несколько версий, а "
                + "Telegram получает отдельные зашифрованные части. При потере "
                + "серверного файла Grouple может собрать его из Telegram и "
                + "проверить SHA-256 перед восстановлением.", 14, 0xff9baec7);
    }

    /**
     * Launches a system document picker for the given action. The folder choice opens a tree
     * picker under FOLDER. File actions open a create picker for exports or an open picker for
     * imports, under EXPORT or IMPORT, after storing the real action. Example: SECURE_EXPORT
     * stores 723, launches ACTION_CREATE_DOCUMENT with a generic binary type and the encrypted
     * default name, and comes back as EXPORT.
     */
    void pick(int request) {
        try {
            int incomingRequest;
            Intent i;
            if (request == FOLDER) {
                incomingRequest = FOLDER;
                i = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
            } else {
                boolean create =
                    request == EXPORT || request == SECURE_EXPORT
                        || request == FULL_EXPORT;
                incomingRequest = create ? EXPORT : IMPORT;
                // Remember the real action; the activity result only carries EXPORT or IMPORT
                BackupJob.prefs(activity).edit()
                    .putInt(PENDING_PICKER_ACTION, request).apply();
                i = new Intent(create
                    ? Intent.ACTION_CREATE_DOCUMENT
                    : Intent.ACTION_OPEN_DOCUMENT);
                // Plain export uses the JSON type and encrypted exports use a generic binary type.
                // Every import accepts any type, so files of either format can be chosen.
                i.setType(request == EXPORT
                    ? "application/json"
                    : (request == SECURE_EXPORT
                    || request == FULL_EXPORT)
                    ? "application/octet-stream"
                    : "*/*");
                i.addCategory(Intent.CATEGORY_OPENABLE);
                if (request == EXPORT)
                    i.putExtra(Intent.EXTRA_TITLE, BackupJob.filename());
                if (request == SECURE_EXPORT)
                    i.putExtra(Intent.EXTRA_TITLE,
                        BackupJob.encryptedFilename());
                if (request == FULL_EXPORT)
                    i.putExtra(Intent.EXTRA_TITLE,
                        BackupJob.fullEncryptedFilename());
            }
            // The grant flags go on the request for every picker, but result later keeps
            // persistent access only for the folder.
            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
            activity.startActivityForResult(i, incomingRequest);
        } catch (Exception e) {
            BackupJob.prefs(activity).edit()
                .remove(PENDING_PICKER_ACTION).apply();
            activity.toast("Выбор файлов недоступен");
        }
    }

    /**
     * A unit of background work that returns the message to toast; if it throws, the exception's
     * message is toasted instead.
     */
    interface Operation { String run() throws Exception; }
    /**
     * Toasts a progress note, runs the operation on BackupJob.EXEC, then posts the message to the
     * main handler. The screen is redrawn only if activity.openGeneration still equals the value
     * captured at the start. A result that arrives after the user moved elsewhere therefore shows
     * a toast but does not replace the current screen, and a destroyed activity gets neither.
     */
    void run(final Operation operation) {
        final long generation = activity.openGeneration;
        activity.toast("Обработка резервной копии…");
        BackupJob.EXEC.execute(() -> {
            String result;
            try { result = operation.run(); }
            catch (Exception e) {
                // An exception without a message falls back to a generic failure text.
                result = e.getMessage() == null
                    ? "Операция не выполнена" : e.getMessage();
            }
            final String message = result;
            activity.handler.post(() -> {
                if (activity.isDestroyed()) return;
                activity.toast(message);
                if (generation == activity.openGeneration) show();
            });
        });
    }

    /**
     * Receives the picker outcome from the activity and dispatches on the stored action rather
     * than on the returned code. Example: after pick(SECURE_IMPORT) the activity reports 721, the
     * preference holds 724, and readEncrypted is called. If the preference is missing, the
     * returned code is used, so 721 lands in the final readLegacy branch.
     */
    void result(int request, int result, Intent data) {
        SharedPreferences prefs = BackupJob.prefs(activity);
        int pendingRequest = request == FOLDER ? FOLDER
            : prefs.getInt(PENDING_PICKER_ACTION, request);
        // The stored action is removed before the outcome is checked, so a cancelled or empty pick
        // also consumes it.
        prefs.edit().remove(PENDING_PICKER_ACTION).apply();
        if (result != Activity.RESULT_OK || data == null
            || data.getData() == null) return;
        Uri uri = data.getData();
        if (pendingRequest == FOLDER) {
            try {
                // Only the read and write bits actually granted in the returned flags are
                // persisted. A failure here is caught below and reported without saving the
                // folder.
                activity.getContentResolver().takePersistableUriPermission(uri,
                    data.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION
                    | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
                // The folder is saved to preferences and the schedule refreshed only after a probe
                // backup has been written. A null document or a failed write throws out of the
                // operation, and its message is toasted instead.
                run(() -> {
                    // Write and remove a probe backup to check the folder is writable
                    Uri probe = DocumentsContract.createDocument(
                        activity.getContentResolver(),
                        ChapterStorage.directory(uri.toString()),
                        "application/json", BackupJob.filename());
                    if (probe == null)
                        throw new IOException("Папка недоступна");
                    // The finally block deletes the probe whether the write succeeded or threw, so
                    // the check leaves no file behind in either case.
                    try { BackupJob.write(activity, probe,
                        BackupData.create(activity)); }
                    finally { DocumentsContract.deleteDocument(
                        activity.getContentResolver(), probe); }
                    BackupJob.prefs(activity).edit()
                        .putString("tree", uri.toString()).apply();
                    BackupJob.schedule(activity);
                    return "Папка проверена. Перед автоматическим копированием "
                        + "сохраните Recovery Key";
                });
            } catch (Exception e) {
                activity.toast("Не удалось сохранить доступ к папке");
            }
        }
        else if (pendingRequest == EXPORT)
            run(() -> { BackupJob.export(activity, uri);
                return "Совместимая копия сохранена и проверена"; });
        else if (pendingRequest == SECURE_EXPORT) {
            // The key is checked again after the picker returns. When it is missing, no export
            // runs and the creation dialog opens instead.
            if (!requireRecoveryKey()) return;
            run(() -> { BackupJob.secureExport(activity, uri);
                return "Защищённая копия сохранена и проверена"; });
        } else if (pendingRequest == FULL_EXPORT) {
            if (!requireRecoveryKey()) return;
            run(() -> { BackupJob.fullSecureExport(activity, uri);
                return "Полная защищённая копия сохранена и проверена"; });
        } else if (pendingRequest == SECURE_IMPORT)
            readEncrypted(uri);
        else if (pendingRequest == FULL_IMPORT)
            readFullEncrypted(uri);
        else
            readLegacy(uri);
    }

    /**
     * Returns true when a non-empty key is stored. Otherwise it starts the asynchronous creation
     * dialog and returns false, so the caller abandons the current action and the user repeats it
     * after saving the key.
     */
    private boolean requireRecoveryKey() {
        if (!new BackupKeyStore(activity).get().isEmpty()) return true;
        showRecoveryKey(true);
        activity.toast("Сохраните Recovery Key и повторите действие");
        return false;
    }

    /**
     * On the executor, fetches the stored key, or calls ensure when create is true, and computes
     * its fingerprint there. It then shows both in a dialog on the main thread, whose copy button
     * puts the key on the clipboard as plain text. An empty key gives a not-found toast, and any
     * exception's message is toasted.
     */
    private void showRecoveryKey(boolean create) {
        BackupJob.EXEC.execute(() -> {
            try {
                BackupKeyStore keys = new BackupKeyStore(activity);
                String recoveryKey = create ? keys.ensure() : keys.get();
                String fingerprint = recoveryKey.isEmpty()
                    ? "" : BackupCrypto.fingerprint(recoveryKey);
                activity.handler.post(() -> {
                    if (activity.isDestroyed()) return;
                    if (recoveryKey.isEmpty()) {
                        activity.toast("Recovery Key не найден");
                        return;
                    }
                    new android.app.AlertDialog.Builder(activity)
                        .setTitle(create ? "Новый Recovery Key"
                            : "Recovery Key")
                        .setMessage(recoveryKey
                            + "\n\nОтпечаток: " + fingerprint
                            + "\n\nСохраните этот ключ вне телефона. "
                            + "Без него зашифрованные резервные копии "
                            + "нельзя расшифровать.")
                        .setPositiveButton("Копировать", (d, i) -> {
                            ((ClipboardManager)
                                activity.getSystemService(
                                Activity.CLIPBOARD_SERVICE)).setPrimaryClip(
                                ClipData.newPlainText(
                                    "Skazka Hub Recovery Key", recoveryKey));
                            activity.toast("Recovery Key скопирован");
                        })
                        .setNegativeButton("Закрыть", null).show();
                });
            } catch (Exception e) {
                activity.handler.post(() -> activity.toast(
                    e.getMessage() == null
                        ? "Не удалось создать Recovery Key"
                        : e.getMessage()));
            }
        });
    }

    /**
     * Asks for a key in a multi-line, visible text field without suggestions. Saving runs on the
     * executor, and keys.save receives the raw text. On success the new fingerprint is toasted and
     * the screen redrawn if it is still the one shown; an exception from save is shown as its
     * message, or as a generic invalid-key text when it has none.
     */
    private void enterRecoveryKey() {
        final long generation = activity.openGeneration;
        final EditText input = new EditText(activity);
        input.setSingleLine(false);
        input.setMinLines(2);
        input.setInputType(android.text.InputType.TYPE_CLASS_TEXT
            | android.text.InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
            | android.text.InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        new android.app.AlertDialog.Builder(activity)
            .setTitle("Recovery Key")
            .setMessage("Введите ключ, сохранённый при создании "
                + "резервных копий. Он заменит текущий локальный ключ "
                + "только после проверки формата.")
            .setView(input)
            .setPositiveButton("Сохранить", (d, i) ->
                BackupJob.EXEC.execute(() -> {
                    try {
                        BackupKeyStore keys =
                            new BackupKeyStore(activity);
                        keys.save(input.getText().toString());
                        String fingerprint = keys.fingerprint();
                        activity.handler.post(() -> {
                            activity.toast(
                                "Recovery Key сохранён · " + fingerprint);
                            if (!activity.isDestroyed()
                                && generation == activity.openGeneration) show();
                        });
                    } catch (Exception e) {
                        activity.handler.post(() -> activity.toast(
                            e.getMessage() == null
                                ? "Некорректный Recovery Key"
                                : e.getMessage()));
                    }
                }))
            .setNegativeButton("Отмена", null).show();
    }

    /**
     * Fetches the server list on the executor and fills the given container on the main thread,
     * replacing its placeholder. Results are dropped when the activity is destroyed or the
     * generation has changed, so a slow reply cannot draw into a rebuilt screen. At most the first
     * 12 entries are shown, and entries that are not JSON objects are skipped.
     */
    private void loadRemote(LinearLayout root) {
        final long generation = activity.openGeneration;
        BackupJob.EXEC.execute(() -> {
            try {
                final JSONArray items = new RemoteBackupClient(activity).list();
                activity.handler.post(() -> {
                    if (activity.isDestroyed()
                        || generation != activity.openGeneration) return;
                    root.removeAllViews();
                    if (items.length() == 0) {
                        activity.library.label(root,
                            "Серверных копий пока нет", 14, 0xff9baec7);
                        return;
                    }
                    for (int i = 0; i < Math.min(items.length(), 12); i++) {
                        JSONObject item = items.optJSONObject(i);
                        if (item == null) continue;
                        // These values are held in finals because the restore and delete button
                        // lambdas below capture them and run later.
                        final String id = item.optString("id");
                        final String fingerprint =
                            item.optString("recoveryFingerprint");
                        // A missing mode is treated as standard, and modeName shows every value
                        // other than full as standard too.
                        final String mode = item.optString("mode", "standard");
                        final String created = formatIso(
                            item.optString("createdAt"));
                        boolean server = item.optBoolean("server");
                        boolean telegram =
                            "stored".equals(item.optString("telegram"));
                        // The server flag alone gives the server name and a stored Telegram status
                        // alone gives Telegram; both are joined with a plus. With neither, the
                        // string stays empty and the entry is marked unavailable.
                        String storage = (server ? "HOSTKEY" : "")
                            + (telegram ? (item.optBoolean("server")
                            ? " + Telegram" : "Telegram") : "");
                        activity.library.label(root, created
                            + " · " + size(item.optLong("sizeBytes"))
                            + " · " + modeName(mode)
                            + " · " + (storage.isEmpty()
                            ? "копия недоступна" : storage),
                            14, 0xffedf5ff);
                        String device = item.optString("deviceName");
                        if (!device.isEmpty())
                            activity.library.label(root, device + " · "
                                + statusName(item.optString("telegram")),
                                12, 0xff9baec7);
                        activity.library.action(root,
                            "Восстановить эту копию", () ->
                                confirmRemoteRestore(id, fingerprint, mode,
                                    created));
                        activity.library.action(root,
                            "Удалить с HOSTKEY / из списка", () ->
                                confirmRemoteDelete(id, created));
                    }
                });
            } catch (Exception e) {
                activity.handler.post(() -> {
                    if (activity.isDestroyed()
                        || generation != activity.openGeneration) return;
                    root.removeAllViews();
                    activity.library.label(root,
                        "Список серверных копий недоступен: "
                            + (e.getMessage() == null
                            ? "ошибка" : e.getMessage()), 14,
                        0xffffcf8c);
                });
            }
        });
    }

    /**
     * Asks for confirmation, then calls RemoteBackupClient.restore with the entry's id,
     * fingerprint and mode; run toasts the string it returns.
     */
    private void confirmRemoteRestore(String id, String fingerprint,
                                      String mode, String created) {
        new android.app.AlertDialog.Builder(activity)
            .setTitle("Восстановить серверную копию?")
            .setMessage(created + " · " + modeName(mode)
                + "\n\nБудут добавлены отсутствующие записи. Существующие "
                + "данные не удаляются. Полная копия также восстановит "
                + "отсутствующие скачанные главы. Для расшифровки "
                + "используется Recovery Key на этом устройстве.")
            .setPositiveButton("Восстановить", (d, i) ->
                run(() -> new RemoteBackupClient(activity)
                    .restore(id, fingerprint, mode)))
            .setNegativeButton("Отмена", null).show();
    }

    /**
     * Asks for confirmation, then deletes the entry by id. run toasts the fixed success text and
     * redraws, which reloads the list when the account is usable.
     */
    private void confirmRemoteDelete(String id, String created) {
        new android.app.AlertDialog.Builder(activity)
            .setTitle("Удалить серверную копию?")
            .setMessage(created + "\n\nКопия исчезнет из списка и с HOSTKEY. "
                + "Уже отправленные зашифрованные Telegram-части сохранятся "
                + "как аварийная независимая копия.")
            .setPositiveButton("Удалить", (d, i) -> run(() -> {
                new RemoteBackupClient(activity).delete(id);
                return "Копия удалена с HOSTKEY";
            })).setNegativeButton("Отмена", null).show();
    }

    /**
     * Parses a plain JSON backup from the chosen document on the executor and hands it to
     * confirmRestore. Any open or parse failure gives one generic toast and no redraw.
     */
    private void readLegacy(final Uri uri) {
        final long generation = activity.openGeneration;
        BackupJob.EXEC.execute(() -> {
            try {
                JSONObject backup;
                // try-with-resources closes the stream before confirmRestore is reached.
                try (InputStream in = activity.getContentResolver()
                    .openInputStream(uri)) { backup = BackupData.parse(in); }
                confirmRestore(generation, backup);
            } catch (Exception e) { activity.handler.post(() -> {
                if (!activity.isDestroyed()) activity.toast(
                    "Не удалось прочитать резервную копию"); }); }
        });
    }

    /**
     * Reads the key on the main thread first. Without a key it asks for one and drops this pick,
     * so the file must be chosen again after the key is entered. Decryption and parsing then run
     * on the executor, and the result goes to confirmRestore.
     */
    private void readEncrypted(final Uri uri) {
        String recoveryKey = new BackupKeyStore(activity).get();
        if (recoveryKey.isEmpty()) {
            activity.toast("Сначала введите Recovery Key");
            enterRecoveryKey();
            return;
        }
        final long generation = activity.openGeneration;
        BackupJob.EXEC.execute(() -> {
            // bytes starts as null so the finally block can tell whether decryption produced
            // plaintext to overwrite.
            byte[] bytes = null;
            try {
                bytes = BackupJob.decrypt(activity, uri, recoveryKey);
                JSONObject backup = BackupData.parse(
                    new ByteArrayInputStream(bytes));
                confirmRestore(generation, backup);
            } catch (Exception e) {
                String message = e.getMessage() == null
                    ? "Не удалось расшифровать резервную копию"
                    : e.getMessage();
                activity.handler.post(() -> {
                    if (!activity.isDestroyed()) activity.toast(message);
                });
            } finally {
                // Wipe the decrypted plaintext from memory
                if (bytes != null) Arrays.fill(bytes, (byte) 0);
            }
        });
    }

    /**
     * Unlike the standard import, no record count is previewed. After the key check it asks for
     * confirmation, then passes the document and key to BackupJob.restoreFull inside run and
     * toasts the summary of the returned value.
     */
    private void readFullEncrypted(final Uri uri) {
        String recoveryKey = new BackupKeyStore(activity).get();
        if (recoveryKey.isEmpty()) {
            activity.toast("Сначала введите Recovery Key");
            enterRecoveryKey();
            return;
        }
        new android.app.AlertDialog.Builder(activity)
            .setTitle("Восстановить полную копию?")
            .setMessage("Будут добавлены отсутствующие записи и отсутствующие "
                + "скачанные главы. Существующие главы и данные не "
                + "перезаписываются.")
            .setPositiveButton("Восстановить", (d, i) ->
                run(() -> BackupJob.restoreFull(activity, uri,
                    recoveryKey).summary()))
            .setNegativeButton("Отмена", null).show();
    }

    /**
     * Called from executor threads. It moves to the main thread and drops the backup if the
     * activity is gone or the generation changed. Otherwise it shows the number of entries in the
     * records object, or 0 when that object is absent. Confirming runs BackupData.restore through
     * run and toasts the count it returns.
     */
    private void confirmRestore(long generation, JSONObject backup) {
        activity.handler.post(() -> {
            if (activity.isDestroyed() || generation != activity.openGeneration)
                return;
            JSONObject records = backup.optJSONObject("records");
            new android.app.AlertDialog.Builder(activity)
                .setTitle("Восстановить копию?")
                .setMessage("Записей: " + (records == null
                    ? 0 : records.length()) + ". Добавятся отсутствующие "
                    + "записи библиотеки и истории. Существующие сохранятся. "
                    + "Настройки чтения будут восстановлены из копии.")
                .setPositiveButton("Восстановить", (d, i) -> run(() ->
                    "Добавлено записей: " + BackupData.restore(activity, backup)))
                .setNegativeButton("Отмена", null).show();
        });
    }

    /**
     * Formats epoch milliseconds with the default locale's date-time format.
     */
    private static String formatDate(long value) {
        return DateFormat.getDateTimeInstance()
            .format(new Date(value));
    }

    /**
     * Parses an ISO-8601 instant such as one ending in Z. An empty or missing value yields Без
     * даты, and any other text that cannot be parsed is returned unchanged.
     */
    private static String formatIso(String value) {
        try { return formatDate(Instant.parse(value).toEpochMilli()); }
        catch (Exception ignored) { return value == null || value.isEmpty()
            ? "Без даты" : value; }
    }

    private static String modeName(String mode) {
        return "full".equals(mode) ? "полная" : "стандартная";
    }

    /**
     * Formats a byte count with binary units. Counts below 1024 stay in bytes. Larger counts are
     * divided by 1024 until the value is below 1024 or the largest unit is reached, with fewer
     * decimals as the number grows. Example: 5000000 bytes gives 4882.8, then 4.77, printed as
     * 4.77 МиБ, and 153600 gives 150 КиБ. Locale.ROOT keeps a dot as the decimal separator.
     */
    private static String size(long bytes) {
        if (bytes < 1024) return bytes + " B";
        double value = bytes / 1024d;
        String[] units = {"КиБ", "МиБ", "ГиБ", "ТиБ"};
        int index = 0;
        while (value >= 1024 && index < units.length - 1) {
            value /= 1024; index++;
        }
        String pattern = value >= 100 ? "%.0f %s"
            : value >= 10 ? "%.1f %s" : "%.2f %s";
        return String.format(Locale.ROOT, pattern, value, units[index]);
    }

    /**
     * Maps a Telegram status key to display text. Pending and sending share one label, unknown
     * keys are shown as they are, and null or empty becomes a dash.
     */
    private static String statusName(String status) {
        if ("stored".equals(status)) return "сохранено в Telegram";
        if ("pending".equals(status) || "sending".equals(status))
            return "Telegram: отправляется";
        if ("retry".equals(status)) return "Telegram: повторная попытка";
        if ("unavailable".equals(status)) return "Telegram: недоступно";
        return status == null || status.isEmpty() ? "—" : status;
    }
}
