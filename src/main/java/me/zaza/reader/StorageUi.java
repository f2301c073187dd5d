/*
 * Lets the user choose where new chapters are saved and packs downloaded chapters into CBZ
 * archives. choose() either clears the saved folder, which falls back to internal storage, or
 * opens the system folder picker. result() takes persistable access to the picked folder, then
 * tests writing, reading and deleting a file on a background thread before storing its URI and
 * display name. The callback to run afterwards travels through activity.storageReturn.
 * openGeneration keeps a late probe result from navigating after the user has moved on. pack()
 * uses the same single-thread executor, so folder checks and packing runs never overlap.
 */
package me.zaza.reader;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

final class StorageUi {
    /**
     * Request code used when launching the folder picker.
     */
    final static int PICK = 701;

    /**
     * One worker thread, so a folder probe and a pack run always execute one after another and
     * never at the same time.
     */
    final static ExecutorService EXEC = Executors.newSingleThreadExecutor();
    /**
     * True from confirmation until a pack run finishes; compareAndSet on confirmation keeps two
     * confirmations from starting two runs.
     */
    final static AtomicBoolean PACKING = new AtomicBoolean();

    static void choose(MainActivity activity) {
        // By default the storage settings screen is reopened once the choice is done.
        choose(activity, () -> new SettingsUi(activity).storage());
    }

