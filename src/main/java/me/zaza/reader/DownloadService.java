/*
 * A foreground service that works through a persisted download queue one item at a time. next()
 * picks the oldest eligible "queue:" row from LocalState. Source-plan items go to
 * ContentDownloadExecutors on the single worker thread. Other items first try a cache restore,
 * then load the page in a hidden WebView that is polled with an injected extraction script before
 * ChapterStore downloads the pages. Row states are written back through update() under
 * LocalState.LOCK, and notification 12 mirrors progress. A generation counter is bumped on pause,
 * network loss, renderer crash or queue change, so that stale worker and main-thread callbacks
 * drop their results.
 */
package me.zaza.reader;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class DownloadService extends Service {
  /**
   * Network callbacks, preference changes and worker results are posted here before they touch
   * current, web or next().
   */
  final Handler handler = new Handler(Looper.getMainLooper());
  /**
   * One thread, so at most one fetch, cache restore or page download runs at a time; task keeps
   * its Future so it can be cancelled.
   */
  final ExecutorService worker = Executors.newSingleThreadExecutor();
  ConnectivityManager.NetworkCallback networkCallback;
  SharedPreferences.OnSharedPreferenceChangeListener networkPreference;
  LocalState db;
  ChapterStore store;
  WebView web;
  Future<?> task;
  /**
   * URL of the item in progress; the empty string means idle, and callbacks only call next() when
   * it is empty.
   */
  String current = "";
  /**
   * Set by pause, timeout and destroy; only onStartCommand clears it again.
   */
  boolean stopped;
  /**
   * Turns true once any item completes in this service instance; it gates the completion sound, so
   * a queue that was already finished stays silent.
   */
  boolean completedAny;
  // Bumped whenever in-flight work must be discarded; callbacks compare against their own value.
  volatile long generation;
  /**
   * Posted by scheduleRetry; restarts selection after the earliest retryAt unless the service is
   * stopped or busy.
   */
  final Runnable retryWake = () -> {
    if (!stopped && current.isEmpty()) next();
  };

  /**
   * Re-evaluates the download network policy and mirrors it into the WebView's network blocking.
   * When allowed and idle, it starts the next item. When not allowed, it invalidates the running
   * job, marks its row "network" and clears current, so next() picks that row up again later.
   */
  void networkChanged() {
    if (stopped) return;
    boolean allowed = DownloadNetwork.allowed(this);
    DownloadNetwork.enforce(this);
    if (web != null) web.getSettings().setBlockNetworkLoads(!allowed);
    if (allowed) {
      if (current.isEmpty()) next();
    } else {
      // Bumped before cancelling, so a result the worker has already posted fails its generation
      // check.
      generation += 1;
      if (task != null) task.cancel(true);
      if (web != null) web.stopLoading();
      if (!current.isEmpty()) {
        update(currentQueue(), "network", "Ожидание Wi-Fi");
        current = "";
      }
      getSystemService(NotificationManager.class).notify(12, notification("Ожидание Wi-Fi", 0, 0));
    }
  }

  @Override public IBinder onBind(Intent intent) {
    return null;
  }

  @Override public void onCreate() {
    super.onCreate();
    db = new LocalState(this);
    store = new ChapterStore(this);
    getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(
        "downloads",
        "Скачивание глав",
        NotificationManager.IMPORTANCE_LOW
    ));
    startForeground(12, notification("Подготовка очереди", 0, 0));
    // Rows left "running" or "verifying" by an earlier process have no live job now, so they go
    // back to "waiting" to be picked again.
    for (JSONObject q : manualRows()) if (Arrays.asList("running", "verifying").contains(q.optString("state"))) update(q, "waiting", "");
    // These callbacks arrive off the main thread; posting keeps networkChanged on the main looper
    // with the rest of the state.
    networkCallback = new ConnectivityManager.NetworkCallback() {
      @Override public void onAvailable(Network network) {
        handler.post(() -> networkChanged());
      }

      @Override public void onLost(Network network) {
        handler.post(() -> networkChanged());
      }

      @Override public void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities) {
        handler.post(() -> networkChanged());
      }
    };
    getSystemService(ConnectivityManager.class).registerDefaultNetworkCallback(networkCallback);
    // Only the downloadWifiOnly key triggers a re-check; other preference changes are ignored.
    networkPreference = (preferences, key) -> {
      if ("downloadWifiOnly".equals(key)) handler.post(() -> networkChanged());
    };
    AppSettings.prefs(this).registerOnSharedPreferenceChangeListener(networkPreference);
  }

  /**
   * Takes a snapshot of every "queue:" row. Each row is re-parsed into a new JSONObject with its
   * storage key added as queueKey, so edits to these objects persist only through db.put. Rows
   * that fail to parse are skipped.
   */
  List<JSONObject> manualRows() {
    List<JSONObject> out = new ArrayList<>();
    for (Map.Entry<String, JSONObject> entry : db.entries("queue:").entrySet()) try {
      JSONObject q = new JSONObject(entry.getValue().toString());
      q.put("queueKey", entry.getKey());
      out.add(q);
    } catch (Exception ignored) {}
    return out;
  }

  /**
   * Uses the stored queueKey when it has the "queue:" prefix, otherwise rebuilds it from url:
   * {url:"u"} gives "queue:u", and null gives "queue:".
   */
  String queueKey(JSONObject q) {
    String key = q == null ? "" : q.optString("queueKey");
    return key.startsWith("queue:") ? key : "queue:" + (q == null ? "" : q.optString("url"));
  }

  JSONObject latest(JSONObject q) {
    return db.get(queueKey(q));
  }

  /**
   * Returns the row whose url matches current. If none matches, it returns a row holding only url
   * and queueKey, so callers still get a key to update.
   */
  JSONObject currentQueue() {
    if (current.isEmpty()) return new JSONObject();
    for (JSONObject q : manualRows()) if (current.equals(q.optString("url"))) return q;
    JSONObject virtual = new JSONObject();
    try {
      virtual.put("url", current).put("queueKey", "queue:" + current);
    } catch (Exception ignored) {}
    return virtual;
  }

  /**
   * Creates the single WebView lazily. JavaScript and DOM storage are on for the extraction
   * script; file and content access, mixed content and third-party cookies are off.
   */
  @SuppressLint("SetJavaScriptEnabled")
  WebView ensureWeb() {
    if (web != null) return web;
    web = new WebView(this);
    web.getSettings().setJavaScriptEnabled(true);
    web.getSettings().setDomStorageEnabled(true);
    web.getSettings().setAllowFileAccess(false);
    web.getSettings().setAllowContentAccess(false);
    web.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    CookieManager.getInstance().setAcceptThirdPartyCookies(web, false);
    web.setWebViewClient(new WebViewClient() {
      @Override public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        // Runs on a renderer crash. It invalidates the job, pauses the row only for IMAGE_WEB
        // items, drops the dead view so ensureWeb builds a new one, and schedules next().
        // Returning true reports the crash as handled.
        generation += 1;
        if (!current.isEmpty()) {
          JSONObject queue = currentQueue();
          ContentDownloadSpec spec = ContentDownloadSpec.fromQueue(queue);
          if (spec.plan.route == ContentDownloadPlan.Route.IMAGE_WEB) {
            update(queue, "paused", "Веб-модуль остановлен. Можно повторить загрузку.");
          }
          current = "";
        }
        view.destroy();
        web = null;
        handler.post(DownloadService.this::next);
        return true;
      }

      @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // Main-frame navigations that UrlPolicy.site rejects are blocked; subresources load
        // normally.
        return request.isForMainFrame() && !UrlPolicy.site(request.getUrl().toString());
      }
    });
    return web;
  }

  /**
   * The bar is determinate when total > 0, with done clamped into 0..total (done 15 with total 10
   * shows 10/10). It is indeterminate while an item is current and absent when idle. The pause
   * action comes back to onStartCommand.
   */
  Notification notification(String text, int done, int total) {
    Intent open = new Intent(this, MainActivity.class);
    PendingIntent tap = PendingIntent.getActivity(this, 1200, open, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    Intent pause = new Intent(this, DownloadService.class).setAction("pause");
    PendingIntent stop = PendingIntent.getService(this, 1201, pause, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    Notification.Builder b = new Notification.Builder(this, "downloads")
        .setSmallIcon(R.drawable.ic_reader)
        .setContentTitle("Skazka Hub · загрузки")
        .setContentText(text)
        .setContentIntent(tap)
        .setOngoing(true)
        .setOnlyAlertOnce(true)
        .addAction(android.R.drawable.ic_media_pause, "Пауза", stop);
    if (total > 0) b.setProgress(total, Math.max(0, Math.min(done, total)), false);
    else if (!current.isEmpty()) b.setProgress(0, 0, true);
    return b.build();
  }

  @Override public int onStartCommand(Intent intent, int flags, int id) {
    if (intent != null && "pause".equals(intent.getAction())) {
      // Pause stops the service, invalidates the job and pauses every active row; START_NOT_STICKY
      // keeps the system from restarting it.
      stopped = true;
      generation += 1;
      if (task != null) task.cancel(true);
      for (JSONObject row : manualRows()) if (DownloadQueue.active(row.optString("state"))) update(row, "paused", "");
      stopSelf();
      return START_NOT_STICKY;
    }
    // A queue change while the current row is no longer "running" or "verifying" abandons that
    // job, so next() selects again.
    if (intent != null && "queue-changed".equals(intent.getAction()) && !current.isEmpty() && !Arrays.asList("running", "verifying").contains(currentQueue().optString("state"))) {
      generation += 1;
      if (task != null) task.cancel(true);
      if (web != null) web.stopLoading();
      current = "";
    }
    // Any start other than pause clears stopped, which re-enables next().
    stopped = false;
    if (intent != null && "network".equals(intent.getAction())) networkChanged();
    if (current.isEmpty()) next();
    return START_REDELIVER_INTENT;
  }

  void next() {
    if (stopped) return;
    // Selection is about to run now, so any pending wake-up is dropped.
    handler.removeCallbacks(retryWake);
    List<JSONObject> queue = manualRows();
    // Oldest created first; enqueue adds the batch index to the timestamp, which keeps a batch in
    // its given order.
    queue.sort((left, right) -> Long.compare(left.optLong("created"), right.optLong("created")));
    long now = System.currentTimeMillis();
    JSONObject selected = null;
    long nextRetry = Long.MAX_VALUE;
    for (JSONObject item : queue) {
      if (DownloadQueue.eligible(item, now)) {
        selected = item;
        break;
      }
      // The earliest future retryAt is collected; it only matters when no row was selected, and in
      // that case every row was scanned.
      if ("retry".equals(item.optString("state"))) {
        long retryAt = item.optLong("retryAt", 0);
        if (retryAt > now) nextRetry = Math.min(nextRetry, retryAt);
      }
    }
    // Nothing is eligible but a retry is pending: wait for it. A retryAt 5000 ms ahead posts
    // retryWake after 5000 ms.
    if (selected == null && nextRetry != Long.MAX_VALUE) {
      scheduleRetry(nextRetry);
      return;
    }
    if (selected == null) {
      // Finished only when something completed in this instance and every row is terminal; with no
      // rows at all, completedAny alone decides.
      boolean finished = completedAny;
      for (JSONObject item : queue) {
        if (!Arrays.asList("done", "cancelled", "skipped", "manual").contains(item.optString("state"))) {
          finished = false;
          break;
        }
      }
      if (finished && AppSettings.prefs(this).getBoolean("downloadSound", false)
          && checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
        NotificationManager manager = getSystemService(NotificationManager.class);
        manager.createNotificationChannel(new NotificationChannel(
            "downloads-complete",
            "Загрузки завершены",
            NotificationManager.IMPORTANCE_DEFAULT
        ));
        manager.notify(13, new Notification.Builder(this, "downloads-complete")
            .setSmallIcon(R.drawable.ic_reader)
            .setContentTitle("Skazka Hub")
            .setContentText("Загрузки завершены")
            .setAutoCancel(true)
            .build());
      }
      // The service stops whenever nothing is selectable, whether or not the sound played.
      stopSelf();
      return;
    }
    ContentDownloadSpec spec = ContentDownloadSpec.fromQueue(selected);
    // Items that can't be fetched now and have no executor are marked "error". next() is posted
    // rather than called, so skipping many rows doesn't nest calls.
    if (!spec.downloadableNow() && !ContentDownloadExecutors.available(spec.plan)) {
      update(selected, "error", spec.errorMessage());
      handler.post(this::next);
      return;
    }
    if (!DownloadNetwork.allowed(this)) {
      // Waiting rows switch to "network"; the service stays alive until a network callback calls
      // networkChanged again.
      for (JSONObject item : queue) if ("waiting".equals(item.optString("state"))) update(item, "network", "Ожидание Wi-Fi");
      networkChanged();
      return;
    }
    current = selected.optString("url");
    // The new job id is captured by all async work for this item, which drops its results once
    // generation moves on.
    long job = generation + 1;
    generation = job;
    if (sourceRoute(spec.plan.route)) {
      // Source content that is already stored is linked to the row and marked done without
      // fetching; completedAny stays unchanged.
      JSONObject local = ContentDownloadExecutors.findExisting(this, spec.plan);
      if (local != null) {
        rememberContent(selected, local);
        update(selected, "done", "");
        current = "";
        handler.post(this::next);
        return;
      }
      update(selected, "running", "");
      getSystemService(NotificationManager.class).notify(12, notification(selected.optString("title", "Получение контента"), 0, 0));
      runSource(selected, job, spec);
      return;
    }
    // networkChanged may have blocked loads earlier, so they are unblocked before any page load.
    ensureWeb().getSettings().setBlockNetworkLoads(false);
    // A chapter already in ChapterStore under the same canonical URL counts as done without
    // downloading.
    for (JSONObject item : store.list()) if (UrlPolicy.chapterUrl(item.optString("url")).equals(current)) {
      update(selected, "done", "");
      current = "";
      handler.post(this::next);
      return;
    }
    update(selected, "running", "");
    getSystemService(NotificationManager.class).notify(12, notification(selected.optString("title", "Получение главы"), selected.optInt("pagesDone"), selected.optInt("pagesTotal")));
    tryCache(selected, job);
  }

  /**
   * Links the row to the stored record's id and size; the size falls back to the row's current
   * bytesTotal when the record has none. A null record re-puts the row unchanged.
   */
  void rememberContent(JSONObject queue, JSONObject record) {
    synchronized (LocalState.LOCK) {
      try {
        String key = queueKey(queue);
        JSONObject update = db.get(key);
        if (record != null) update.put("contentId", record.optString("id")).put("bytesTotal", record.optLong("bytes", update.optLong("bytesTotal")));
        db.put(key, update);
      } catch (Exception ignored) {
      }
    }
  }

  static boolean sourceRoute(ContentDownloadPlan.Route route) {
    return route == ContentDownloadPlan.Route.TEXT_SOURCE || route == ContentDownloadPlan.Route.MIXED_SOURCE;
  }

  void runSource(JSONObject queue, long job, ContentDownloadSpec spec) {
    // The executor polls the lambda to cancel: true once the service is stopped, the job is
    // superseded, or task.cancel(true) has interrupted the thread.
    task = worker.submit(() -> {
      try {
        JSONObject local = ContentDownloadExecutors.execute(
            this,
            spec.plan,
            () -> stopped || job != generation || Thread.currentThread().isInterrupted(),
            (done, total) -> {
              int progressTotal, progressDone;
              synchronized (LocalState.LOCK) {
                try {
                  String key = queueKey(queue);
                  JSONObject update = db.get(key);
                  if (job == generation && "running".equals(update.optString("state"))) {
                    // bytesTotal never shrinks, and an unknown total shows as "?": done 300 with
                    // total -1 gives "300 / ?".
                    update.put("bytesDone", done).put("bytesTotal", Math.max(total, update.optLong("bytesTotal"))).put("progress", done + " / " + (total > 0 ? total : "?"));
                    db.put(key, update);
                  }
                } catch (Exception ignored) {}
                // Notification progress needs ints, so values outside int range become 0. A total
                // of 5000000000 gives progressTotal 0, and the bar turns indeterminate.
                progressTotal = total > 0 && total <= Integer.MAX_VALUE ? (int) total : 0;
                progressDone = done >= 0 && done <= Integer.MAX_VALUE ? (int) done : 0;
              }
              getSystemService(NotificationManager.class).notify(12, notification("Данные: " + done + (total > 0 ? " / " + total : ""), progressDone, progressTotal));
            });
        // Success is applied on the main thread, and only while this job is still current.
        handler.post(() -> {
          if (stopped || job != generation) return;
          rememberContent(queue, local);
          completedAny = true;
          update(queue, "done", "");
          current = "";
          handler.post(this::next);
        });
      } catch (Exception error) {
        handler.post(() -> {
          if (stopped || job != generation) return;
          failed(queue, error.getMessage() == null ? "Не удалось получить контент" : error.getMessage());
        });
      }
    });
  }

  void tryCache(JSONObject queue, long job) {
    // current is read now, because the worker runs later and current may change by then.
    String url = current;
    task = worker.submit(() -> {
      JSONObject restored = null;
      try {
        JSONObject probe = new JSONObject()
            .put("url", url)
            .put("title", queue.optString("title", "Глава"))
            .put("workTitle", ContentCacheClient.localWorkTitle(this, url));
        restored = new ContentCacheClient(this).tryRestore(store, probe, (done, total) -> {
          synchronized (LocalState.LOCK) {
            try {
              String key = queueKey(queue);
              JSONObject update = db.get(key);
              if (job == generation && "running".equals(update.optString("state"))) {
                update.put("progress", done + " / " + total).put("pagesDone", done).put("pagesTotal", total);
                db.put(key, update);
              }
            } catch (Exception ignored) {}
          }
          getSystemService(NotificationManager.class).notify(12, notification("Кэш: " + done + " / " + total, done, total));
        });
      } catch (Exception ignored) {}
      JSONObject local = restored;
      handler.post(() -> {
        if (stopped || job != generation) return;
        if (local != null) {
          completedAny = true;
          update(queue, "done", "");
          current = "";
          handler.post(this::next);
        } else {
          web.loadUrl(url);
          poll(queue, job, 0);
        }
      });
    });
  }

  void scheduleRetry(long retryAt) {
    // Waits at least 250 ms and shows whole seconds rounded up: a delay of 1200 ms shows 2, and
    // 250 ms shows 1.
    long delay = Math.max(250, retryAt - System.currentTimeMillis());
    long seconds = Math.max(1, (delay + 999) / 1000);
    getSystemService(NotificationManager.class).notify(12, notification("Повтор через " + seconds + " сек", 0, 0));
    handler.removeCallbacks(retryWake);
    handler.postDelayed(retryWake, delay);
  }

  /**
   * Wraps the asset script in a function that first declares the config constant and then returns
   * the script, so the script must be a single expression. It is read again on every poll.
   */
  String extractionScript() throws Exception {
    try (InputStream input = getAssets().open("extract.js")) {
      String script = new String(Streams.read(input), StandardCharsets.UTF_8);
      JSONObject config = SourceRuntime.current().chapterExtractionJson();
      return "(function(){const __SKAZKA_EXTRACT_CONFIG=" + config.toString() + ";return " + script + "})()";
    }
  }

  /**
   * Up to 60 attempts 700 ms apart, about 42 seconds, before the item counts as failed.
   */
  void poll(JSONObject queue, long job, int attempt) {
    if (stopped || job != generation) return;
    if (attempt >= 60) {
      failed(queue, "Не удалось получить страницы. Проверьте интернет или откройте главу на сайте.");
      return;
    }
    handler.postDelayed(() -> {
      if (stopped || job != generation) return;
      try {
        web.evaluateJavascript(extractionScript(), raw -> {
          if (stopped || job != generation) return;
          try {
            // evaluateJavascript hands back a JSON-encoded value; the script returns a JSON
            // string, so it is decoded once to a String and parsed again as an object. Any other
            // shape throws and costs one attempt.
            String json = (String) new JSONTokener(raw).nextValue();
            JSONObject chapter = new JSONObject(json);
            // Only a complete extraction for the same canonical chapter URL is accepted; anything
            // else keeps polling.
            if (chapter.optBoolean("complete") && UrlPolicy.chapterUrl(chapter.getString("url")).equals(current)) {
              db.catalog(chapter);
              store.metadata(chapter);
              // The user agent is read on the main thread, before the download moves to the
              // worker.
              String agent = web.getSettings().getUserAgentString();
              task = worker.submit(() -> {
                try {
                  store.download(chapter, agent, new ChapterStore.Progress() {
                    @Override public void update(int done, int total) {
                      synchronized (LocalState.LOCK) {
                        try {
                          String key = queueKey(queue);
                          JSONObject update = db.get(key);
                          if (job == generation && "running".equals(update.optString("state"))) {
                            update.put("progress", done + " / " + total).put("pagesDone", done).put("pagesTotal", total);
                            db.put(key, update);
                          }
                        } catch (Exception ignored) {}
                      }
                      getSystemService(NotificationManager.class).notify(12, notification("Страницы: " + done + " / " + total, done, total));
                    }

                    @Override public void verifying() {
                      if (job != generation) return;
                      DownloadService.this.update(queue, "verifying", "");
                      getSystemService(NotificationManager.class).notify(12, notification("Проверка главы", queue.optInt("pagesTotal"), queue.optInt("pagesTotal")));
                    }
                  });
                  handler.post(() -> {
                    if (stopped || job != generation) return;
                    completedAny = true;
                    update(queue, "done", "");
                    current = "";
                    handler.post(this::next);
                  });
                } catch (Exception error) {
                  handler.post(() -> {
                    if (stopped || job != generation) return;
                    failed(queue, error.getMessage());
                  });
                }
              });
            } else poll(queue, job, attempt + 1);
          } catch (Exception partial) {
            poll(queue, job, attempt + 1);
          }
        });
      } catch (Exception error) {
        // Reaching this means the extraction asset couldn't be read or evaluateJavascript threw;
        // it goes through the normal retry path.
        failed(queue, "Не удалось открыть загрузчик");
      }
    }, 700);
  }

  /**
   * Without permitted network, the failure becomes a network wait and uses no retry. Otherwise the
   * row gets up to three retries timed by DownloadQueue.retryAt. A stored retry of 2 becomes 3
   * with state "retry"; a later failure at 3 becomes "error".
   */
  void failed(JSONObject queue, String error) {
    if (!DownloadNetwork.allowed(this)) {
      networkChanged();
      return;
    }
    String key = queueKey(queue);
    JSONObject update = db.get(key);
    int retries = update.optInt("retry", 0);
    if (retries < 3 && !stopped) {
      retries += 1;
      long retryAt = DownloadQueue.retryAt(retries, System.currentTimeMillis());
      try {
        // Written directly because update() would strip retryAt for any state other than "retry".
        update.put("retry", retries).put("retryAt", retryAt).put("state", "retry").put("error", "Повтор после ошибки: " + (error == null ? "нет соединения" : error));
        db.put(key, update);
      } catch (Exception ignored) {
      }
      current = "";
      handler.post(this::next);
      return;
    }
    update(queue, "error", error == null ? "Не удалось скачать главу" : error);
    current = "";
    handler.post(this::next);
  }

  /**
   * Source routes count as downloaded when contentId resolves in ContentStore; others when
   * chapter.json exists in the chapter's folder. Any exception counts as not downloaded.
   */
  boolean downloaded(JSONObject queue) {
    try {
      ContentDownloadSpec spec = ContentDownloadSpec.fromQueue(queue);
      if (sourceRoute(spec.plan.route)) {
        String contentId = queue.optString("contentId");
        return !contentId.isEmpty() && new ContentStore(this).find(contentId) != null;
      }
      String url = DownloadQueue.canonical(queue.optString("url"));
      return new File(store.folder(ChapterStore.id(url)), "chapter.json").isFile();
    } catch (Exception ignored) {
      return false;
    }
  }

  /**
   * Rows without url are ignored, and cancelled rows never change. Paused rows accept only
   * "paused". "done" without stored data removes the row, and every state except "retry" drops
   * retryAt.
   */
  void update(JSONObject queue, String state, String error) {
    synchronized (LocalState.LOCK) {
      try {
        String key = queueKey(queue);
        JSONObject update = db.get(key);
        if (!update.has("url")) return;
        if ("cancelled".equals(update.optString("state")) || ("paused".equals(update.optString("state")) && !"paused".equals(state))) return;
        if (state.equals("done") && !downloaded(update)) db.remove(key);
        else {
          update.put("state", state).put("error", error);
          if (!state.equals("retry")) update.remove("retryAt");
          db.put(key, update);
        }
      } catch (Exception ignored) {
      }
    }
  }

  /**
   * The system's foreground time limit has run out: running rows are paused with a message and the
   * service stops.
   */
  @Override public void onTimeout(int startId, int foregroundServiceType) {
    stopped = true;
    for (JSONObject row : manualRows()) if ("running".equals(row.optString("state"))) update(row, "paused", "Android приостановил длительную загрузку");
    stopSelf();
  }

  @Override public void onDestroy() {
    // stopped and the new generation are set first, so callbacks already queued drop out.
    // removeCallbacksAndMessages then clears pending posts, including retryWake.
    stopped = true;
    if (networkCallback != null) getSystemService(ConnectivityManager.class).unregisterNetworkCallback(networkCallback);
    if (networkPreference != null) AppSettings.prefs(this).unregisterOnSharedPreferenceChangeListener(networkPreference);
    generation += 1;
    handler.removeCallbacksAndMessages(null);
    if (task != null) task.cancel(true);
    worker.shutdownNow();
    if (web != null) {
      web.stopLoading();
      web.destroy();
    }
    stopForeground(STOP_FOREGROUND_REMOVE);
    super.onDestroy();
  }

  /**
   * Writes queue rows for downloadable items and starts the service only if at least one row was
   * written; an exception in one item skips just that item.
   */
  static void enqueue(Context context, JSONArray items) {
    LocalState db = new LocalState(context);
    boolean changed = false;
    for (int index = 0; index < items.length(); index++) try {
      ContentDownloadSpec spec = ContentDownloadSpec.fromItem(items.getJSONObject(index));
      if (!spec.downloadableNow() && !ContentDownloadExecutors.available(spec.plan)) continue;
      String url = spec.canonicalUrl();
      if (url.isEmpty()) continue;
      // The created time is now + index, so items in one batch keep their order even within the
      // same millisecond.
      JSONObject queue = spec.queueRecord(System.currentTimeMillis() + index);
      String contentKey = LibraryUi.contentKey(queue);
      boolean active = false;
      List<String> duplicateKeys = new ArrayList<>();
      // Rows for the same content key that are active, or done and still saved, mean the item is
      // skipped. Paused or errored "autoqueue:" rows and done-but-unsaved rows are removed before
      // the new row is written.
      for (JSONObject existing : DownloadQueue.rows(context)) {
        if (!contentKey.equals(LibraryUi.contentKey(existing))) continue;
        String existingState = existing.optString("state");
        String existingKey = existing.optString("queueKey");
        if (DownloadQueue.active(existingState) || "done".equals(existingState) && DownloadQueue.saved(context, existing)) {
          active = true;
          break;
        }
        if (("paused".equals(existingState) || "error".equals(existingState)) && existingKey.startsWith("autoqueue:")) duplicateKeys.add(existingKey);
        if ("done".equals(existingState) && !DownloadQueue.saved(context, existing)) duplicateKeys.add(existingKey);
      }
      if (active) continue;
      for (String duplicateKey : duplicateKeys) db.remove(duplicateKey);
      JSONObject old = db.get("queue:" + url);
      String oldState = old.optString("state");
      // An existing row in a state other than paused, error, cancelled, skipped or manual is left
      // alone; rows in those states are replaced and reset to "waiting".
      if (old.has("url") && !Arrays.asList("paused", "error", "cancelled", "skipped", "manual").contains(oldState)) continue;
      queue.put("state", "waiting").put("error", "");
      db.put("queue:" + url, queue);
      changed = true;
    } catch (Exception ignored) {}
    if (changed) context.startForegroundService(new Intent(context, DownloadService.class));
  }
}
