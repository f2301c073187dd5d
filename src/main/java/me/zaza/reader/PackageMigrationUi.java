/*
 * Walks the user through moving from a legacy install to a separate canonical install, and runs
 * the fetch, download and install steps. show() builds either an info-only screen or the action
 * buttons, depending on PackageMigration.legacy. check() fetches a release descriptor on a
 * background thread, keeps it in the volatile field and posts a confirmation dialog back through
 * activity.handler. download() then fetches the APK on the same thread and posts an install
 * prompt. installDownloaded() re-verifies the file against the stored descriptor before starting
 * the install intent.
 */
package me.zaza.reader;

import android.widget.LinearLayout;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class PackageMigrationUi {
    /**
     * Static and single-threaded, so fetch and download jobs from every instance run one at a
     * time, in submission order.
     */
    private static final ExecutorService EXEC = Executors.newSingleThreadExecutor();
    final MainActivity activity;
    final LibraryUi ui;
    final Runnable back;
    /**
     * Written on the executor thread and read on the main thread, hence volatile; it stays null
     * until a fetch succeeds in this instance.
     */
    private volatile PackageMigrationInstall.Descriptor descriptor;

    PackageMigrationUi(MainActivity activity, Runnable back) { this.activity = activity; ui = activity.library; this.back = back; }
    private String localize(String value) { return Localization.text(activity, value); }
    void show() {
        LinearLayout screen = ui.screen(localize("Переезд Skazka Hub"), localize("Без удаления старых данных"));
        ui.setBack(back); activity.selectTab("");
        // A non-legacy install gets only status labels and returns before any action is
        // registered, so migration cannot be restarted from it.
        if (!PackageMigration.legacy(activity)) {
            ui.label(screen, localize("Это уже canonical-установка") + " " + activity.getPackageName() + ".", 15, 0xffb5ef86);
            if (PackageMigration.complete(activity)) ui.label(screen, localize("Перенос данных отмечен как завершённый."), 14, 0xff9baec7);
            return;
        }
        ui.label(screen, localize("Последний переходный APK сохраняет package me.zaza.reader и предоставляет данные только новой установке, подписанной тем же сертификатом."), 14, 0xff9baec7);
        ui.label(screen, localize("Новая установка будет com.example.skazkahub. Старая останется на телефоне до проверки библиотеки, прогресса и скачанных глав."), 14, 0xff9baec7);
        ui.action(screen, localize("Проверить canonical APK"), this::check);
        // The shortcut appears only when an APK file survives from an earlier download; descriptor
        // may still be null then, and installDownloaded will launch without re-verifying.
        if (PackageMigrationInstall.apk(activity).isFile()) ui.action(screen, localize("Установить уже скачанный canonical APK"), this::installDownloaded);
        ui.label(screen, localize("После установки откройте новый Skazka Hub. Он автоматически запросит полный локальный перенос через signature-protected bridge."), 13, 0xff9baec7);
    }
    private void check() {
        activity.toast(localize("Проверяем canonical релиз…"));
        EXEC.execute(() -> {
            try {
                // The local copy is what the dialog receives, so a later check() overwriting
                // descriptor cannot change the target of a dialog already posted.
                PackageMigrationInstall.Descriptor loaded = PackageMigrationInstall.fetch(); descriptor = loaded; activity.handler.post(() -> confirmDownload(loaded));
            } catch (Exception e) { activity.handler.post(() -> activity.toast(localize("Canonical APK пока недоступен:") + " " + safe(e))); }
        });
    }
    private void confirmDownload(PackageMigrationInstall.Descriptor target) {
        // The post can run after the activity was destroyed, and a destroyed activity cannot host
        // a dialog.
        if (activity.isDestroyed()) return;
        new android.app.AlertDialog.Builder(activity).setTitle(localize("Canonical Skazka Hub") + " " + target.name)
            .setMessage(localize("Будет установлен отдельным приложением. Старую версию удалять не нужно. После первого запуска новая версия сама перенесёт локальные данные."))
            .setPositiveButton(localize("Скачать и проверить"), (d,w)->download(target)).setNegativeButton(localize("Отмена"), null).show();
    }
    private void download(PackageMigrationInstall.Descriptor target) {
        activity.toast(localize("Скачиваем canonical APK…"));
        // Any failure of the download step, including a failed verification inside it, ends in a
        // toast and no install prompt.
        EXEC.execute(() -> { try { PackageMigrationInstall.download(activity, target); activity.handler.post(() -> {
            if (activity.isDestroyed()) return;
            new android.app.AlertDialog.Builder(activity).setTitle(localize("APK проверен"))
                .setMessage(localize("SHA-256, package ID, Android-версия и сертификат подписи проверены. Можно установить новую Skazka Hub рядом со старой.")).setPositiveButton(localize("Установить"), (d,w)->installDownloaded()).setNegativeButton(localize("Позже"), null).show(); });
        } catch (Exception e) { activity.handler.post(() -> activity.toast(localize("Не удалось подготовить canonical APK:") + " " + safe(e))); } });
    }
    /**
     * Errors from verification or from starting the installer are all reported as one toast asking
     * for a fresh download.
     */
    private void installDownloaded() { try { PackageMigrationInstall.Descriptor current = descriptor; if (current != null) PackageMigrationInstall.verify(activity, PackageMigrationInstall.apk(activity), current); activity.startActivity(PackageMigrationInstall.installIntent(activity)); } catch (Exception e) { activity.toast(localize("APK нужно скачать и проверить заново:") + " " + safe(e)); } }
    /**
     * In English only a generic localized phrase is shown; otherwise line breaks become spaces and
     * the message is capped, so a 200-character message keeps its first 120 characters.
     */
    private String safe(Exception e) {
        if ("en".equals(Localization.effectiveLanguage(activity))) return localize("ошибка проверки");
        String value=e.getMessage(); if(value==null||value.trim().isEmpty())return localize("ошибка проверки");
        value=value.replace('\n',' ').replace('\r',' ').trim(); return value.length()>120?value.substring(0,120):value; }
}
