/*
 * Tracks a sync run's progress in static volatile fields and records each attempt's outcome per
 * account in the "sync-status" preferences. It also maps exceptions and stored item errors to
 * short codes and builds a multi-line status text from them. start sets the progress counters that
 * a running sync advances. finished stores the attempt result together with the session generation
 * current at that moment, so reason can ignore results from an earlier generation. summary gathers
 * item flags from LocalState, run counters from SyncRun, connectivity and settings, asks state for
 * one code by priority, and then chooses title and detail text, using help for error codes.
 */
package me.zaza.reader;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;

import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

final class SyncStatus {
    /**
     * Each progress field is volatile so writes from the syncing thread are visible to summary,
     * but the four are read one by one, not as a consistent snapshot.
     */
    static volatile String activeAccount = "";
    static volatile int done;
    static volatile int total;
    static volatile String phase = "";

    /**
     * Resets the counters for a new run of up to max works; summary shows done of total unless
     * phase has been set to "import" elsewhere.
     */
    static void start(String account, int max) {
        activeAccount = account;
        done = 0;
        total = max;
        phase = "positions";
    }

    static void finished(Context context, String account, boolean ok) {
        finished(context, account, ok, "");
    }

    /**
     * An empty account writes nothing. Every key carries the account suffix so accounts keep
     * separate results. The success time is written only when ok, so the last success survives
     * later failures. apply saves asynchronously.
     */
    static void finished(Context context, String account, boolean ok, String error) {
        if (account.isEmpty()) return;
        SharedPreferences.Editor editor = context
                .getSharedPreferences("sync-status", Context.MODE_PRIVATE)
                .edit()
                .putLong("attempt:" + account, System.currentTimeMillis())
                .putBoolean("ok:" + account, ok)
                .putString("reason:" + account, error)
                .putLong("generation:" + account,
                        new SessionStore(context).prefs.getLong("generation", 0));
        if (ok) editor.putLong("success:" + account, System.currentTimeMillis());
        editor.apply();
    }

    /**
     * Order matters: SocketTimeoutException extends InterruptedIOException, so it must be tested
     * first or timeouts would come back as "interrupted".
     */
    static String failure(Throwable t) {
        if (t instanceof BookmarkApi.Failure) {
            int s = ((BookmarkApi.Failure) t).status;
            if (s == 401) return "auth";
            if (s == 403) return "access";
            if (s == 429) return "rate";
            // Any other HTTP status, for example 404 or 500, is reported as "server".
            return "server";
        }
        if (t instanceof SocketTimeoutException) return "timeout";
        if (t instanceof UnknownHostException
                || t instanceof ConnectException
                || t instanceof NoRouteToHostException) return "network";
        if (t instanceof InterruptedIOException || t instanceof InterruptedException) return "interrupted";
        String message = t.getMessage();
        // Only these two exact message texts count as "metadata"; any other message, or a null
        // one, falls through to "verify".
        if ("Откройте произведение для обновления данных синхронизации".equals(message)
                || "Обновите данные скачанной главы".equals(message)) return "metadata";
        return "verify";
    }

    /**
     * Unknown codes, including "verify" and the empty string, get the default text.
     */
    static String help(String code) {
        switch (code) {
            case "auth": return "Срок входа истёк. Обновите вход в аккаунт; прогресс сохранён на телефоне.";
            case "access": return "Сайт ограничил доступ. Откройте сайт и проверьте, требуется ли подтверждение входа.";
            case "rate": return "Сайт просит делать запросы реже. Повторите позже.";
            case "server": return "Сервис закладок временно недоступен. Повторите позже.";
            case "network": return "Не удалось подключиться к сайту. Проверьте соединение и повторите попытку.";
            case "timeout": return "Сайт не ответил вовремя. Прогресс сохранён; можно повторить попытку.";
            case "interrupted": return "Проверка прервана. Сохранённый прогресс остаётся на телефоне.";
            case "metadata": return "Нужно обновить сведения произведения или главы. Откройте произведение и нужную главу при доступной сети.";
            default: return "Сайт не подтвердил позицию. Прогресс сохранён; повторите сверку.";
        }
    }

