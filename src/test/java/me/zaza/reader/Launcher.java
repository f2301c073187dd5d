/*
 * Starts the app for a person, the way this machine can host it: creates the real MainActivity under
 * Robolectric on a phone-size Russian screen, with the device stand-ins registered and the network
 * validated, then performs the steps listed in target/steps.txt (written by ./start), one a line: a
 * step "Label" clicks the first visible view, in the newest open dialog or else in the activity, whose
 * text (or the first line of it) is Label; a step "hint=value" types value into the field whose hint is
 * hint ("=value" into a field without one). It idles after each step, then writes target/screen.png
 * and prints the texts on screen, the activity's and an open dialog's, the address of a WebView on
 * screen and the notifications the app has posted. Surefire leaves it out of the normal test run;
 * ./start runs it alone. It also plays the device's part for the activities and services the app
 * starts (see host), and a step "!jobs" runs every pending scheduled job once (see runJobs).
 */
package me.zaza.reader;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.LocaleManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Bundle;
import android.os.LocaleList;
import android.os.Looper;
import android.os.PersistableBundle;
import android.provider.DocumentsContract;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Constructor;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import me.zaza.reader.stubs.AndroidKeyStoreStandIn;
import me.zaza.reader.stubs.DocumentsStandIn;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ru-w360dp-h760dp-hdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {
    private static ActivityController<MainActivity> controller;
    /** The services the app has started and not stopped, by class name, as the device keeps them. */
    private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private static int startId;
    private static LocaleList locales;

    @Test
    public void start() throws Exception {
        AndroidKeyStoreStandIn.install();
        DocumentsStandIn.install(new File("target/documents"));
        ConnectivityManager cm = RuntimeEnvironment.getApplication()
                .getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);

        controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        File stepsFile = new File("target/steps.txt");
        List<String> steps = stepsFile.isFile()
                ? Files.readAllLines(stepsFile.toPath(), StandardCharsets.UTF_8) : new ArrayList<>();
        for (String step : steps) {
            if (step.isBlank()) continue;
            System.out.println("> " + step);
            if (step.equals("!jobs")) {
                runJobs();
                idle();
                continue;
            }
            int eq = step.indexOf('=');
            if (eq >= 0 && (type(top(), step.substring(0, eq), step.substring(eq + 1))
                    || type(decor(), step.substring(0, eq), step.substring(eq + 1)))) {
                idle();
                continue;
            }
            View target = find(top(), step);
            if (target == null) target = find(decor(), step);
            if (target == null) throw new AssertionError("Не найдено на экране: " + step);
            click(target);
            idle();
        }
        View root = top();
        writeScreen(decor(), root);
        System.out.println("=== Экран ===");
        print(decor());
        if (root != decor()) {
            System.out.println("=== Диалог ===");
            print(root);
        }
        CharSequence toast = ShadowToast.getTextOfLatestToast();
        if (toast != null) System.out.println("[toast] " + toast);
        NotificationManager shade = controller.get().getSystemService(NotificationManager.class);
        for (Notification notification : shadowOf(shade).getAllNotifications())
            System.out.println("[уведомление] " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " · " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    /**
     * Runs every job pending in the JobScheduler once, as the device does when the job's conditions
     * hold: the JobService is created and onStartJob gets the job's id and extras. A one-off job is
     * no longer pending once it runs.
     */
    private static void runJobs() throws Exception {
        JobScheduler scheduler = RuntimeEnvironment.getApplication().getSystemService(JobScheduler.class);
        for (JobInfo job : scheduler.getAllPendingJobs()) {
            System.out.println("[задание] " + job.getId() + " " + job.getService().getShortClassName());
            if (!job.isPeriodic()) scheduler.cancel(job.getId());
            Class<? extends JobService> type = Class.forName(job.getService().getClassName()).asSubclass(JobService.class);
            Robolectric.buildService(type).create().get().onStartJob(parameters(job));
        }
    }

    /**
     * JobParameters as the system hands them on, through its hidden constructor: the first int is the
     * job's id, the bundles are its extras, the rest are empty.
     */
    private static JobParameters parameters(JobInfo job) throws Exception {
        Constructor<?> widest = null;
        for (Constructor<?> c : JobParameters.class.getDeclaredConstructors())
            if (widest == null || c.getParameterCount() > widest.getParameterCount()) widest = c;
        Class<?>[] types = widest.getParameterTypes();
        Object[] values = new Object[types.length];
        boolean first = true;
        for (int i = 0; i < types.length; i++) {
            if (types[i] == int.class) {
                values[i] = first ? job.getId() : 0;
                first = false;
            } else if (types[i] == boolean.class) values[i] = false;
            else if (types[i] == PersistableBundle.class) values[i] = job.getExtras();
            else if (types[i] == Bundle.class) values[i] = job.getTransientExtras();
        }
        widest.setAccessible(true);
        return (JobParameters) widest.newInstance(values);
    }

    /** Runs posted work and lets background threads answer, a few seconds in all. */
    private static void idle() throws Exception {
        long ms = Long.getLong("idleMs", 3000L);
        for (long spent = 0; spent < ms; spent += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            frame();
            host();
            Thread.sleep(100);
        }
    }

    /**
     * The device's frame: each window's pre-draw listeners run before it is drawn, which
     * Robolectric does only for a window's first frame.
     */
    private static void frame() {
        decor().getViewTreeObserver().dispatchOnPreDraw();
        if (top() != decor()) top().getViewTreeObserver().dispatchOnPreDraw();
    }

    /**
     * Plays the device's part for the activities and services the app starts: MainActivity's own
     * intents go back to it (singleTop); an https link opens in a browser tab, which loads it and
     * follows a redirect into the app's own skazkahub:// link, handed to the activity whose filter
     * takes it. A started service is created once and handed each start intent through
     * onStartCommand; a stopped one (stopSelf, stopService) is destroyed, and the next start creates
     * it again. A permission the activity asks for is granted, as the person would allow it. A
     * document picker is answered by pick.
     */
    private static void host() throws Exception {
        LocaleList chosen = RuntimeEnvironment.getApplication().getSystemService(LocaleManager.class).getApplicationLocales();
        if (locales != null && !chosen.equals(locales)) {
            // The system restarts the activity in the language the app has chosen for itself.
            Configuration config = new Configuration(controller.get().getResources().getConfiguration());
            config.setLocales(chosen.isEmpty() ? LocaleList.getDefault() : chosen);
            if (!chosen.isEmpty()) LocaleList.setDefault(chosen);
            controller.configurationChange(config).visible();
            System.out.println("[язык] " + (chosen.isEmpty() ? "системный" : chosen.toLanguageTags()) + ": активность перезапущена");
        }
        locales = chosen;
        Intent intent;
        stopServices();
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            if (!services.containsKey(name))
                services.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create());
            services.get(name).withIntent(intent).startCommand(0, ++startId);
            stopServices();
        }
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            Uri uri = intent.getData();
            if (intent.getComponent() != null && MainActivity.class.getName().equals(intent.getComponent().getClassName())) {
                controller.newIntent(intent);
            } else if (Intent.ACTION_VIEW.equals(intent.getAction()) && uri != null && "https".equals(uri.getScheme())) {
                System.out.println("[вкладка браузера] " + uri);
                String next = "";
                try {
                    HttpURLConnection page = (HttpURLConnection) new URL(uri.toString()).openConnection();
                    page.setInstanceFollowRedirects(false);
                    if (page.getResponseCode() / 100 == 3) next = String.valueOf(page.getHeaderField("Location"));
                    page.disconnect();
                } catch (Exception e) {
                    System.out.println("[вкладка браузера] " + e);
                }
                if (next.startsWith("skazkahub://")) {
                    Robolectric.buildActivity(GroupleAuthCallbackActivity.class,
                            new Intent(Intent.ACTION_VIEW, Uri.parse(next))).setup();
                }
            } else if (Intent.ACTION_CREATE_DOCUMENT.equals(intent.getAction()) || Intent.ACTION_OPEN_DOCUMENT.equals(intent.getAction())
                    || Intent.ACTION_OPEN_DOCUMENT_TREE.equals(intent.getAction())) {
                pick(intent);
            } else if ("android.content.pm.action.REQUEST_PERMISSIONS".equals(intent.getAction())) {
                // The system's permission dialog, where the person allows what the app asks.
                ShadowActivity.PermissionsRequest asked = shadowOf(controller.get()).getLastRequestedPermission();
                System.out.println("[разрешение] " + String.join(", ", asked.requestedPermissions) + ": разрешено");
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
                controller.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                        new int[asked.requestedPermissions.length]);
            } else {
                System.out.println("[запуск] " + intent);
            }
        }
    }

    /**
     * The system picker over the stand-in documents folder (target/documents): a new document named
     * by EXTRA_TITLE, the newest document in the folder, or the folder's tree, handed back to the
     * activity with RESULT_OK and read and write access.
     */
    private static void pick(Intent request) throws Exception {
        Uri picked = null;
        if (Intent.ACTION_OPEN_DOCUMENT_TREE.equals(request.getAction())) {
            picked = DocumentsContract.buildTreeDocumentUri(DocumentsStandIn.AUTHORITY, DocumentsStandIn.ROOT);
        } else if (Intent.ACTION_CREATE_DOCUMENT.equals(request.getAction())) {
            picked = DocumentsContract.createDocument(RuntimeEnvironment.getApplication().getContentResolver(),
                    DocumentsContract.buildDocumentUri(DocumentsStandIn.AUTHORITY, DocumentsStandIn.ROOT),
                    request.getType(), request.getStringExtra(Intent.EXTRA_TITLE));
        } else {
            File newest = null;
            for (File file : DocumentsStandIn.file(DocumentsStandIn.ROOT).listFiles())
                if (file.isFile() && (newest == null || file.lastModified() > newest.lastModified())) newest = file;
            if (newest != null) picked = DocumentsContract.buildDocumentUri(DocumentsStandIn.AUTHORITY,
                    DocumentsStandIn.ROOT + "/" + newest.getName());
        }
        System.out.println("[выбор файла] " + request.getAction().replace("android.intent.action.", "") + ": "
                + (picked == null ? "папка пуста" : Uri.decode(picked.toString())));
        shadowOf(controller.get()).receiveResult(request, picked == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
                picked == null ? null : new Intent().setData(picked).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION));
    }

    private static void stopServices() {
        Intent stopped;
        while ((stopped = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService()) != null) {
            ServiceController<? extends Service> service = services.remove(stopped.getComponent().getClassName());
            if (service != null) service.destroy();
        }
        for (String name : new ArrayList<>(services.keySet()))
            if (shadowOf(services.get(name).get()).isStoppedBySelf()) services.remove(name).destroy();
    }

    private static View decor() {
        return controller.get().getWindow().getDecorView();
    }

    /** The newest showing dialog's window, else the activity's. */
    private static View top() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            Dialog dialog = shown.get(i);
            if (dialog.isShowing()) return dialog.getWindow().getDecorView();
        }
        return decor();
    }

    private static View find(View view, String label) {
        if (!view.isShown()) return null;
        if (view instanceof TextView) {
            String text = ((TextView) view).getText().toString();
            if (text.equals(label) || text.startsWith(label + "\n")) return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), label);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static boolean type(View view, String hint, String value) {
        if (!view.isShown()) return false;
        // An empty hint stands for a field that has none.
        if (view instanceof EditText && hint.contentEquals(((EditText) view).getHint() == null ? "" : ((EditText) view).getHint())) {
            ((EditText) view).setText(value);
            return true;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) if (type(group.getChildAt(i), hint, value)) return true;
        }
        return false;
    }

    /**
     * The view, or the nearest parent, that has a click listener is clicked; else a list row through
     * its list; else the nearest view that takes clicks.
     */
    private static void click(View view) {
        for (View child = view; child.getParent() instanceof View; child = (View) child.getParent()) {
            View parent = (View) child.getParent();
            if (child.hasOnClickListeners()) {
                child.performClick();
                return;
            }
            if (parent instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) parent;
                int position = list.getPositionForView(child);
                list.performItemClick(child, position, list.getItemIdAtPosition(position));
                return;
            }
        }
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (v.isClickable() || v.hasOnClickListeners()) {
                v.performClick();
                return;
            }
        }
        view.performClick();
    }

    private static void print(View view) {
        if (!view.isShown()) return;
        if (view instanceof WebView) System.out.println("[страница] " + shadowOf((WebView) view).getLastLoadedUrl());
        if (view instanceof EditText && ((TextView) view).getText().length() == 0 && ((EditText) view).getHint() != null) {
            System.out.println("[" + ((EditText) view).getHint() + "]");
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i));
        }
    }

    /** Draws the activity and, over it, an open dialog, into target/screen.png. */
    private static void writeScreen(View decor, View top) throws Exception {
        int width = decor.getResources().getDisplayMetrics().widthPixels;
        int height = decor.getResources().getDisplayMetrics().heightPixels;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        layout(decor, width, height, View.MeasureSpec.EXACTLY);
        // A first frame, as the device draws before this one: the image reader decodes the pages
        // it is asked to draw, which the second frame then shows. The clock stands still meanwhile.
        decor.draw(canvas);
        for (int i = 0; i < 30; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        decor.draw(canvas);
        if (top != decor) {
            canvas.drawColor(0x88000000);
            layout(top, width * 9 / 10, height * 9 / 10, View.MeasureSpec.AT_MOST);
            canvas.save();
            canvas.translate((width - top.getWidth()) / 2f, (height - top.getHeight()) / 2f);
            top.draw(canvas);
            canvas.restore();
        }
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void layout(View view, int width, int height, int heightMode) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, heightMode));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
    }
}
