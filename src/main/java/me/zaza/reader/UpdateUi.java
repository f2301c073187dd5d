/*
 * Builds the app-update screen inside MainActivity and runs the user's check, download and install
 * actions off the UI thread. show() rebuilds the whole page from stored state on every call: the
 * cached manifest, the UpdateClient preferences and the runtime-pack preferences. run() and
 * install() set running, redraw, do their work on UpdateClient.EXEC, and post the result back to
 * activity.handler to redraw again. Each action captures activity.openGeneration first, so its
 * result is dropped once the user has moved to another screen. running and UpdateClient.BUSY
 * together keep to one operation at a time.
 */
package me.zaza.reader;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Switch;

import java.text.DateFormat;
import java.util.Date;

final class UpdateUi {
  final MainActivity activity;
  final Runnable back;
  /**
   * True from the start of run() or install() until their completion callback on activity.handler
   * clears it.
   */
  boolean running;

  UpdateUi(MainActivity activity, Runnable back) {
    this.activity = activity;
    this.back = back;
  }

  void show() {
    LinearLayout page = activity.library.screen("Обновление приложения", "");
    activity.library.setBack(back);
    UpdatePolicy update = UpdateClient.available(activity);
    // If the installed version cannot be read it stays 0, so any valid manifest (code ≥ 1) is
    // treated as newer.
    long installed = 0;
    try {
      installed = UpdateClient.installed(activity);
    } catch (Exception e) {
      // Keep 0 when the installed version cannot be read.
    }
    RuntimePack pack = RuntimePackManager.get(activity);
    SharedPreferences runtime = RuntimePackStore.prefs(activity);
    String runtimeSigner = runtime.getString("activeSigner", "");
    String runtimeSignerLabel = runtimeSigner.isEmpty() ? "встроенный" : "подписан " + runtimeSigner;
    activity.library.label(page, "Установлена: " + InstalledVersion.name(activity), 16, 0xffedf5ff);
    activity.library.label(page, "Runtime Pack r" + (pack == null ? 0 : pack.revision) +
        " · " + runtimeSignerLabel, 13, 0xff9baec7);
    Switch automatic = new Switch(activity);
    automatic.setText("Проверять автоматически");
    automatic.setTextColor(0xffedf5ff);
    automatic.setChecked(UpdateClient.prefs(activity).getBoolean("automatic", true));
    page.addView(automatic);
    // Every toggle stores the flag and reschedules the job. Turning it on also starts an immediate
    // automatic check and, if needed, requests notification permission with request code 6.
    automatic.setOnCheckedChangeListener((ignored, enabled) -> {
      UpdateClient.prefs(activity).edit().putBoolean("automatic", enabled).apply();
      UpdateJob.schedule(activity);
      if (enabled) {
        UpdateClient.auto(activity);
        // Ask for notification permission only after the user turns automatic checks on.
        if (activity.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) !=
            android.content.pm.PackageManager.PERMISSION_GRANTED)
          activity.requestPermissions(new String[] {
              android.Manifest.permission.POST_NOTIFICATIONS
          }, 6);
      }
    });
    activity.library.label(page, "Примерно раз в сутки при доступной сети. Установку APK подтверждаете вы; Runtime Pack обновляется автоматически.", 14, 0xff9baec7);
    String error = UpdateClient.prefs(activity).getString("error", "");
    if (!error.isEmpty()) activity.library.label(page, error, 14, 0xffffcf8c);
    // A stored value of 0 means no check has been recorded, so the timestamp line is hidden.
    long checkedAt = UpdateClient.prefs(activity).getLong("checkedAt", 0);
    if (checkedAt > 0)
      activity.library.label(page, "APK проверено: " + DateFormat.getDateTimeInstance()
          .format(new Date(checkedAt)), 13, 0xff9baec7);
    if (runtime.getLong("lastFetchAt", 0) > 0) {
      String runtimeProvider = runtime.getString("lastProvider", "");
      String status = runtime.getBoolean("lastFetchSuccess", false) ? "успешно" : "локальный fallback";
      activity.library.label(page, "Компоненты: " + status + (runtimeProvider.isEmpty() ? "" : " · " + runtimeProvider),
          13, 0xff9baec7);
    }
    // Disabled while this screen's own action runs or while any UpdateClient operation holds BUSY;
    // the label switches to a busy message instead.
    boolean canRun = !running && !UpdateClient.BUSY.get();
    activity.library.action(page, canRun ? "Проверить APK сейчас" : "Выполняется проверка / загрузка…", () ->
        run(() -> UpdateClient.check(activity, false))).setEnabled(canRun);
    // With installed code 41 and a manifest for 42 with minSdk 30 on SDK 29, only the
    // Android-version warning shows. On SDK 30 the name, notes and download or install button show
    // instead. The "up to date" line needs a manifest that is not newer and no stored error.
    if (update != null && update.code > installed) {
      if (update.minSdk > Build.VERSION.SDK_INT) {
        activity.library.label(page, "Новая версия требует более новой версии Android",
            14, 0xffffcf8c);
      } else {
        activity.library.label(page, "Доступна: " + update.name, 20, 0xffb5ef86);
        if (!update.notes.isEmpty()) activity.library.label(page, update.notes, 14, 0xff9baec7);
        // Install is offered only when the recorded download belongs to this exact manifest and
        // the file is present. If the recorded download is 41 and the manifest is 42, the screen
        // offers a fresh download.
        boolean downloaded = UpdateClient.prefs(activity).getLong("downloaded", 0) == update.code &&
            UpdateClient.file(activity).isFile();
        activity.library.action(page, downloaded ? "Установить обновление" : "Скачать обновление",
            () -> { if (downloaded) install(update); else run(() -> UpdateClient.download(activity, update)); })
            .setEnabled(canRun);
      }
    } else if (update != null && error.isEmpty()) {
      activity.library.label(page, "Установлена актуальная версия", 16, 0xffb5ef86);
    }
    // While an operation this screen did not start holds BUSY, the page redraws every second until
    // BUSY clears. The generation check stops the polling after navigation or destroy.
    if (!running && UpdateClient.BUSY.get()) {
      final long redrawGeneration = activity.openGeneration;
      activity.handler.postDelayed(() -> {
        if (activity.isDestroyed() || redrawGeneration != activity.openGeneration) return;
        show();
      }, 1_000);
    }
    activity.library.label(page, "Ссылки", 13, 0xff9baec7);
    boolean skazka = "com.example.skazkahub".equals(activity.getPackageName());
    // The releases link follows the running package; a runtime pack may rewrite it when its
    // runtimeReleaseLink feature is on, which is the default.
    String releasesBase = (skazka ? UpdatePolicy.SKAZKA_REPO : UpdatePolicy.REPO) + "/releases";
    String releases = pack != null && pack.feature("runtimeReleaseLink", true)
        ? pack.releasesUrl(releasesBase) : releasesBase;
    secondaryLink(page, "Открыть релизы  ↗", R.drawable.ic_github, () -> open(releases));
    secondaryLink(page, "Telegram-канал  ↗", 0,
        () -> CommunityLinks.open(activity, "telegramChannel"));
    secondaryLink(page, "Поддержка / сообщить об ошибке  ↗", 0,
        () -> SupportLinks.open(activity, "update", "update", "update-check",
            UpdateClient.prefs(activity).getString("error", "")));
    secondaryLink(page, "Telegram-бот поддержки  ↗", 0,
        () -> CommunityLinks.open(activity, "telegramFeedback"));
  }

  /**
   * Adds a flat, left-aligned, full-width text button; an icon of 0 means no drawable.
   */
  void secondaryLink(LinearLayout page, String text, int icon, Runnable click) {
    Button button = new Button(activity);
    button.setText(text);
    button.setAllCaps(false);
    button.setTextSize(14);
    button.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
    button.setTextColor(0xff9baec7);
    button.setBackgroundColor(Color.TRANSPARENT);
    button.setMinHeight(activity.library.dp(40));
    // Clears the View-level minimum height so that only the 40 dp minimum set just above applies.
    button.setMinimumHeight(0);
    button.setPadding(0, activity.library.dp(3), activity.library.dp(8), activity.library.dp(3));
    if (icon != 0) {
      button.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
      button.setCompoundDrawablePadding(activity.library.dp(8));
    }
    button.setOnClickListener(view -> click.run());
    page.addView(button, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
  }

  void open(String url) {
    try {
      // If the link cannot be opened and a RuntimeException results, the user gets a toast instead
      // of a crash.
      SkazkaWebSurface.openHttps(activity, url);
    } catch (RuntimeException e) {
      activity.toast("Не удалось открыть ссылку");
    }
  }

  /**
   * Lets the lambdas passed to run() throw checked exceptions.
   */
  interface Work { void run() throws Exception; }

  /**
   * Setting running and calling show() before starting the work makes the buttons show the busy
   * state at once. A failure is stored under "error" so the next show() displays it, and it is
   * also shown as a toast. running is cleared before the generation check; otherwise it would stay
   * true and block every later action on this instance.
   */
  void run(Work work) {
    if (running || UpdateClient.BUSY.get()) return;
    running = true;
    show();
    final long openGeneration = activity.openGeneration;
    UpdateClient.EXEC.execute(() -> {
      String error;
      try {
        work.run();
        error = "";
      } catch (Exception e) {
        error = UpdateClient.message(e);
        UpdateClient.prefs(activity).edit().putString("error", error).apply();
      }
      final String finalError = error;
      activity.handler.post(() -> {
        running = false;
        if (activity.isDestroyed() || openGeneration != activity.openGeneration) return;
        if (!finalError.isEmpty()) activity.toast(finalError);
        show();
      });
    });
  }

  /**
   * Re-checks the downloaded file against the manifest on the background executor before launching
   * the installer. Unlike run(), a failure here is only shown as a toast and not stored. Without
   * install permission, a dialog sends the user to this package's settings, and they must tap
   * install again afterwards.
   */
  void install(UpdatePolicy update) {
    if (running || UpdateClient.BUSY.get()) return;
    running = true;
    show();
    final long openGeneration = activity.openGeneration;
    UpdateClient.EXEC.execute(() -> {
      String error;
      try {
        UpdateClient.verify(activity, UpdateClient.file(activity), update);
        error = "";
      } catch (Exception e) {
        error = UpdateClient.message(e);
      }
      final String finalError = error;
      activity.handler.post(() -> {
        running = false;
        if (activity.isDestroyed() || openGeneration != activity.openGeneration) return;
        show();
        if (!finalError.isEmpty()) {
          activity.toast(finalError);
          return;
        }
        if (!activity.getPackageManager().canRequestPackageInstalls()) {
          new AlertDialog.Builder(activity).setTitle("Разрешить установку")
              .setMessage("Разрешите установку из Skazka Hub, затем вернитесь и нажмите «Установить обновление».")
              .setPositiveButton("Открыть настройки", (dialog, which) ->
                  activity.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                      Uri.parse("package:" + activity.getPackageName()))))
              .setNegativeButton("Отмена", null).show();
          return;
        }
        // The authority and path must match what UpdateProvider.file() accepts: package name plus
        // ".updates", and "/update.apk".
        Uri uri = Uri.parse("content://" + activity.getPackageName() + ".updates/update.apk");
        Intent install = new Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, "application/vnd.android.package-archive")
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The URI also goes into ClipData, and the read-grant flag covers ClipData URIs as well as
        // the data URI.
        install.setClipData(ClipData.newRawUri("APK", uri));
        try {
          // If no activity can handle the install intent, startActivity throws, and a toast is
          // shown instead.
          activity.startActivity(install);
        } catch (RuntimeException e) {
          activity.toast("Не удалось открыть системный установщик");
        }
      });
    });
  }
}