    /**
     * A stored errorKind wins. Otherwise, a free-text error containing the fixed phrase means
     * "auth" and any other text means "verify". No error at all gives "".
     */
    static String error(JSONObject item) {
        String stored = item.optString("errorKind");
        if (!stored.isEmpty()) return stored;
        String message = item.optString("error");
        if (message.isEmpty()) return "";
        return message.contains("обновить вход") ? "auth" : "verify";
    }

    static String reason(Context context, String account) {
        android.content.SharedPreferences prefs =
                context.getSharedPreferences("sync-status", Context.MODE_PRIVATE);
        // The default of -1 never equals the current generation's default of 0, so an account with
        // no recorded attempt yields "".
        long attemptGeneration = prefs.getLong("generation:" + account, -1L);
        long currentGeneration = new SessionStore(context).prefs.getLong("generation", 0L);
        // A reason saved under a different session generation is hidden, returning "".
        return attemptGeneration == currentGeneration ? prefs.getString("reason:" + account, "") : "";
    }

    /**
     * The first matching check decides, so the order is the priority. Example: errorKind "timeout"
     * while offline gives "offline", but errorKind "auth" while offline gives "auth", because auth
     * is checked before connectivity.
     */
    static String state(
            boolean signedIn,
            boolean running,
            int conflicts,
            boolean online,
            boolean autoSync,
            String errorKind,
            int errors,
            int pending,
            boolean completedBefore,
            boolean importIncomplete
    ) {
        if (!signedIn) return "login";
        if (running) return "running";
        if (conflicts > 0) return "conflict";
        if ("auth".equals(errorKind)) return "auth";
        if (!online) return "offline";
        if (!autoSync) return "paused";
        if (!errorKind.isEmpty() || errors > 0) return "error";
        if (pending > 0) return "pending";
        if (importIncomplete) return "import";
        return completedBefore ? "synced" : "unchecked";
    }