    static void choose(MainActivity activity, Runnable returnAction) {
        new AlertDialog.Builder(activity)
                .setTitle("Папка для новых глав")
                .setItems(new String[]{"Внутренняя память приложения", "Выбрать папку телефона или SD-карты"}, (d, i) -> {
                    // Choosing internal memory removes both saved keys and returns at once; no
                    // picker or probe is involved.
                    if (i == 0) {
                        AppSettings.prefs(activity).edit().remove("downloadTree").remove("downloadTreeName").apply();
                        returnAction.run();
                    } else try {
                        // The callback cannot travel inside the intent, so it is parked on the
                        // activity before launching; result() reads and clears it.
                        activity.storageReturn = returnAction;
                        activity.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
                                .putExtra(Intent.EXTRA_LOCAL_ONLY, true)
                                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                                        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                                        | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                                        | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION), PICK);
                    } catch (Exception e) {
                        // Reached when launching the picker throws, for example when no app
                        // handles the tree picker.
                        activity.toast("Системный выбор папки недоступен");
                    }
                })
                .setNegativeButton("Отмена", null)
                .show();
    }

    static void result(MainActivity a, int rc, Intent d) {
        // Taken and cleared before any early return, so a cancelled pick cannot leave a stale
        // callback for the next one.
        Runnable returnAction = a.storageReturn;
        a.storageReturn = null;
        if (rc != Activity.RESULT_OK || d == null || d.getData() == null) return;

        Uri uri = d.getData();
        // Only the read and write bits are kept, and both are required. For example, a grant with
        // read only gives READ alone, fails the comparison and ends at the toast.
        int flags = d.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        try {
            if (flags != (Intent.FLAG_GRANT_READ_URI_PERMISSION
                    | Intent.FLAG_GRANT_WRITE_URI_PERMISSION))
                throw new Exception();
            a.getContentResolver().takePersistableUriPermission(uri, flags);
        } catch (Exception e) {
            a.toast("Не удалось сохранить доступ к папке");
            return;
        }

        // Snapshot of openGeneration. If it changes before the probe finishes, the return action
        // is skipped.
        long generation = a.openGeneration;
        a.toast("Проверка папки…");
        EXEC.execute(() -> {
            // Probe write, read and delete access before remembering the folder.
            Uri test = null;
            String name = "Выбранная папка";
            String rejected = "";
            try {
                Uri doc = ChapterStorage.directory(uri.toString());
                // A random name keeps the probe from colliding with or overwriting an existing
                // file.
                test = DocumentsContract.createDocument(a.getContentResolver(), doc,
                        "application/octet-stream", "zaza-check-" + UUID.randomUUID());
                if (test == null) {
                    rejected = "Не удалось записать файл в эту папку. Прежняя папка сохранена.";
                } else {
                    try (OutputStream output = ChapterStorage.uriOut(a, test)) {
                        // One known byte is written and read back; an empty read (-1) or any other
                        // value counts as failure.
                        output.write(7);
                    }
                    try (InputStream input = ChapterStorage.uriIn(a, test.toString())) {
                        if (input.read() != 7) throw new Exception();
                    }
                    try (Cursor c = a.getContentResolver().query(doc,
                            new String[]{DocumentsContract.Document.COLUMN_DISPLAY_NAME},
                            null, null, null)) {
                        // If the query returns no row, the generic folder label is kept as the
                        // name.
                        if (c != null && c.moveToFirst()) name = c.getString(0);
                    }
                    // A folder that allows creating but not deleting is rejected too, so probe
                    // files never pile up there.
                    if (!DocumentsContract.deleteDocument(a.getContentResolver(), test)) {
                        throw new Exception();
                    }
                    // Clearing test marks the file as already deleted, so the finally block does
                    // not delete it a second time.
                    test = null;
                    // commit() writes synchronously on this worker, so the preferences are saved
                    // before the UI callback is posted.
                    AppSettings.prefs(a).edit()
                            .putString("downloadTree", uri.toString())
                            .putString("downloadTreeName", name)
                            .commit();
                }
            } catch (Exception e) {
                // Any failure leaves the previously saved folder preferences untouched.
                rejected = "Не удалось записать файл в эту папку. Прежняя папка сохранена.";
            } finally {
                // Removes a probe file left behind by a failed step. Its own errors are swallowed
                // so they cannot replace the rejection message.
                if (test != null) try {
                    DocumentsContract.deleteDocument(a.getContentResolver(), test);
                } catch (Exception ignored) {
                }
            }

            String finalRejected = rejected;
            a.handler.post(() -> {
                // The activity may have been destroyed while the probe ran.
                if (a.isDestroyed()) return;
                if (!finalRejected.isEmpty()) a.toast(finalRejected);
                if (a.openGeneration == generation) {
                    // Without a stored callback, the storage settings screen is shown instead.
                    if (returnAction != null) returnAction.run();
                    else new SettingsUi(a).storage();
                }
            });
        });
    }

    static void pack(MainActivity a) {
        // Early check only, so the user gets a message instead of a dialog; the real guard is
        // compareAndSet on confirmation.
        if (PACKING.get()) {
            a.toast("Упаковка уже выполняется");
            return;
        }
        new AlertDialog.Builder(a)
                .setTitle("Упаковать скачанные главы?")
                .setMessage("CBZ будут сохранены в выбранную папку. После проверки архива исходные изображения удаляются, прогресс чтения сохраняется. Нужен запас места для временного архива.")
                .setPositiveButton("Упаковать", (d, i) -> {
                    if (!PACKING.compareAndSet(false, true)) return;
                    // The folder is read at confirmation time; with no folder chosen, an empty
                    // string is passed on to store.pack.
                    String tree = AppSettings.prefs(a).getString("downloadTree", "");
                    a.toast("Упаковка началась");
                    EXEC.execute(() -> {
                        int done = 0;
                        int failed = 0;
                        // Each chapter is packed on its own, so one failure is counted and the
                        // loop goes on.
                        for (JSONObject c : a.store.list()) try {
                            a.store.pack(c.getString("id"), tree);
                            done++;
                        } catch (Exception e) {
                            failed++;
                        }
                        // Reset before posting the summary, so a new run can start at once.
                        PACKING.set(false);
                        // For example, 5 packed and 2 failed yields the count 5 followed by the
                        // failure count 2 and a note that the source chapters were kept.
                        String result = "Упаковано: " + done +
                                (failed > 0 ? ". Не удалось: " + failed + ". Исходные главы сохранены." : "");
                        a.handler.post(() -> {
                            if (a.isDestroyed()) return;
                            new AlertDialog.Builder(a)
                                    .setTitle("Упаковка завершена")
                                    .setMessage(result)
                                    .setPositiveButton("Понятно", null)
                                    .show();
                        });
                    });
                })
                .setNegativeButton("Отмена", null)
                .show();
    }
}
