/*
 * Reads and writes user settings in a private shared-preferences file. Stored numbers are clamped
 * into usable ranges on read, and some toggles carry side effects when changed, such as restarting
 * downloads or scheduling and cancelling background jobs.
 */
package me.zaza.reader;

import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.WindowManager;

import org.json.JSONObject;

final class AppSettings {
    static SharedPreferences prefs(Context context) { return context.getSharedPreferences("reader-settings", Context.MODE_PRIVATE); }

    /**
     * After the value is saved and DownloadNetwork.enforce runs, the download service is started
     * at most once, and only when some queue entry is in state network, waiting or running; the
     * break stops the scan at the first match.
     */
    static void downloadWifiOnly(Context context, boolean enabled) {
        prefs(context).edit().putBoolean("downloadWifiOnly", enabled).apply();
        DownloadNetwork.enforce(context);
        for (JSONObject item : new LocalState(context).all("queue:")) {
            String state = item.optString("state");
            if (state.equals("network") || state.equals("waiting") || state.equals("running")) {
                context.startForegroundService(new Intent(context, DownloadService.class).setAction("network"));
                break;
            }
        }
    }

    static boolean background(Context context) { return prefs(context).getBoolean("backgroundSync", true); }

    /**
     * Zero means automatic. Example: 1080 px at density 3 is 360 dp, so maximum is (360 - 36) / 80
     * = 4 and automatic gives min(4, 3) = 3; a stored 7 is clamped to 4 and a stored 1 to 2.
     */
    static int coverColumns(Context context) {
        int selected = prefs(context).getInt("coverColumns", 0);
        float dp = context.getResources().getDisplayMetrics().widthPixels /
                context.getResources().getDisplayMetrics().density;
        int maximum = Math.max(2, (int) ((dp - 36f) / 80f));
        return selected == 0 ? Math.min(maximum, dp >= 360f ? 3 : 2) : Math.max(2, Math.min(maximum, selected));
    }

    /**
     * The stored thread count is clamped to 1..7 and the request delay below to 0..5000 ms, with
     * defaults of 1 and 0.
     */
    static int threads(Context context) {
        return Math.max(1, Math.min(7, prefs(context).getInt("downloadThreads", 1)));
    }

    static int requestDelay(Context context) {
        return Math.max(0, Math.min(5_000, prefs(context).getInt("downloadRequestDelayMs", 0)));
    }

    /**
     * The screen is kept on and brightness overridden only while a chapter is open in the reader
     * surface; otherwise the window returns to system brightness. A stored 50 becomes 0.5, a
     * stored 2 is raised to 0.05, and -1 means no override.
     */
    static void applyReader(MainActivity activity) {
        SharedPreferences preferences = prefs(activity);
        boolean reading = activity.readerSurface != null && activity.activeChapter != null;
        if (activity.readerSurface != null)
            activity.readerSurface.view().setKeepScreenOn(reading && preferences.getBoolean("keepScreen", false));
        WindowManager.LayoutParams parameters = activity.getWindow().getAttributes();
        int brightness = preferences.getInt("readerBrightness", -1);
        parameters.screenBrightness = reading && brightness >= 0
                ? Math.max(0.05f, Math.min(1f, brightness / 100f)) : WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
        activity.getWindow().setAttributes(parameters);
    }

    /**
     * Enabling schedules SyncJob and kicks SyncEngine at once; disabling cancels scheduler jobs
     * 500 and 501.
     */
    static void background(Context context, boolean enabled) {
        prefs(context).edit().putBoolean("backgroundSync", enabled).apply();
        if (enabled) { SyncJob.schedule(context, true); SyncEngine.kick(context); }
        else { JobScheduler scheduler = context.getSystemService(JobScheduler.class); scheduler.cancel(500); scheduler.cancel(501); }
    }
}
