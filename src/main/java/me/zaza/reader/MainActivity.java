/*
 * Hosts the app's only window. It is a vertical layout with a status line, a content frame and a
 * bottom tab bar, and the frame shows either the site WebView or an offline reader for a
 * downloaded chapter. openOffline picks an image or text reader by content kind, restores the
 * saved position once layout finishes, and records progress through ReadingHistory and LocalState.
 * Reader movement leads to debounced savePosition calls, which write per-chapter preferences and
 * schedule sync. Account progress is read and written by injecting asset scripts into the site
 * WebView and polling their results every 700 ms; the syncing flag blocks the tabs and Back
 * meanwhile.
 */
package me.zaza.reader;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.webkit.CookieManager;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class MainActivity extends Activity {
  final ExecutorService worker = Executors.newSingleThreadExecutor();
  ContentStore contentStore;
  /**
   * Image folder and metadata store for downloaded chapters, taken from the ContentStore built in
   * onCreate; it is used to locate page files and to save metadata fetched later.
   */
  ChapterStore store;
  LibraryUi library;
  CatalogUi catalog;
  BackupUi backupUi;
  LinearLayout root, bar;
  FrameLayout content;
  TextView status;
  /**
   * Main site WebView. It is replaced by createOnline when its render process dies, so code must
   * read this field each time rather than keep its own reference.
   */
  WebView online;
  /**
   * Reader currently shown, or null. For image chapters it wraps offline; for text and mixed
   * chapters offline stays null, so offline being non-null means an image chapter is open.
   */
  ReaderSurface readerSurface;
  NativeReader offline;
  /**
   * Chapter JSON shown in the reader, or null while the site or a library screen is shown. Async
   * callbacks compare it by reference to detect that another chapter was opened in the meantime.
   */
  JSONObject activeChapter;
  Future<?> download;
  /**
   * Last fallback for Back when neither a chapter nor the site is shown.
   */
  Runnable nativeBack;
  Runnable storageReturn;
  /**
   * Follow-on chapter requests from the image reader; cancelled whenever a reader opens or closes
   * and on pause, so a stale request cannot open a chapter later.
   */
  final ReaderContinuation continuation = new ReaderContinuation(this);
  /**
   * restoring is true from opening a chapter until its saved position is applied, and suppresses
   * saves so the initial position cannot overwrite stored progress. syncing blocks the tabs and
   * Back during an account exchange. remoteRestoring stops progress recording while jumping to a
   * page taken from the account. readerTouched separates user movement from programmatic movement.
   */
  boolean restoring, syncing, remoteRestoring, readerTouched;
  /**
   * Page last written as progress; -1 means nothing is recorded yet, so the next save after user
   * movement always records.
   */
  int observedPage = -1;
  /**
   * Bumped on every chapter open and every switch to the site; syncOpenedChapter compares its
   * captured value to drop results for a chapter that is no longer current.
   */
  long openGeneration;
  static final String LOCAL = "https://offline.invalid/";
  static final String HOME = "https://a.zazaza.me/";
  static final String EXTRA_OPEN_GROUPLE_ACCOUNT = "openGroupleAccount";
  final List<WebView> metadataViews = new ArrayList<>();
  /**
   * Posted 8 s after a progress change in savePosition; each new change removes and reposts it, so
   * the immediate sync runs only after the reader settles.
   */
  final Runnable autoSync = () -> {
    SyncEngine.kick(this);
    SyncJob.schedule(this, true);
  };
  final Handler handler = new Handler(Looper.getMainLooper());
  /**
   * positionSaveScheduled keeps at most one persistReaderPosition pending; readerPaused mirrors
   * the pause and resume state.
   */
  boolean positionSaveScheduled, readerPaused;
  final Runnable persistReaderPosition = () -> {
    positionSaveScheduled = false;
    savePosition();
  };

  @Override
  public void onCreate(Bundle bundle) {
    super.onCreate(bundle);
    // Settings restored from a backup are applied before any component reads them; a failure is
    // ignored so startup continues with the current settings.
    try {
      BackupData.applySettings(this);
    } catch (Exception ignored) {}
    BackupJob.schedule(this);
    RuntimePackManager.start(this);
    SourceRegistry.install(this);
    GroupleReporter.onAppStart(this);
    // The chained assignment keeps contentStore and store pointing at the same instance.
    store = (contentStore = new ContentStore(this)).images;
    library = new LibraryUi(this);
    catalog = new CatalogUi(this);
    root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setBackgroundColor(0xff151b29);
    // Pads the root by the system bar and keyboard insets, so the tab bar stays visible above the
    // on-screen keyboard.
    root.setOnApplyWindowInsetsListener((v, insets) -> {
      Insets safe = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.ime());
      v.setPadding(safe.left, safe.top, safe.right, safe.bottom);
      return insets;
    });
    status = new TextView(this);
    status.setTextColor(0xffb5ef86);
    status.setPadding(16, 8, 16, 8);
    status.setTextSize(12);
    root.addView(status);
    content = new FrameLayout(this);
    // Width match_parent, zero height and weight 1, so the content frame takes all the height left
    // between the status line and the tab bar.
    root.addView(content, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
    bar = new LinearLayout(this);
    root.addView(bar, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
    // Button order sets the tab order; selectTab later finds tabs by these exact labels.
    button("Библиотека", () -> library.home());
    button("Каталог", () -> catalog.home());
    button("Новое", () -> new ChapterUpdatesUi(this).show());
    button("Загрузки", () -> library.queue());
    button("Ещё", this::menu);
    setContentView(root);
    // Must run before anything reads online; menu, onBackPressed and showAccount all dereference
    // it.
    createOnline();
    library.home();
    UpdateClient.auto(this);
    // Only a fresh start opens them; a recreated activity keeps the screen it had.
    if (bundle == null && getIntent().getBooleanExtra("openUpdates", false)) new UpdateUi(this, () -> new SettingsUi(this).show()).show();
    if (bundle == null && getIntent().getBooleanExtra(EXTRA_OPEN_GROUPLE_ACCOUNT, false)) new GroupleAccountUi(this, () -> new SettingsUi(this).show()).show();
    ChapterUpdatesJob.schedule(this);
    // If the last update attempt is older than the scheduled job's six-hour interval, or none
    // exists (default 0), a check starts now instead of waiting for the scheduled job.
    if (System.currentTimeMillis() - ChapterUpdates.prefs(this).getLong("attempt", 0) > ChapterUpdates.INTERVAL)
      ChapterUpdates.kick(this, false);
    SyncJob.schedule(this, false);
    SyncEngine.kick(this);
    // Restarts the download service if any queued item is still waiting on the network; one such
    // item is enough, so the loop breaks.
    for (JSONObject item : new LocalState(this).all("queue:"))
      if ("network".equals(item.optString("state"))) {
        startForegroundService(new Intent(this, DownloadService.class));
        break;
      }
    // After process recreation, reopens the chapter whose id onSaveInstanceState stored, but only
    // if it is still among the downloaded items.
    if (bundle != null && bundle.containsKey("readerChapter"))
      for (JSONObject downloaded : contentStore.list())
        if (downloaded.optString("id").equals(bundle.getString("readerChapter"))) {
          openOffline(downloaded);
          break;
        }
    // The intro is shown until its button is pressed; dismissing it any other way leaves the flag
    // unset, so it appears again on the next launch.
    if (!getPreferences(MODE_PRIVATE).getBoolean("intro05", false)) new AlertDialog.Builder(this)
        .setTitle("Skazka Hub").setMessage(
            "Теперь чтение начинается с собственной библиотеки. Добавьте произведение через каталог или ссылку, затем откройте его список глав.\n\n"
                + "Загрузки продолжаются при сворачивании. Прогресс обменивается с аккаунтом автоматически; при конфликте обе позиции сохраняются. Вход в аккаунт остаётся через форму сайта.")
        .setPositiveButton("Понятно",
            (dialog, which) -> getPreferences(MODE_PRIVATE).edit().putBoolean("intro05", true).apply())
        .show();
  }

  /**
   * Builds the site WebView and stores its user agent string in the reader-settings preferences
   * for other components. The client below handles crashes, link policy, session capture and
   * status text.
   */
  void createOnline() {
    online = new WebView(this);
    configure(online, true);
    getSharedPreferences("reader-settings", MODE_PRIVATE).edit()
        .putString("userAgent", online.getSettings().getUserAgentString()).apply();
    online.setWebViewClient(new WebViewClient() {
      @Override
      public boolean onRenderProcessGone(WebView failed, RenderProcessGoneDetail detail) {
        GroupleReporter.webViewRenderer(MainActivity.this, detail.didCrash());
        boolean ownerReady = failed.getParent() != null;
        if (ownerReady) ((ViewGroup) failed.getParent()).removeView(failed);
        failed.destroy();
        if (failed == online) {
          createOnline();
          if (ownerReady) library.home();
        }
        return true;
      }

      @Override
      public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // Subframe loads proceed untouched; only top-level navigations go through navigate.
        if (!request.isForMainFrame()) return false;
        return navigate(request.getUrl().toString());
      }

      @Override
      public void onPageStarted(WebView view, String url, Bitmap icon) {
        if (activeChapter == null && online.getParent() != null) status.setText("Загрузка · " + Uri.parse(url).getHost());
        // Loading a logout or auth page of an allowed site clears the stored session, so sync
        // stops using the old account.
        if (UrlPolicy.navigation(url) && url.matches("(?s).*/(logout|auth)\\b.*"))
          new SessionStore(MainActivity.this).clear();
      }

      @Override
      public void onPageFinished(WebView view, String url) {
        // Cookies are flushed on every finished page so a fresh login survives a process kill;
        // capturePage then probes the page for the account and token.
        CookieManager.getInstance().flush();
        capturePage(url, 0);
        if (activeChapter == null && online.getParent() != null && !syncing)
          status.setText(Uri.parse(url).getHost() + " · чтение на сайте");
        // Remembers the last chapter-like page, whose path contains "/vol", as the target of the
        // site menu's first entry.
        if (UrlPolicy.site(url) && Uri.parse(url).getPath() != null && Uri.parse(url).getPath().contains("/vol"))
          getPreferences(MODE_PRIVATE).edit().putString("lastOnline", url).apply();
      }

      @Override
      public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        // Errors from subresources, or arriving while the site is not on screen, leave the status
        // untouched.
        if (!request.isForMainFrame() || online.getParent() == null) return;
        status.setText("Нет доступа к сайту. Скачанные главы — в «Загрузках»");
      }
    });
    online.setWebChromeClient(new WebChromeClient());
    CookieManager.getInstance().setAcceptCookie(true);
    CookieManager.getInstance().setAcceptThirdPartyCookies(online, false);
  }

  /**
   * With allowNetwork false, JavaScript, DOM storage and all network loads are off. File and
   * content access are always off and mixed content is always refused, whatever the flag.
   */
  void configure(WebView view, boolean allowNetwork) {
    view.setBackgroundColor(0xff151b29);
    WebSettings settings = view.getSettings();
    settings.setJavaScriptEnabled(allowNetwork);
    settings.setDomStorageEnabled(allowNetwork);
    settings.setAllowFileAccess(false);
    settings.setAllowContentAccess(false);
    settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    settings.setSupportZoom(true);
    settings.setBuiltInZoomControls(true);
    settings.setDisplayZoomControls(false);
    settings.setUseWideViewPort(true);
    settings.setLoadWithOverviewMode(true);
    settings.setBlockNetworkLoads(!allowNetwork);
  }

  /**
   * Returns true to cancel the WebView load. URLs accepted by UrlPolicy.navigation return false
   * and load in place; other https links ask for confirmation and open in a separate surface; all
   * other schemes are dropped without notice.
   */
  boolean navigate(String url) {
    if (UrlPolicy.navigation(url)) return false;
    if (url.startsWith("https://"))
      new AlertDialog.Builder(this).setTitle("Внешняя ссылка").setMessage(Uri.parse(url).getHost())
          .setPositiveButton("Открыть", (dialog, which) -> {
            try {
              SkazkaWebSurface.openHttps(this, Uri.parse(url));
            } catch (Exception e) {
              toast("Не удалось открыть встроенную вкладку");
            }
          }).setNegativeButton("Отмена", null).show();
    return true;
  }

  /**
   * Adds a tab with zero width and weight 1, so all tabs share the bar equally, and a height of 56
   * dp; at density 2.75 that is (int)154.0 = 154 px. Every click is refused while a sync is
   * running.
   */
  void button(String text, Runnable action) {
    Button button = new Button(this);
    button.setText(text);
    button.setTextSize(11);
    button.setAllCaps(false);
    button.setMinWidth(0);
    button.setTextColor(0xff9baec7);
    button.setBackgroundTintList(ColorStateList.valueOf(0xff151b29));
    button.setPadding(0, 0, 0, 0);
    button.setOnClickListener(view -> {
      if (syncing) toast("Дождитесь завершения синхронизации");
      else action.run();
    });
    bar.addView(button, new LinearLayout.LayoutParams(0,
        (int) (56 * getResources().getDisplayMetrics().density), 1));
  }

  /**
   * Highlights the tab whose label equals selected and resets the others; a label that matches no
   * tab leaves none highlighted.
   */
  void selectTab(String selected) {
    for (int i = 0; i < bar.getChildCount(); i++) {
      Button button = (Button) bar.getChildAt(i);
      boolean active = button.getText().toString().equals(selected);
      button.setSelected(active);
      button.setTextColor(active ? 0xffb5ef86 : 0xff9baec7);
    }
  }

  /**
   * The position is saved before activeChapter is cleared, because savePosition does nothing
   * without a chapter. The generation bump makes a pending syncOpenedChapter result ignore itself.
   * A null or disallowed url just shows whatever page the WebView already holds.
   */
  void showSite(String url) {
    savePosition();
    openGeneration++;
    remoteRestoring = false;
    activeChapter = null;
    closeReader();
    content.removeAllViews();
    if (online.getParent() != null) ((ViewGroup) online.getParent()).removeView(online);
    content.addView(online, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
    AppSettings.applyReader(this);
    if (url != null && UrlPolicy.navigation(url)) online.loadUrl(url);
  }

  /**
   * Extracts the chapter shown on the site and offers to download it. This is refused while a
   * chapter is already open offline, while another download runs, or when the page is not an
   * allowed site URL.
   */
  void saveChapter() {
    if (activeChapter != null) {
      toast("Эта глава уже скачана");
      return;
    }
    if (download != null && !download.isDone()) {
      toast("Дождитесь текущей загрузки");
      return;
    }
    String page = online.getUrl();
    if (!UrlPolicy.site(page)) {
      toast("Откройте главу на сайте");
      return;
    }
    try {
      String script;
      try (InputStream asset = getAssets().open("extract.js")) {
        script = new String(Streams.read(asset), StandardCharsets.UTF_8);
      }
      online.evaluateJavascript(script, value -> {
        try {
          // evaluateJavascript returns a JSON literal; the tokenizer unwraps it to a string, which
          // is then parsed as the extracted object. A non-string result throws a
          // ClassCastException, which lands in the catch below.
          JSONObject extracted = new JSONObject((String) new JSONTokener(value).nextValue());
          // Both the URL reported by the script and the WebView's current URL must equal the page
          // captured before injection, so navigating during extraction cannot queue the wrong
          // chapter.
          if (!page.equals(extracted.getString("url")) || !page.equals(online.getUrl())) {
            toast("Страница изменилась; повторите");
            return;
          }
          if (!extracted.optBoolean("complete")) {
            toast("Откройте главу в режиме ленты и дождитесь всех страниц");
            return;
          }
          new AlertDialog.Builder(this).setTitle("Скачать главу?")
              .setMessage(extracted.getInt("expected") + " изображений. Скачивание само по себе не отмечает главу прочитанной.")
              .setPositiveButton("Скачать", (dialog, which) -> download(extracted))
              .setNegativeButton("Отмена", null).show();
        } catch (Exception e) {
          toast("Не удалось распознать страницы этой главы");
        }
      });
    } catch (Exception e) {
      toast("Не удалось открыть загрузчик");
    }
  }

  void download(JSONObject extracted) {
    enqueue(new JSONArray().put(extracted));
  }

  /**
   * Asks for the notification permission (request code 5) without waiting for the answer; the
   * chapters are queued either way.
   */
  void enqueue(JSONArray chapters) {
    if (checkSelfPermission(
        android.Manifest.permission.POST_NOTIFICATIONS) != android.content.pm.PackageManager.PERMISSION_GRANTED)
      requestPermissions(new String[]{android.Manifest.permission.POST_NOTIFICATIONS}, 5);
    try {
      DownloadService.enqueue(this, chapters);
      toast("Главы добавлены в очередь");
    } catch (Exception e) {
      toast("Не удалось запустить очередь. Повторите из открытого приложения.");
    }
  }

  void showDownloads() {
    library.home();
  }

  void openOffline(JSONObject item) {
    openOffline(item, false);
  }

  /**
   * Dispatches by content kind: TEXT and MIXED go to the text reader, IMAGE to the image reader,
   * and anything else only shows a toast.
   */
  void openOffline(JSONObject item, boolean start) {
    ContentKind kind = ContentDescriptor.from(item).kind;
    if (kind == ContentKind.TEXT || kind == ContentKind.MIXED) {
      openTextOffline(item, start);
      return;
    }
    if (kind == ContentKind.IMAGE) {
      openImageOffline(item, start);
      return;
    }
    toast("Этот тип контента пока нельзя открыть офлайн");
  }

  /**
   * Opens a downloaded image chapter. Order matters: pending continuation and position are settled
   * for the old chapter before it closes, then the flags are reset so nothing is saved until
   * restore runs after layout.
   */
  void openImageOffline(JSONObject item, boolean start) {
    continuation.cancel();
    savePosition();
    closeReader();
    activeChapter = item;
    restoring = true;
    readerTouched = false;
    observedPage = -1;
    // Captured so syncOpenedChapter can tell whether this open is still the latest.
    long generation = ++openGeneration;
    String observedAccount = new SessionStore(this).account();
    LocalState imageState = new LocalState(this);
    // Updates the work's read time and, if missing, its title under LocalState.LOCK, so concurrent
    // writers do not lose each other's changes; failures are ignored and the chapter still opens.
    synchronized (LocalState.LOCK) {
      try {
        String work = SyncPolicy.work(item.optString("url"));
        JSONObject object = imageState.get("work:" + work);
        object.put("url", work).put("readAt", System.currentTimeMillis());
        if (object.optString("title").isEmpty())
          object.put("title", item.optString("workTitle", item.optString("title")));
        imageState.put("work:" + work, object);
      } catch (Exception ignored) {
      }
    }
    // A position saved before the account was linked is migrated instead of tracked
    boolean pendingMigration = false;
    // True when an account is known, the sync record for this URL has no account, and a local
    // scroll position already exists for the chapter; in that case the local page is published
    // after restore instead of being tracked.
    if (!observedAccount.isEmpty()
        && !imageState.sync(observedAccount, item.optString("url")).has("account")
        && getPreferences(MODE_PRIVATE).contains("position:" + item.optString("id")))
      pendingMigration = true;
    if (!pendingMigration) imageState.track(observedAccount, item);
    boolean migrateImagePosition = pendingMigration;
    // Chapters without sync metadata get it fetched in a hidden WebView; see
    // refreshChapterMetadata.
    if (item.optJSONObject("syncMeta") == null) refreshChapterMetadata(item);
    String imageChapterId = item.optString("id");
    offline = new NativeReader(this, item, store.folder(imageChapterId));
    readerSurface = new ImageReaderSurface(offline);
    // Zoom comes from the per-work value, falling back to the per-chapter value and then 1, and is
    // clamped to 1–4; a stored 5.0 becomes 4.0. With rememberWorkZoom off it is always 1.
    offline.zoom = Math.max(1f, Math.min(4f,
        AppSettings.prefs(this).getBoolean("rememberWorkZoom", true)
            ? getPreferences(MODE_PRIVATE).getFloat(
                "workZoom:" + SyncPolicy.work(item.optString("url")),
                getPreferences(MODE_PRIVATE).getFloat("zoom:" + imageChapterId, 1f))
            : 1f));
    // Captured so the restore callback acts only if this reader is still the one shown.
    NativeReader displayed = offline;
    Runnable restore = () -> {
      if (offline != displayed || readerSurface == null) return;
      // Opening from the start ignores the saved horizontal pan; otherwise the stored pan ratio is
      // clamped to 0–1.
      float ratio = start ? 0f : Math.max(0f, Math.min(1f,
          getPreferences(MODE_PRIVATE).getFloat("pan:" + imageChapterId, 0f)));
      float vertical = getPreferences(MODE_PRIVATE).getFloat("position:" + imageChapterId, 0f);
      // Precedence: start goes to page 0; a saved anchor restores page plus fraction; a paged
      // reader goes to the saved page; otherwise the saved vertical fraction is scaled, so 0.5
      // with content 4000 and view 1000 gives 1500.
      if (start) displayed.pageTo(0);
      else if (getPreferences(MODE_PRIVATE).contains("anchor:" + imageChapterId))
        displayed.restoreAnchor(
            getPreferences(MODE_PRIVATE).getInt("page:" + imageChapterId, 0),
            getPreferences(MODE_PRIVATE).getFloat("anchor:" + imageChapterId, 0f));
      else if (displayed.paged) displayed.pageTo(getPreferences(MODE_PRIVATE).getInt("page:" + imageChapterId, 0));
      else displayed.positionTo(vertical * Math.max(0,
          displayed.getContentHeight() - displayed.getHeight()));
      displayed.pan = ratio * displayed.maxPan();
      displayed.clamp();
      displayed.invalidate();
      // restoring is cleared before history is recorded, so movement after this point is saved
      // normally.
      restoring = false;
      ReadingHistory.record(this, item, (observedPage = offlinePage(item)), false, true);
      // Migration publishes the restored page as local progress; if that write fails, it stops
      // without starting a sync.
      if (migrateImagePosition)
        try {
          imageState.local(observedAccount, item, observedPage);
        } catch (RuntimeException e) {
          status.setText("Не удалось перенести прогресс");
          return;
        }
      // Opening from the start persists page 0 as local progress and schedules a sync, skipping
      // the comparison with the account's page.
      if (start)
        try {
          imageState.local(observedAccount, item, 0);
          savePosition();
          SyncJob.schedule(this, true);
        } catch (RuntimeException e) {
          status.setText("Не удалось сохранить начало следующей главы");
        }
      else syncOpenedChapter(item, generation, observedAccount, imageState);
    };
    // Callbacks: restore after layout, a debounced save on movement unless a restore is in
    // progress, and a follow-on chapter request when the end is reached, posted to the main
    // thread.
    readerSurface.callbacks(restore,
        () -> { if (!restoring) requestPositionSave(); },
        () -> handler.post(() -> continuation.request(displayed, true)));
    readerSurface.view().setOnTouchListener((view, event) -> {
      if (event.getAction() == MotionEvent.ACTION_DOWN) {
        // The first touch clears observedPage, so the first save after user movement records
        // progress even on the restored page. Returning false lets the reader still handle the
        // gesture.
        if (!readerTouched) observedPage = -1;
        readerTouched = true;
      }
      return false;
    });
    content.removeAllViews();
    content.addView(readerSurface.view(), new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
    status.setText("Офлайн · прогресс сохраняется автоматически");
    // Tapping the status line opens the page and chapter controls.
    status.setOnClickListener(view -> readerControls());
    getPreferences(MODE_PRIVATE).edit().putString("lastOffline", imageChapterId).apply();
    AppSettings.applyReader(this);
  }

  /**
   * Opens a downloaded text or mixed chapter. The reset sequence matches the image path, but no
   * sync record is tracked and the generation is not captured, because no account page is applied
   * here.
   */
  void openTextOffline(JSONObject item, boolean start) {
    continuation.cancel();
    savePosition();
    closeReader();
    activeChapter = item;
    restoring = true;
    readerTouched = false;
    observedPage = -1;
    openGeneration++;
    markWorkOpened(item);
    // A null surface means the chapter content was not stored; the state is rolled back and the
    // library is shown.
    ReaderSurface created = ReaderSurfaces.create(this, item, null);
    if (created == null) {
      activeChapter = null;
      restoring = false;
      toast("Контент этой главы не сохранён");
      library.home();
      return;
    }
    readerSurface = created;
    offline = null;
    ReaderSurface reader = created;
    String chapterId = item.optString("id");
    // Restore runs only for the current reader; restoring is cleared one frame later, so scroll
    // events caused by the restore itself are not saved.
    reader.callbacks(() -> {
      if (readerSurface != reader) return;
      reader.restore(loadReaderState(item), start);
      reader.view().post(() -> {
        if (readerSurface != reader) return;
        restoring = false;
        ReadingHistory.record(this, item, reader.progress(), true);
      });
    }, () -> { if (!restoring) requestPositionSave(); },
    () -> handler.post(() -> status.setText(reader.kind() == ContentKind.MIXED
        ? "Конец MIXED · откройте следующую главу из списка"
        : "Конец текста · откройте следующую главу из списка")));
    reader.view().setOnTouchListener((view, event) -> {
      if (event.getAction() == MotionEvent.ACTION_DOWN) readerTouched = true;
      return false;
    });
    content.removeAllViews();
    content.addView(reader.view(), new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
    status.setText(reader.kind() == ContentKind.MIXED
        ? "Офлайн · смешанный контент · прогресс сохраняется автоматически"
        : "Офлайн · текст · прогресс сохраняется автоматически");
    status.setOnClickListener(view -> readerControls());
    getPreferences(MODE_PRIVATE).edit().putString("lastOffline", chapterId).apply();
    AppSettings.applyReader(this);
  }

  /**
   * Removes and destroys the current reader. When a surface exists its destroy covers the image
   * reader; otherwise a lone offline reader is destroyed directly. offline is always null
   * afterwards.
   */
  void closeReader() {
    continuation.cancel();
    if (readerSurface != null) {
      View surface = readerSurface.view();
      if (surface.getParent() == content) content.removeView(surface);
      readerSurface.destroy();
      readerSurface = null;
    } else if (offline != null) offline.destroy();
    offline = null;
  }

  /**
   * Work key precedence: an explicit "work", then "workId", then the work derived from the chapter
   * URL, and the raw URL if derivation throws. A null item gives an empty string.
   */
  String workOf(JSONObject item) {
    if (item == null) return "";
    String explicit = item.optString("work").trim();
    if (!explicit.isEmpty()) return explicit;
    String identity = item.optString("workId").trim();
    if (!identity.isEmpty()) return identity;
    try { return SyncPolicy.work(item.optString("url")); }
    catch (Exception e) { return item.optString("url"); }
  }

  void markWorkOpened(JSONObject item) {
    String workUrl = workOf(item);
    if (workUrl.isEmpty()) return;
    LocalState state = new LocalState(this);
    synchronized (LocalState.LOCK) {
      try {
        JSONObject object = state.get("work:" + workUrl);
        object.put("url", workUrl).put("readAt", System.currentTimeMillis());
        if (object.optString("title").isEmpty()) {
          object.put("title", item.optString("workTitle", item.optString("title")));
        }
        state.put("work:" + workUrl, object);
      } catch (Exception ignored) { }
    }
  }

  /**
   * Uses the stored snapshot if present and parseable. Otherwise it builds a start state whose
   * total is the block count for mixed content, or the document length for text.
   */
  ReaderState loadReaderState(JSONObject item) {
    String id = item.optString("id");
    String stored = getPreferences(MODE_PRIVATE).getString("readerState:" + id, "");
    if (!stored.isEmpty()) try {
      return ReaderState.fromJson(new JSONObject(stored));
    } catch (Exception ignored) { }
    if (ContentDescriptor.from(item).kind == ContentKind.MIXED) {
      JSONArray blocks = item.optJSONArray("blocks");
      return new ReaderState(ContentProgress.mixed(id, 0L, blocks == null ? 0L : blocks.length(), false), null);
    }
    TextDocument document = TextDocument.from(item);
    return new ReaderState(ContentProgress.text(id, 0L, document.length(), false), null);
  }

  /**
   * Stores the reader snapshot as JSON under the chapter id; any failure is ignored, so the last
   * good snapshot stays.
   */
  void saveReaderState() {
    if (readerSurface == null || activeChapter == null) return;
    try {
      getPreferences(MODE_PRIVATE).edit()
          .putString("readerState:" + activeChapter.optString("id"), readerSurface.snapshot().toJson().toString())
          .apply();
    } catch (Exception ignored) {
    }
  }

  /**
   * Zero-length text/plain response in UTF-8.
   */
  WebResourceResponse empty() {
    return new WebResourceResponse("text/plain", "UTF-8", new ByteArrayInputStream(new byte[0]));
  }

  /**
   * Debounce: the first request schedules a save in 250 ms, and later requests are ignored until
   * it runs. savePosition itself cancels any pending run.
   */
  void requestPositionSave() {
    if (!positionSaveScheduled) {
      positionSaveScheduled = true;
      handler.postDelayed(persistReaderPosition, 250);
    }
  }

  /**
   * Persists the reader position. Text and mixed chapters store only the snapshot and history.
   * Image chapters may also record progress and schedule sync, then write page, anchor, zoom, pan
   * and vertical fraction to preferences.
   */
  void savePosition() {
    handler.removeCallbacks(persistReaderPosition);
    positionSaveScheduled = false;
    // Skipped during a restore, so the provisional start position cannot overwrite what was saved.
    if (activeChapter == null || readerSurface == null || restoring) return;
    ReaderState readerState = readerSurface.snapshot();
    saveReaderState();
    if (readerSurface.kind() == ContentKind.TEXT || readerSurface.kind() == ContentKind.MIXED) {
      ReadingHistory.record(this, activeChapter, readerState.progress, false);
      return;
    }
    if (offline == null) return;
    // Scrollable distance; the end of the chapter is reached within 2px of it
    float limit = offline.getContentHeight() * offline.getScale() - offline.getHeight();
    // Progress is recorded only after user movement, never during a jump to the account's page,
    // and only when the page differs from the last recorded one; for example, observedPage 3 and
    // current page 4.
    if (readerTouched && !remoteRestoring && observedPage != offlinePage(activeChapter)) {
      int observed = offlinePage(activeChapter);
      ReadingHistory.record(this, activeChapter, observed, limit > 0 && offline.positionY() >= limit - 2, false);
      try {
        // A failed write, for example a full disk, stops the save before preferences are touched
        // and leaves observedPage unchanged, so the next save retries.
        new LocalState(this).local(new SessionStore(this).account(), activeChapter, observed);
        observedPage = observed;
      } catch (RuntimeException e) {
        status.setText("Не удалось сохранить прогресс. Проверьте свободное место.");
        return;
      }
      // Repeated changes push the immediate sync back, so it runs 8 s after the last one; the
      // scheduled job is a backstop.
      handler.removeCallbacks(autoSync);
      handler.postDelayed(autoSync, 8_000L);
      SyncJob.schedule(this, true);
    }
    // Reaching within 2 px of the scroll limit marks the chapter finished each time the position
    // is saved there.
    if (readerTouched && !remoteRestoring && limit >= 0 && offline.positionY() >= limit - 2) ReadingHistory.record(this, activeChapter, offlinePage(activeChapter), true, false);
    String chapterId = activeChapter.optString("id");
    // The page index and in-page fraction restore the reader exactly. Zoom is stored per work and
    // per chapter. Pan is stored as a ratio of maxPan, or 0 when no pan is possible.
    getPreferences(MODE_PRIVATE).edit()
        .putInt("page:" + chapterId, offlinePage(activeChapter))
        .putFloat("anchor:" + chapterId, offline.pageFraction())
        .putFloat("workZoom:" + SyncPolicy.work(activeChapter.optString("url")), offline.zoom)
        .putFloat("zoom:" + chapterId, offline.zoom)
        .putFloat("pan:" + chapterId, offline.maxPan() > 0 ? offline.pan / offline.maxPan() : 0)
        .apply();
    // With limit at or below 0 the content fits the view, so there is no fraction to store and
    // dividing by limit is avoided. Example: positionY 1750 / 3500 stores 0.5.
    if (limit <= 0) return;
    getPreferences(MODE_PRIVATE).edit()
        .putFloat("position:" + activeChapter.optString("id"),
            Math.min(1f, Math.max(0f, offline.positionY() / limit)))
        .apply();
  }

  /**
   * With no chapter and no site on screen, the library's own menu is used. Otherwise labels and
   * actions are built as parallel lists, so each label must be added together with its action.
   */
  void menu() {
    if (activeChapter == null && online.getParent() == null) {
      library.more();
      return;
    }
    List<String> labels = new ArrayList<>();
    List<Runnable> actions = new ArrayList<>();
    if (activeChapter != null && readerSurface != null
        && (readerSurface.kind() == ContentKind.TEXT
            || readerSurface.kind() == ContentKind.MIXED)) {
      labels.add("Навигация по главе");
      actions.add(this::readerControls);
    } else if (activeChapter != null) {
      labels.add("Страницы и главы");
      actions.add(this::readerControls);
    }
    if (activeChapter != null) {
      labels.add("Настройки чтения");
      actions.add(() -> new SettingsUi(this).reading());
    }
    if (online.getParent() != null) {
      labels.add("Скачать открытую главу");
      actions.add(this::saveChapter);
    }
    labels.add("Настройки приложения");
    actions.add(() -> new SettingsUi(this).show());
    labels.add("Аккаунт и синхронизация");
    actions.add(this::showAccount);
    labels.add("Сайт и закладки");
    actions.add(this::siteMenu);
    if (activeChapter != null) {
      String deleteId = activeChapter.optString("id");
      labels.add("Удалить скачанную главу");
      actions.add(() -> new AlertDialog.Builder(this).setTitle("Удалить скачанную главу?")
          .setPositiveButton("Удалить", (dialog, which) -> deleteDownloaded(deleteId))
          .setNegativeButton("Отмена", null).show());
    }
    library.choices("Ещё", labels.toArray(new String[0]), actions.toArray(new Runnable[0]));
  }

  /**
   * Opens the account screen with a way back: the open chapter, or the site page that was shown,
   * or the home page.
   */
  void showAccount() {
    JSONObject opened = activeChapter;
    String returnUrl = online.getUrl();
    library.sync(opened != null ? () -> openOffline(opened)
        : () -> showSite(returnUrl == null ? HOME : returnUrl));
  }

  void deleteDownloaded(String chapterId) {
    library.deleteDownloadedWithUndo(chapterId);
  }

  /**
   * The three runnables follow the order of the labels: last chapter page, site bookmarks, then a
   * typed link.
   */
  void siteMenu() {
    library.choices("Сайт", new String[]{"Открыть сайт",
            "Закладки на сайте", "Открыть ссылку"}, () ->
        showSite(getPreferences(MODE_PRIVATE).getString("lastOnline", HOME)),
        () -> showSite("https://3.grouple.co/private/bookmarks"), () -> {
          EditText input = new EditText(this);
          input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
          input.setHint(HOME);
          new AlertDialog.Builder(this)
              .setTitle("Ссылка ZazaZa").setView(input)
              .setPositiveButton("Открыть", (dialog, which) -> {
                String url = input.getText().toString().trim();
                // Only URLs accepted by UrlPolicy.site are opened; anything else gets a toast.
                if (UrlPolicy.site(url)) showSite(url);
                else toast("Нужна HTTPS-ссылка a.zazaza.me");
              }).setNegativeButton("Отмена", null).show();
        });
  }

  /**
   * Compares local and account progress and lets the user pick one. The local page is read before
   * savePosition and readRemote, because readRemote replaces the reader with the site.
   */
  void syncChapter() {
    if (syncing) {
      toast("Синхронизация уже выполняется");
      return;
    }
    JSONObject opened = activeChapter;
    if (opened == null) {
      toast("Сначала откройте скачанную главу");
      return;
    }
    int local = offlinePage(opened);
    savePosition();
    syncing = true;
    readRemote(opened, remote -> {
      syncing = false;
      // Pages are shown 1-based; the stored values are 0-based.
      String text = "На телефоне: страница " + (local + 1) + ".\n" +
          (remote == null ? "На сайте закладка не найдена" :
              "На сайте: " + Uri.parse(remote).getPath() + ", страница "
                  + (remotePage(remote) + 1)) +
          "\n\nВыберите, какую позицию использовать. Запись на сайт обновит закладку в текущем аккаунте.";
      AlertDialog.Builder dialog = new AlertDialog.Builder(this)
          .setTitle("Сверка прогресса").setMessage(text)
          .setPositiveButton("С телефона на сайт", (choice, which) -> {
            // If the account bookmark is the same chapter path and the local URL has no "d" query
            // parameter, the URL from the bookmark is adopted before the local page is sent.
            if (remote != null && sameChapter(remote, opened.optString("url"))
                && Uri.parse(opened.optString("url")).getQueryParameter("d") == null)
              try {
                opened.put("url", UrlPolicy.chapterUrl(remote));
              } catch (Exception ignored) {
              }
            sendRemote(opened, local);
          }).setNegativeButton("Отмена", (choice, which) -> openOffline(opened));
      if (remote != null) dialog.setNeutralButton("С сайта на телефон", (choice, which) -> {
        // Prefers the open chapter, then any downloaded chapter with the same path. If none is
        // found, the account's page is shown on the site with an explanation.
        JSONObject downloaded = sameChapter(remote, opened.optString("url")) ? opened : null;
        if (downloaded == null) for (JSONObject item : store.list())
          if (sameChapter(remote, item.optString("url"))) {
            downloaded = item;
            break;
          }
        if (downloaded != null) {
          restoreRemote(downloaded, remotePage(remote));
        } else {
          showSite(remote);
          new AlertDialog.Builder(this).setTitle("На сайте выбрана другая глава")
              .setMessage("Эта глава пока не скачана. Открыта серверная закладка: "
                  + Uri.parse(remote).getPath() + ", страница " + (remotePage(remote) + 1)
                  + ". Для чтения без интернета скачайте её.")
              .setPositiveButton("Понятно", null).show();
        }
      });
      dialog.show();
    });
  }

  /**
   * Returns the page of the image reader currently open; the item argument is not used, so callers
   * pass the chapter they believe is shown.
   */
  int offlinePage(JSONObject item) {
    return offline.page();
  }

  // Page from a "#page=N" fragment; -1 for any other fragment, 0 for none
  int remotePage(String remote) {
    String fragment = Uri.parse(remote).getFragment();
    if (fragment == null || !fragment.matches("page=[0-9]+"))
      return fragment == null || fragment.isEmpty() ? 0 : -1;
    try {
      // "page=12" passes the pattern and substring(5) gives 12; a digit run too large for an int
      // passes the pattern but throws here, giving -1.
      return Integer.parseInt(fragment.substring(5));
    } catch (Exception e) {
      return -1;
    }
  }

  /**
   * Compares paths only, so query and fragment differences are ignored; the first URL must also be
   * an allowed site URL.
   */
  boolean sameChapter(String first, String second) {
    return Objects.equals(Uri.parse(first).getPath(), Uri.parse(second).getPath()) && UrlPolicy.site(first);
  }

  /**
   * Opens the chapter and then applies the account's page once the reader is ready;
   * remoteRestoring keeps the jump from being recorded as reading.
   */
  void restoreRemote(JSONObject item, int page) {
    remoteRestoring = true;
    openOffline(item);
    applyWhenReady(item, page, 0);
  }

  /**
   * Retries until the reader is laid out and restored. It gives up if another chapter is opened or
   * the image reader is gone, and always clears remoteRestoring when done.
   */
  void applyWhenReady(JSONObject item, int page, int tries) {
    if (activeChapter != item || offline == null) {
      remoteRestoring = false;
      return;
    }
    // Wait up to 30 × 100 ms for the reader to be laid out and restored
    if (restoring || offline.getWidth() == 0) {
      if (tries < 30) handler.postDelayed(() -> applyWhenReady(item, page, tries + 1), 100);
      else remoteRestoring = false;
      return;
    }
    applyRemotePage(item, page);
    remoteRestoring = false;
  }

  /**
   * Jumps to a 0-based page; an out-of-range page is ignored. readerTouched is cleared around the
   * jump so savePosition stores the position but records no reading progress, and restoring is set
   * so move callbacks do not schedule a save mid-jump.
   */
  void applyRemotePage(JSONObject item, int page) {
    JSONArray pages = item.optJSONArray("pages");
    if (page < 0 || page >= pages.length() || offline == null || activeChapter != item)
      return;
    if (restoring) {
      applyWhenReady(item, page, 0);
      return;
    }
    boolean touched = readerTouched;
    readerTouched = false;
    restoring = true;
    offline.pageTo(page);
    observedPage = page;
    restoring = false;
    savePosition();
    readerTouched = touched;
    status.setText("Страница " + (page + 1) + " / " +
        pages.length() + " · нажмите для перехода");
  }

  /**
   * Loads the chapter on the site and polls up to 24 × 700 ms, about 16.8 s, until the page is on
   * the expected path and exposes the bookmark element and user objects. Then it runs the bookmark
   * script in read-only mode.
   */
  void readRemote(JSONObject item, Consumer<String> callback) {
    showSite(item.optString("url"));
    status.setText("Получение позиции из аккаунта…");
    String expected = "location.origin!=='https://a.zazaza.me'||location.pathname!=="
        + JSONObject.quote(Uri.parse(item.optString("url")).getPath());
    String probe = "(function(){if(" + expected + ")return '';return "
        + "document.querySelector('app-bookmark-progress[external-id][vol][num]')&&"
        + "window.current_user_id&&window.rm_h?.xuser?.getAxiosInstance?'ready':''})()";
    pollScript(probe, 0, 24, value -> {
      if (!"ready".equals(value)) {
        readFailure(item, "Не удалось получить доступ к аккаунту. Проверьте интернет и вход на сайт.");
        return;
      }
      // A fresh token ties the polls to this run, so results left by an earlier operation are not
      // picked up.
      String token = UUID.randomUUID().toString();
      online.evaluateJavascript(saveScript(item, 0, token, false, true),
          ignored -> waitForRead(item, token, 0, callback));
    });
  }

  /**
   * Polls the read result up to 60 × 700 ms, about 42 s. "found" passes the resume URL, "empty"
   * passes null, and anything else or a timeout reports a failure.
   */
  void waitForRead(JSONObject item, String token, int tries, Consumer<String> callback) {
    if (isFinishing() || isDestroyed()) return;
    online.evaluateJavascript(saveScript(item, 0, token, true, true), value -> {
      try {
        JSONObject result = new JSONObject(jsString(value));
        String state = result.optString("state");
        if (state.equals("waiting") && tries < 60) {
          handler.postDelayed(() -> waitForRead(item, token, tries + 1, callback), 700);
        } else if (state.equals("found")) {
          String url = result.getString("resume");
          // A resume URL outside the allowed site is rejected instead of being opened.
          if (!UrlPolicy.site(url)) {
            readFailure(item, "Сайт вернул неподдерживаемый адрес закладки.");
            return;
          }
          callback.accept(url);
        } else if (state.equals("empty")) {
          callback.accept(null);
        } else {
          readFailure(item, state.equals("waiting")
              ? "Истекло время ожидания ответа сайта."
              : "Ошибка чтения: " + result.optString("code", "UNKNOWN") +
                  " (HTTP " + result.optInt("httpStatus") + ").");
        }
      } catch (Exception e) {
        readFailure(item, "Не удалось распознать ответ сервера.");
      }
    });
  }

  /**
   * Ends the sync and reopens the chapter before showing the error, so the reader is back on
   * screen.
   */
  void readFailure(JSONObject item, String message) {
    syncing = false;
    openOffline(item);
    new AlertDialog.Builder(this)
        .setTitle("Не удалось получить закладку")
        .setMessage(message + "\nЗакладки на сайте не изменены. Локальная позиция сохранена.")
        .setPositiveButton("Понятно", null).show();
  }

  String saveScript(JSONObject item, int page, String token, boolean verifyOnly) {
    return saveScript(item, page, token, verifyOnly, false);
  }

  /**
   * Builds a call from the asset source followed by "(arguments)", so the asset must evaluate to a
   * callable expression. If the asset or the arguments fail, a script returning a JSON error is
   * sent instead, and the poller reads state "error" with code ASSET_ERROR.
   */
  String saveScript(JSONObject item, int page, String token,
      boolean verifyOnly, boolean readOnly) {
    try {
      try (InputStream asset = getAssets().open("bookmark-save.js")) {
        JSONObject arguments = new JSONObject()
            .put("chapterUrl", item.optString("url"))
            .put("page", page)
            .put("count", item.optJSONArray("pages").length())
            .put("operation", token)
            .put("poll", verifyOnly)
            .put("readOnly", readOnly);
        return new String(Streams.read(asset), StandardCharsets.UTF_8) + "(" + arguments + ")";
      }
    } catch (Exception e) {
      return "JSON.stringify({state:'error',code:'ASSET_ERROR'})";
    }
  }

  /**
   * Writes a local page to the account. Besides the path and user checks used for reading, the
   * probe requires a page selector with as many options as the downloaded chapter has pages, so
   * the page index means the same page on both sides.
   */
  void sendRemote(JSONObject item, int page) {
    syncing = true;
    showSite(item.optString("url"));
    status.setText("Запись страницы " + (page + 1) + " в аккаунт…");
    String expected = "location.origin!=='https://a.zazaza.me'||location.pathname!=="
        + JSONObject.quote(Uri.parse(item.optString("url")).getPath());
    String probe = "(function(){if(" + expected + ")return '';let s="
        + "document.querySelector('select.page-selector');let b="
        + "document.querySelector('app-bookmark-progress[external-id][vol][num]');"
        + "return s&&b&&s.options.length==="
        + item.optJSONArray("pages").length()
        + "&&window.current_user_id&&window.rm_h?.xuser?.getAxiosInstance?'ready':''})()";
    pollScript(probe, 0, 24, value -> {
      if (!"ready".equals(value)) {
        syncError();
        return;
      }
      String token = UUID.randomUUID().toString();
      online.evaluateJavascript(saveScript(item, page, token, false),
          ignored -> waitForSave(item, page, token, 0));
    });
  }

  /**
   * Polls the save result up to 60 × 700 ms. Any final state ends the sync and reopens the
   * chapter; "verified" only updates the status, and other states explain why it is unconfirmed.
   */
  void waitForSave(JSONObject item, int page, String token, int tries) {
    if (isFinishing() || isDestroyed()) return;
    online.evaluateJavascript(saveScript(item, page, token, true), value -> {
      try {
        JSONObject result = new JSONObject(jsString(value));
        String state = result.optString("state");
        if (state.equals("waiting") && tries < 60) {
          handler.postDelayed(() -> waitForSave(item, page, token, tries + 1), 700);
          return;
        }
        syncing = false;
        openOffline(item);
        String message;
        if (state.equals("verified")) {
          status.setText("Подтверждено сайтом: страница " + (page + 1));
          return;
        }
        String prefix = "Ожидалась страница " + (page + 1) + ".\n";
        // Pages are shown 1-based, so a missing value (default -1) appears as 0.
        if (state.equals("mismatch"))
          prefix += "После сохранения: страница " +
              (result.optInt("savePage", -1) + 1) + ".\n" +
              "Повторно получено: страница " +
              (result.optInt("actualPage", -1) + 1) + ".\n" +
              result.optString("actualPath") + "\n";
        else if (state.equals("waiting"))
          prefix += "Сервер не ответил вовремя. Результат записи пока неизвестен.\n";
        else
          prefix += "Ошибка " + result.optString("code", "UNKNOWN") +
              " (HTTP " + result.optInt("httpStatus") + ").\n";
        message = prefix + "Локальная позиция сохранена. Пришлите снимок этого сообщения, если ошибка повторится.";
        new AlertDialog.Builder(this).setTitle("Позиция пока не подтверждена")
            .setMessage(message).setPositiveButton("Понятно", null).show();
      } catch (Exception e) {
        syncError();
      }
    });
  }

  void pollScript(String script, int tries, Consumer<String> callback) {
    pollScript(script, tries, 12, callback);
  }

  /**
   * An empty string means not ready yet; polls are 700 ms apart, and after limit tries the
   * callback gets "". The default limit of 12 is about 8.4 s.
   */
  void pollScript(String script, int tries, int limit, Consumer<String> callback) {
    if (isFinishing() || isDestroyed()) return;
    if (tries >= limit) callback.accept("");
    else
      online.evaluateJavascript(script, value -> {
        String text = jsString(value);
        if (!text.isEmpty()) callback.accept(text);
        else
          handler.postDelayed(() -> pollScript(script, tries + 1, limit, callback), 700);
      });
  }

  /**
   * evaluateJavascript reports a JSON literal; only a string result is returned, while null,
   * numbers, objects and parse errors all give "".
   */
  String jsString(String encoded) {
    try {
      Object value = new JSONTokener(encoded).nextValue();
      return value instanceof String ? (String) value : "";
    } catch (Exception e) {
      return "";
    }
  }

  void syncError() {
    syncing = false;
    status.setText("Синхронизация не завершена");
    toast("Проверьте интернет и вход в аккаунт, затем повторите синхронизацию");
  }

  void toast(String message) {
    Toast.makeText(this, message == null ? "Ошибка" : message, Toast.LENGTH_LONG).show();
  }

  /**
   * Back precedence: blocked during sync, then the open chapter's chapter list, then site history,
   * then the library, then nativeBack, then the default.
   */
  @Override
  public void onBackPressed() {
    if (syncing) {
      toast("Дождитесь завершения синхронизации");
    } else if (activeChapter != null) library.chapters(workOf(activeChapter));
    else if (online.getParent() != null && online.canGoBack()) online.goBack();
    else if (online.getParent() != null) library.home();
    else if (nativeBack != null) nativeBack.run();
    else super.onBackPressed();
  }

  /**
   * StorageUi.PICK returns from storage selection and BackupUi.EXPORT–FOLDER from backup
   * pickers. BackupUi is created if absent, because the result can arrive on a fresh instance.
   */
  @Override
  protected void onActivityResult(int request, int result, Intent data) {
    super.onActivityResult(request, result, data);
    if (request == StorageUi.PICK) StorageUi.result(this, result, data);
    else if (request >= BackupUi.EXPORT && request <= BackupUi.FOLDER) {
      if (backupUi == null) backupUi = new BackupUi(this, () -> new SettingsUi(this).show());
      backupUi.result(request, result, data);
    }
  }

  /**
   * The extra is removed once handled, so the same intent does not open the account screen again.
   */
  @Override
  protected void onNewIntent(Intent data) {
    super.onNewIntent(data);
    setIntent(data);
    if (data != null && data.getBooleanExtra(EXTRA_OPEN_GROUPLE_ACCOUNT, false)) {
      data.removeExtra(EXTRA_OPEN_GROUPLE_ACCOUNT);
      new GroupleAccountUi(this, () -> new SettingsUi(this).show()).show();
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    readerPaused = false;
    GroupleAuthClient.resumePending(this);
  }

  /**
   * Stops motion before saving so the stored position is final, then starts a sync at once instead
   * of the delayed autoSync, and flushes cookies.
   */
  @Override
  protected void onPause() {
    readerPaused = true;
    continuation.cancel();
    if (readerSurface != null) readerSurface.stopMotion();
    savePosition();
    handler.removeCallbacks(autoSync);
    SyncEngine.kick(this);
    SyncJob.schedule(this, true);
    CookieManager.getInstance().flush();
    super.onPause();
  }

  /**
   * With volume scrolling on, each volume key moves one viewport. observedPage is reset so the
   * move is recorded as progress, and returning true keeps the system volume unchanged.
   */
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    boolean enabled = AppSettings.prefs(this).getBoolean("volumeScroll", false);
    if ((keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
        && readerSurface != null && activeChapter != null && !restoring && enabled) {
      readerTouched = true;
      observedPage = -1;
      readerSurface.moveViewport(keyCode == KeyEvent.KEYCODE_VOLUME_DOWN ? 1 : -1);
      savePosition();
      return true;
    }
    return super.onKeyDown(keyCode, event);
  }

  @Override
  public boolean onKeyUp(int keyCode, KeyEvent event) {
    boolean enabled = AppSettings.prefs(this).getBoolean("volumeScroll", false);
    if ((keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
        && readerSurface != null && activeChapter != null && enabled) return true;
    return super.onKeyUp(keyCode, event);
  }

  /**
   * The list is copied because disposeMetadata removes from it while iterating.
   */
  @Override
  protected void onDestroy() {
    library.close();
    handler.removeCallbacksAndMessages(null);
    for (WebView metadataView : new ArrayList<>(metadataViews)) disposeMetadata(metadataView);
    worker.shutdownNow();
    closeReader();
    if (online != null) online.destroy();
    super.onDestroy();
  }

  /**
   * With no open chapter, a site work page (not the root) has its catalog captured before its
   * chapter list opens; otherwise the library's current work or the library home is shown.
   */
  void showChapterList() {
    if (activeChapter != null) library.chapters(workOf(activeChapter));
    else {
      String page = online.getUrl();
      if (online.getParent() != null && UrlPolicy.site(page)
          && !Uri.parse(page).getPath().equals("/")) captureCatalog(page,
          () -> library.chapters(SyncPolicy.work(page)));
      else if (!library.work.isEmpty()) library.chapters(library.work);
      else library.home();
    }
  }

  /**
   * next runs exactly once on every path: not a site page, script result handled, or asset
   * failure. Catalog data is stored only if the WebView is still on the same page.
   */
  void captureCatalog(String page, Runnable next) {
    if (!UrlPolicy.site(page)) {
      next.run();
      return;
    }
    try (InputStream asset = getAssets().open("catalog.js")) {
      online.evaluateJavascript(new String(Streams.read(asset), StandardCharsets.UTF_8), value -> {
        try {
          JSONObject data = new JSONObject(jsString(value));
          if (!data.has("error") && page.equals(online.getUrl())) new LocalState(this).catalog(data);
        } catch (Exception ignored) {
        }
        next.run();
      });
    } catch (Exception e) {
      next.run();
    }
  }

  /**
   * Catalog capture runs without waiting. The probe returns "" while the page is not ready, a
   * logout marker when there is no user id, or the account and token. Empty results are retried up
   * to 12 times, 700 ms apart, and only while the same page stays loaded.
   */
  void capturePage(String page, int tries) {
    if (isDestroyed() || !UrlPolicy.site(page) || !page.equals(online.getUrl())) return;
    captureCatalog(page, () -> {
    });
    String probe = "(function(){if(location.origin!=='https://a.zazaza.me'||"
        + "typeof current_user_id==='undefined')return '';if(!current_user_id)"
        + "return JSON.stringify({logout:true});if(!window.rm_h?.settings?."
        + "getSettingCookie)return '';let t=rm_h.settings.getSettingCookie('gwt');"
        + "return typeof t==='string'&&t?JSON.stringify({account:String("
        + "current_user_id),token:t}):''})()";
    online.evaluateJavascript(probe, value -> {
      if (!page.equals(online.getUrl())) return;
      try {
        String encoded = jsString(value);
        if (encoded.isEmpty()) {
          if (tries < 12) handler.postDelayed(() -> capturePage(page, tries + 1), 700);
          return;
        }
        JSONObject data = new JSONObject(encoded);
        SessionStore sessions = new SessionStore(this);
        if (data.optBoolean("logout")) {
          sessions.clear();
          return;
        }
        // With sync disabled the session is not stored, but a logout still clears it above.
        if (!AppSettings.background(this)) return;
        sessions.save(data.getString("account"), data.getString("token"));
        // Same rule as when opening a chapter: track it if the account already has a record or no
        // local position exists; otherwise publish the local page.
        if (activeChapter != null && !restoring) {
          LocalState state = new LocalState(this);
          if (state.sync(sessions.account(), activeChapter.optString("url")).has("account")
              || !getPreferences(MODE_PRIVATE).contains("position:" + activeChapter.optString("id")))
            state.track(sessions.account(), activeChapter);
          else state.local(sessions.account(), activeChapter, offlinePage(activeChapter));
        }
        SyncJob.schedule(this, true);
        SyncEngine.kick(this);
      } catch (Exception ignored) {
      }
    });
  }

  /**
   * Loads the chapter in a hidden WebView to obtain its sync metadata. Top-level navigation off
   * the allowed site is blocked. On success the metadata is stored on the item, in the content
   * store, in the catalog and in the matching sync record, then the view is disposed.
   */
  void refreshChapterMetadata(JSONObject item) {
    WebView metadataView = new WebView(this);
    metadataViews.add(metadataView);
    configure(metadataView, true);
    String target = item.optString("url");
    metadataView.setWebViewClient(new WebViewClient() {
      @Override
      public boolean onRenderProcessGone(WebView failed, RenderProcessGoneDetail detail) {
        disposeMetadata(failed);
        return true;
      }

      @Override
      public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        return request.isForMainFrame() && !UrlPolicy.site(request.getUrl().toString());
      }
    });
    metadataView.loadUrl(target);
    // Poll the hidden page until it exposes sync metadata for this chapter
    Runnable poll = new Runnable() {
      // count runs 0–35 (36 attempts, about 25 s at 700 ms) before the view is disposed.
      int count;
      @Override
      public void run() {
        if (!metadataViews.contains(metadataView)) return;
        if (isDestroyed()) {
          disposeMetadata(metadataView);
          return;
        }
        if (count++ > 35) {
          disposeMetadata(metadataView);
          return;
        }
        try (InputStream asset = getAssets().open("extract.js")) {
          metadataView.evaluateJavascript(new String(Streams.read(asset),
              StandardCharsets.UTF_8), value -> {
            try {
              JSONObject extracted = new JSONObject(jsString(value));
              JSONObject sync = extracted.optJSONObject("syncMeta");
              // Retries if there is no metadata, the external id is below 1, or the page reports a
              // different chapter than the one requested.
              if (sync == null || sync.optLong("externalId") < 1
                  || !UrlPolicy.chapterUrl(extracted.getString("url")).equals(UrlPolicy.chapterUrl(target))
                  ) {
                handler.postDelayed(this, 700);
                return;
              }
              item.put("syncMeta", sync);
              store.metadata(extracted);
              new LocalState(MainActivity.this).catalog(extracted);
              LocalState state = new LocalState(MainActivity.this);
              String account = new SessionStore(MainActivity.this).account();
              // The stored sync record is updated only if it refers to this same chapter id, under
              // the lock, so progress from another chapter is left alone.
              if (!account.isEmpty()) synchronized (LocalState.LOCK) {
                String key = state.syncKey(account, target);
                JSONObject stored = state.get(key);
                JSONObject storedChapter = stored.optJSONObject("chapter");
                if (storedChapter != null
                    && storedChapter.optString("id").equals(item.optString("id"))) {
                  storedChapter.put("syncMeta", sync);
                  stored.put("chapter", storedChapter);
                  state.put(key, stored);
                }
              }
              disposeMetadata(metadataView);
              SyncEngine.kick(MainActivity.this);
            } catch (Exception ignored) {
              handler.postDelayed(this, 700);
            }
          });
        } catch (Exception ignored) {
          disposeMetadata(metadataView);
        }
      }
    };
    handler.postDelayed(poll, 700);
  }

  /**
   * Text and mixed chapters get start and chapter-list actions. Image chapters get a page number
   * prompt, a next-chapter action and the chapter list.
   */
  void readerControls() {
    if (activeChapter == null || readerSurface == null) {
      toast("Откройте скачанную главу");
      return;
    }
    JSONObject open = activeChapter;
    final String work = workOf(open);
    if (readerSurface.kind() == ContentKind.TEXT
        || readerSurface.kind() == ContentKind.MIXED) {
      new AlertDialog.Builder(this)
          .setTitle(readerSurface.kind() == ContentKind.MIXED
              ? "Навигация по главе" : "Навигация по тексту")
          .setPositiveButton("В начало", (dialog, which) -> {
            readerSurface.restore(loadReaderState(open), true);
            readerTouched = true;
            // Saved after 100 ms so the reader has applied the restored position first.
            handler.postDelayed(this::savePosition, 100);
          })
          .setNegativeButton("Все главы", (dialog, which) -> {
            if (work.isEmpty()) library.home();
            else library.chapters(work);
          }).show();
      return;
    }
    JSONArray pages = open.optJSONArray("pages");
    if (pages == null) {
      toast("Страницы недоступны");
      return;
    }
    EditText input = new EditText(this);
    input.setInputType(InputType.TYPE_CLASS_NUMBER);
    input.setHint("Страница 1–" + pages.length());
    new AlertDialog.Builder(this).setTitle("Переход по главе").setView(input)
        .setPositiveButton("Перейти", (dialog, which) -> {
          try {
            // Input is 1-based; "5" becomes index 4. Out-of-range or non-numeric input falls to
            // the toast.
            int page = Integer.parseInt(input.getText().toString()) - 1;
            if (page < 0 || page >= pages.length()) throw new IllegalArgumentException();
            applyRemotePage(open, page);
            readerTouched = true;
            // Reset after the jump so the following save records the page as reading progress.
            observedPage = -1;
            savePosition();
          } catch (Exception e) {
            toast("Введите номер существующей страницы");
          }
        })
        .setNeutralButton("Следующая глава",
            (dialog, which) -> {
              if (offline != null) continuation.request(offline, false);
            })
        .setNegativeButton("Все главы", (dialog, which) -> library.chapters(work)).show();
  }

  /**
   * Idempotent: a view no longer in the list is left alone, so repeated disposal cannot destroy a
   * view twice.
   */
  void disposeMetadata(WebView metadataView) {
    if (!metadataViews.remove(metadataView)) return;
    metadataView.stopLoading();
    metadataView.destroy();
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    // The chapter id stored here is what onCreate uses to reopen the reader after recreation.
    savePosition();
    if (activeChapter != null) outState.putString("readerChapter", activeChapter.optString("id"));
    super.onSaveInstanceState(outState);
  }

  /**
   * Runs a sync on the sync engine's executor, then checks on the main thread whether the same
   * chapter is still open and untouched. It applies the account's page only if the record is not
   * dirty, points to the same chapter and names a different page.
   */
  void syncOpenedChapter(JSONObject item, long generation, String observedAccount, LocalState state) {
    SyncEngine.EXEC.execute(() -> {
      SyncEngine.run(this);
      handler.post(() -> {
        if (generation != openGeneration || activeChapter != item || readerTouched
            || remoteRestoring || isDestroyed()) return;
        JSONObject record = state.sync(observedAccount, item.optString("url"));
        String remote = record.optString("remote");
        if (!record.optBoolean("dirty") && !remote.isEmpty()
            && UrlPolicy.chapterUrl(remote).equals(UrlPolicy.chapterUrl(item.optString("url")))
            && remotePage(remote) != offlinePage(item)) applyRemotePage(item, remotePage(remote));
      });
    });
  }
}