    static String summary(Context context) {
        String account = new SessionStore(context).account();
        // Without an account, a fixed sign-in message is returned and no sync state is read.
        if (account.isEmpty()) {
            return "Синхронизация · войдите в аккаунт\n"
                    + "Библиотека и скачанные главы доступны без входа.";
        }
        LocalState state = new LocalState(context);
        String attemptReason = reason(context, account);
        int conflicts = 0, errors = 0, pending = 0;
        for (JSONObject item : state.all("sync:" + account + ":")) {
            if (item.optBoolean("dirty")) pending++;
            if (item.optBoolean("conflict")) conflicts++;
            String kind = error(item);
            if (!kind.isEmpty()) {
                errors++;
                // The attempt's saved reason is kept unless empty, else the first item error is
                // used; an "auth" from any item always overrides.
                if (attemptReason.isEmpty() || kind.equals("auth")) attemptReason = kind;
            }
        }
        JSONObject importJson = state.get("import:" + account);
        String importError = error(importJson);
        // The import record follows the same rule, so an import "auth" error overrides any earlier
        // reason.
        if (attemptReason.isEmpty() || importError.equals("auth")) attemptReason = importError;
        android.content.SharedPreferences prefs =
                context.getSharedPreferences("sync-status", Context.MODE_PRIVATE);
        long success = prefs.getLong("success:" + account, 0);
        JSONObject run = SyncRun.read(context, account);
        // Works still unchecked in the saved run count as pending. Example: total 10, done 4 gives
        // remaining 6, so with no dirty items the state is still "pending".
        int remaining = SyncRun.total(run) - SyncRun.done(run);
        // The engine flag alone is not enough; a run for another account must not show as running
        // here.
        boolean running = SyncEngine.RUNNING.get() && account.equals(activeAccount);
        boolean online = online(context);
        boolean autoSync = AppSettings.background(context);
        // An import record without "complete" set to true counts as incomplete.
        boolean importIncomplete = !importJson.optBoolean("complete");
        String code = state(
                true,
                running,
                conflicts,
                online,
                autoSync,
                attemptReason,
                errors,
                pending + remaining,
                success > 0,
                importIncomplete
        );
        String title, detail;
        // "login" cannot arise here because signedIn is passed as true; the default case covers
        // "unchecked".
        switch (code) {
            case "running":
                title = "Синхронизация выполняется";
                if (phase.equals("import")) {
                    detail = "Импорт закладок с сайта";
                } else {
                    detail = "Проверено произведений: " + done + " из " + total;
                }
                break;
            case "conflict":
                title = "Нужно выбрать позицию · " + conflicts;
                detail = "Позиции телефона и сайта сохранены. Откройте синхронизацию и выберите нужную.";
                break;
            case "auth":
                title = "Нужно обновить вход";
                detail = help("auth");
                break;
            case "offline":
                title = "Ожидание интернета";
                detail = AppSettings.background(context)
                        ? "Проверка продолжится при доступной сети; Android может отложить её."
                        : "После подключения выполните ручную проверку или включите автоматическую.";
                break;
            case "paused":
                title = "Автоматическая синхронизация выключена";
                detail = "Можно выполнить проверку вручную.";
                if (!attemptReason.isEmpty()) detail += "\n" + help(attemptReason);
                break;
            case "error":
                title = "Не удалось завершить синхронизацию";
                detail = help(attemptReason);
                break;
            case "pending":
                // pending here is only dirty items. When it is zero, the "pending" state came from
                // remaining run work, so the text reports works left to check.
                title = pending > 0 ? "Ожидает отправки" : "Ожидает продолжения проверки";
                detail = pending > 0
                        ? "Новый прогресс сохранён на телефоне."
                        : "Осталось проверить произведений: " + remaining;
                break;
            case "import":
                title = "Импорт закладок ещё не завершён";
                detail = "Следующая проверка продолжит импорт.";
                break;
            case "synced":
                title = "Синхронизировано";
                detail = "";
                break;
            default:
                title = "Ожидает первой проверки";
                detail = "Нажмите «Синхронизировать сейчас».";
                break;
        }
        // The count of unsent items and the last success time are appended whatever the state,
        // each only when present.
        return "Синхронизация · " + title
                + (detail.isEmpty() ? "" : "\n" + detail)
                + (pending > 0 ? "\nОжидают отправки: " + pending : "")
                + (success > 0 ? "\nПоследняя успешная проверка: " + date(success) : "");
    }

    static String date(long time) {
        // Formats with the device's default locale in short date and time style.
        return DateFormat.getDateTimeInstance(
                DateFormat.SHORT, DateFormat.SHORT
        ).format(new Date(time));
    }

    /**
     * Builds a label from a stored position URI.
     */
    static String position(String state) {
        if (state.isEmpty()) return "Закладка отсутствует";
        try {
            Uri uri = Uri.parse(state);
            // Only the first /vol<X>/<Y> pair in the path is used. Example: "/vol2/15#page=0"
            // yields volume 2, chapter 15, page 1.
            Matcher m = Pattern.compile("/vol([^/]+)/([^/]+)")
                    .matcher(uri.getPath() == null ? "" : uri.getPath());
            String label = m.find()
                    ? "Том " + m.group(1) + ", глава " + m.group(2)
                    : "Глава не определена";
            String fragment = uri.getFragment();
            // The fragment must be exactly page= followed by digits; the stored page is
            // zero-based, so one is added for display.
            if (fragment != null && fragment.matches("page=[0-9]+")) {
                label += ", страница " + (Long.parseLong(fragment.substring(5)) + 1);
            }
            return label;
        } catch (Exception ignored) {
            return "Позиция не распознана";
        }
    }

    /**
     * Requires a validated network, not merely a connected one; a missing service or null
     * capabilities give false.
     */
    static boolean online(Context context) {
        ConnectivityManager cm = context.getSystemService(ConnectivityManager.class);
        NetworkCapabilities network = cm == null ? null : cm.getNetworkCapabilities(cm.getActiveNetwork());
        return network != null && network.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
    }

}
