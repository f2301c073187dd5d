/*
 * Tests the jobs that reach the app's other services through the stand-in server: Grouple sign-in
 * through the callback link and sign-out; a remote backup uploaded, listed, restored and deleted;
 * the update screen's check showing the newer version and its download refused at the signer
 * check; telemetry sent after the opt-in and the manual connection check; the source registry
 * refresh from Settings; and the migration check offering the canonical release.
 */
package me.zaza.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.function.BooleanSupplier;

import me.zaza.reader.stubs.AndroidKeyStoreStandIn;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;

/**
 * Robolectric with the Russian qualifier, so the labels and toasts matched below are in Russian.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ru")
public class ServicesTest {
    /**
     * Address of a work the backup test stores and restores.
     */
    private static final String WORK = "https://a.zazaza.me/first-work";
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Built fresh for each test in setUp, after the network state is set.
     */
    private MainActivity activity;

    @Before public void setUp() {
        AndroidKeyStoreStandIn.install();
        // Marks the active network validated so code that checks connectivity treats the device as
        // online.
        ConnectivityManager cm = context.getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        // The activity is built only after the network is set up, so its first checks see it
        // online.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test public void signsInThroughCallbackLinkAndSignsOut() throws Exception {
        // signIn returns only once the store reports a signed-in account.
        GroupleAccountStore store = signIn();
        await(() -> "Вход в Grouple выполнен".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Читатель Telegram", store.displayName());
        // With a session, refresh succeeds; after logout it fails and the token is empty.
        assertTrue(GroupleAuthClient.refresh(activity));
        GroupleAuthClient.logout(activity, null);
        assertFalse(store.isSignedIn());
        assertEquals("", store.token());
        assertFalse(GroupleAuthClient.refresh(activity));
    }

    @Test public void remoteBackupUploadsListsRestoresAndDeletes() throws Exception {
        // Creates the backup key before any backup is made.
        new BackupKeyStore(context).ensure();
        // A work record that the restore below must bring back.
        new LocalState(context).put("work:" + WORK, new JSONObject().put("url", WORK).put("title", "Тест"));
        signIn();
        // The scheduled run with only the upload set clears the error an earlier run left.
        BackupJob.prefs(context).edit().putBoolean("remoteEnabled", true).putString("error", "Grouple: ошибка").commit();
        // saveScheduled runs to its end here, since its results are read on the next lines.
        BackupJob.saveScheduled(context);
        assertEquals("", BackupJob.prefs(context).getString("error", null));
        // The id of the uploaded backup, which must appear in the server list.
        String id = BackupJob.prefs(context).getString("remoteLastId", "");
        RemoteBackupClient client = new RemoteBackupClient(context);
        JSONObject item = find(client.list(), id);
        assertNotNull(item);
        // Removes the record so the restore has to add it back.
        new LocalState(context).remove("work:" + WORK);
        // Restore uses the fingerprint and mode from the listed item and reports how many records
        // it added.
        assertTrue(client.restore(id, item.getString("recoveryFingerprint"), item.getString("mode"))
                .startsWith("Добавлено записей: "));
        assertEquals("Тест", new LocalState(context).get("work:" + WORK).optString("title"));
        client.delete(id);
        // After delete the listing no longer holds the id.
        assertEquals(null, find(client.list(), id));
    }

    @Test public void updateCheckShowsNewerVersionAndDownloadIsRefusedAtSigner() throws Exception {
        // Waits for an empty task on UpdateClient.EXEC so the check below starts from an idle
        // executor.
        UpdateClient.EXEC.submit(() -> {}).get();
        new UpdateUi(activity, null).show();
        click("Проверить APK сейчас");
        // Waits for the check's task, then idles so its result reaches the screen.
        UpdateClient.EXEC.submit(() -> {}).get();
        shadowOf(Looper.getMainLooper()).idle();
        UpdatePolicy update = UpdateClient.available(activity);
        assertTrue(update.newer(UpdateClient.installed(activity), Build.VERSION.SDK_INT));
        assertNotNull(find(root(), "Доступна: " + update.name));
        click("Скачать обновление");
        // Waits for the download's task and the toast it posts.
        UpdateClient.EXEC.submit(() -> {}).get();
        shadowOf(Looper.getMainLooper()).idle();
        // Size and hash pass; the unsigned APK gives no package info once its signing certificates
        // are asked for, so verify refuses it there.
        assertEquals("APK не подходит для обновления этого приложения", ShadowToast.getTextOfLatestToast());
        // A refused download leaves no update file behind.
        assertFalse(UpdateClient.file(activity).exists());
    }

    @Test public void telemetryIsSentAfterOptInAndManualCheckAnswers() throws Exception {
        // Opens the service settings screen in the activity window.
        new SettingsUi(activity).service();
        click("Отправлять статистику работы");
        // After opt-in one usage event is queued, then the queue empties once it is sent.
        GroupleReporter.usage(context, "test.opt_in", new JSONObject());
        assertEquals(1, GroupleReporter.readQueue(context).length());
        await(() -> GroupleReporter.readQueue(context).length() == 0);
        // The manual check answers with a toast carrying an event id that starts with "evt_".
        click("Проверить связь с Grouple Core");
        await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Диагностика отправлена: evt_"));
    }

    @Test public void registryRefreshFromSettingsAddsTheMirror() throws Exception {
        // Opens the sources settings screen, whose refresh button loads the registry.
        new SettingsUi(activity).sources();
        click("Обновить реестр сейчас");
        await(() -> "Реестр источников обновлён".equals(ShadowToast.getTextOfLatestToast()));
        // After the refresh the mirror address counts as a site and the survival score is above
        // zero.
        assertTrue(SourceRegistry.site("https://a2.zazaza.me/first-work"));
        assertTrue(SourceRegistry.survivalScore() > 0);
    }

    @Test public void migrationCheckOffersTheCanonicalRelease() throws Exception {
        // Opens the migration screen in the activity window.
        new PackageMigrationUi(activity, null).show();
        click("Проверить canonical APK");
        // The stand-in feed publishes the canonical package in the next patch version.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && find(
                ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), "Canonical Skazka Hub 0.6.2") != null);
    }

    /** Sign-in as the app runs it: discover, begin, the browser's start request, the callback link. */
    private GroupleAccountStore signIn() throws Exception {
        // Discovery, then begin with "telegram", starts a browser activity whose data is the start
        // address.
        GroupleAuthClient.begin(activity, GroupleAuthClient.discover(activity), "telegram");
        Uri start = shadowOf(activity).getNextStartedActivity().getData();
        // Requests the start address directly without following redirects, to read the temporary
        // redirect the browser would follow.
        HttpURLConnection browser = (HttpURLConnection) new URL(start.toString()).openConnection();
        browser.setInstanceFollowRedirects(false);
        assertEquals(HttpURLConnection.HTTP_MOVED_TEMP, browser.getResponseCode());
        // The redirect's Location is the callback link that hands the session to the app.
        Uri callback = Uri.parse(browser.getHeaderField("Location"));
        // Creating the callback activity with a view intent delivers the link as the system would.
        Robolectric.buildActivity(GroupleAuthCallbackActivity.class, new Intent(Intent.ACTION_VIEW, callback)).create();
        GroupleAccountStore store = new GroupleAccountStore(context);
        await(store::isSignedIn);
        return store;
    }

    /**
     * Returns the item whose id matches, or null when none does.
     */
    private static JSONObject find(JSONArray items, String id) {
        for (int i = 0; i < items.length(); i++)
            if (id.equals(items.optJSONObject(i).optString("id"))) return items.optJSONObject(i);
        return null;
    }

    /**
     * Polls up to 400 times, idling the main looper and sleeping 50 ms each round, about 20
     * seconds; the final assertion fails the test on timeout.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean());
    }

    private View root() {
        return activity.getWindow().getDecorView();
    }

    /**
     * Clicks the exact view found, with no walk up to a clickable parent, then runs posted work.
     */
    private void click(String text) {
        View view = find(root(), text);
        assertNotNull(text, view);
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Unlike Screens.find this ignores visibility, and an empty text matches any empty TextView.
     */
    private static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }
}
