/*
 * Runs a background job that downloads newly detected chapters from the "autoqueue:" rows in
 * LocalState, one row at a time, oldest detectedAt first. next() picks a row and chooses a path.
 * Source routes run runSource on a single worker thread. Other routes try a cache restore first,
 * then load the page in a WebView and poll an extraction script. Worker results are posted back to
 * the main-thread handler, and each callback compares its run number with generation so results
 * from an abandoned item are dropped. controlTick, finish, onStopJob and onDestroy stop work when
 * the row is paused or cancelled, the feature is turned off, or the system ends the job.
 */
package me.zaza.reader;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.InputStream;
import java.io.InterruptedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONObject;
import org.json.JSONTokener;

public class ChapterAutoJob extends JobService {
	private static final int JOB_ID = 531;
	/**
	 * Caps how many rows one job run settles (done, error, skipped, manual) before finish(true)
	 * asks for a reschedule; a row sent to retry by fail does not count.
	 */
	private static final int MAX = 10;
	/**
	 * Worker threads post their results here, so next, state and fail run on the main thread.
	 */
	final Handler handler = new Handler(Looper.getMainLooper());
	JobParameters job;
	LocalState db;
	ExecutorService worker;
	Future<?> task;
	WebView web;
	JSONObject current;
	String currentKey = "";
	int completed;
	boolean stopped;
	/**
	 * Incremented for each started item, on cleanup and on a pause from controlTick; volatile
	 * because worker threads read it in their cancel checks and progress callbacks.
	 */
	volatile long generation;

	/**
	 * Cancels the job when the feature is off or paused. Otherwise it schedules only when some
	 * autoqueue row is in an active state and no job is already pending, so repeated calls do not
	 * replace a pending job.
	 */
	static void schedule(Context c) {
		JobScheduler scheduler = c.getSystemService(JobScheduler.class);
		SharedPreferences settings = AppSettings.prefs(c);
		boolean active = false;
		if (!settings.getBoolean("autoNewChapters", false) || ChapterUpdates.prefs(c).getBoolean("paused", false)) {
			scheduler.cancel(JOB_ID);
			return;
		}
		for (JSONObject item : new LocalState(c).all("autoqueue:"))
			if (DownloadQueue.active(item.optString("state"))) active = true;
		if (active && scheduler.getPendingJob(JOB_ID) == null)
			scheduler.schedule(new JobInfo.Builder(JOB_ID, new ComponentName(c, ChapterAutoJob.class))
				.setPersisted(true).setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
				.setRequiresStorageNotLow(true).setMinimumLatency(1000)
				.setBackoffCriteria(30000, JobInfo.BACKOFF_POLICY_EXPONENTIAL).build());
	}

	@Override public boolean onStartJob(JobParameters params) {
		job = params;
		stopped = false;
		completed = 0;
		current = null;
		currentKey = "";
		task = null;
		db = new LocalState(this);
		worker = Executors.newSingleThreadExecutor();
		// Rows left "running" or "verifying" by an earlier run that ended abruptly go back to
		// "waiting" so they become eligible again; queueKey is removed because it is only the
		// storage key, not part of the stored row.
		for (JSONObject item : DownloadQueue.rows(this)) {
			if (item.optString("queueKey").startsWith("autoqueue:") &&
				Arrays.asList("running", "verifying").contains(item.optString("state")))
				try {
					String key = item.getString("queueKey");
					item.remove("queueKey");
					item.put("state", "waiting").put("error", "");
					item.remove("retryAt");
					db.put(key, item);
				} catch (Exception ignored) {}
		}
		next();
		handler.post(controlTick);
		// Returning true keeps the job alive until finish calls jobFinished.
		return true;
	}

	boolean enabled() {
		return AppSettings.prefs(this).getBoolean("autoNewChapters", false) &&
			!ChapterUpdates.prefs(this).getBoolean("paused", false);
	}
	/**
	 * Re-reads the row under the lock so changes made elsewhere win: a paused or cancelled row, or
	 * one with no url, is never overwritten. "done" on a row that DownloadQueue.saved rejects
	 * deletes the row instead.
	 */
	void state(String state, String error) {
		synchronized (LocalState.LOCK) {
			if (current == null || currentKey.isEmpty()) return;
			try {
				JSONObject item = db.get(currentKey);
				if (!item.has("url") || Arrays.asList("paused", "cancelled").contains(item.optString("state"))) return;
				if (state.equals("done") && !DownloadQueue.saved(this, item)) {
					db.remove(currentKey);
					return;
				}
				item.put("state", state).put("error", error);
				if (!state.equals("retry")) item.remove("retryAt");
				db.put(currentKey, item);
			} catch (Exception ignored) {}
		}
	}
	void next() {
		if (stopped) return;
		if (!enabled()) { finish(false); return; }
		if (completed >= MAX) { finish(true); return; }
		current = null;
		currentKey = "";
		List<JSONObject> items = new ArrayList<>();
		for (JSONObject item : DownloadQueue.rows(this))
			if (item.optString("queueKey").startsWith("autoqueue:")) items.add(item);
		// Oldest detection first; the first eligible row wins, and only future retryAt values of
		// "retry" rows feed the wake-up time.
		items.sort(Comparator.comparingLong(item -> item.optLong("detectedAt")));
		long now = System.currentTimeMillis();
		long retryAt = Long.MAX_VALUE;
		for (JSONObject item : items) {
			if (DownloadQueue.eligible(item, now)) { current = item; break; }
			if ("retry".equals(item.optString("state"))) {
				long value = item.optLong("retryAt", 0);
				if (value > now) retryAt = Math.min(retryAt, value);
			}
		}
		if (current == null) {
			if (retryAt != Long.MAX_VALUE) {
				// Example: the earliest retryAt is 5000 ms away, so next runs again in 5000 ms; if
				// that time passed while scanning, the delay is clamped to 250 ms. With no pending
				// retry the job ends without rescheduling.
				long delay = Math.max(250, retryAt - System.currentTimeMillis());
				handler.postDelayed(this::next, delay);
			} else
				finish(false);
			return;
		}
		try {
			currentKey = current.optString("queueKey");
			// Falls back to a key computed from the row when it carries no queueKey.
			if (currentKey.isEmpty()) currentKey = DownloadQueue.autoKey(current);
			current.remove("queueKey");
			ContentDownloadSpec spec = ContentDownloadSpec.fromQueue(current);
			// A plan that cannot run now and has no executor becomes an error and counts as
			// settled, so the loop moves on.
			if (!spec.downloadableNow() && !ContentDownloadExecutors.available(spec.plan)) {
				state("error", spec.errorMessage());
				completed++;
				current = null; currentKey = "";
				next(); return;
			}
			// finish(true) ends the job and requests a reschedule, so the wait is handed to the
			// scheduler instead of a timer.
			if (!DownloadNetwork.allowed(this)) { state("network", "Ожидание Wi-Fi"); finish(true); return; }
			String url = spec.canonicalUrl();
			String legacyKey = DownloadQueue.workKey(current);
			// The following checks settle the row without downloading, in this order: stored
			// source content already exists, the chapter is already saved, no chapters of the work
			// remain on the phone, or the URL is active in the regular queue.
			JSONObject existingSource = sourceRoute(spec.plan.route)
				? ContentDownloadExecutors.findExisting(this, spec.plan) : null;
			if (existingSource != null) {
				rememberContent(existingSource);
				state("done", "");
				completed++;
				current = null; currentKey = "";
				next(); return;
			}
			if (DownloadQueue.saved(this, current)) {
				state("done", "");
				completed++;
				current = null; currentKey = "";
				next(); return;
			}
			if (!ChapterUpdates.hasDownloads(this, legacyKey)) {
				state("skipped", "На телефоне больше нет глав этого произведения");
				completed++;
				current = null; currentKey = "";
				next(); return;
			}
			if (DownloadQueue.active(db.get("queue:" + url).optString("state"))) {
				// Эта глава уже стоит в обычной очереди.
				state("manual", "Добавлено в обычную очередь");
				completed++;
				current = null; currentKey = "";
				next(); return;
			}
			state("running", "");
			// A new run number makes every callback from an earlier item ignore itself.
			long run = generation + 1;
			generation = run;
			if (sourceRoute(spec.plan.route)) runSource(run, spec);
			else cacheOrWeb(url, run);
		} catch (Exception e) { fail("Не удалось подготовить загрузку"); }
	}
	void rememberContent(JSONObject content) {
		synchronized (LocalState.LOCK) {
			try {
				if (currentKey.isEmpty()) return;
				JSONObject item = db.get(currentKey);
				if (content != null) item.put("contentId", content.optString("id"))
					.put("bytesTotal", content.optLong("bytes", item.optLong("bytesTotal")));
				db.put(currentKey, item);
			} catch (Exception ignored) {}
		}
	}
	static boolean sourceRoute(ContentDownloadPlan.Route route) {
		return route == ContentDownloadPlan.Route.TEXT_SOURCE || route == ContentDownloadPlan.Route.MIXED_SOURCE;
	}

	void runSource(long run, ContentDownloadSpec spec) {
		task = worker.submit(() -> {
			try {
				JSONObject stored = ContentDownloadExecutors.execute(this, spec.plan,
						() -> stopped || run != generation || !enabled() || Thread.currentThread().isInterrupted(),
						(done, total) -> {
							synchronized (LocalState.LOCK) {
								try {
									JSONObject item = db.get(currentKey);
									// Progress stops being written once the row leaves "running",
									// for example after a pause.
									if (run != generation || !"running".equals(item.optString("state"))) return;
									// bytesTotal never shrinks: a reported total of 0 keeps the
									// stored value, and progress reads "500 / ?" while the total
									// is unknown.
									item.put("bytesDone", done).put("bytesTotal", Math.max(total, item.optLong("bytesTotal")))
										.put("progress", done + " / " + (total > 0 ? total : "?"));
									db.put(currentKey, item);
								} catch (Exception ignored) {}
							}
						});
				handler.post(() -> {
					if (stopped || run != generation) return;
					// A pause or cancel that arrives during the download ends the job instead of
					// marking the row done.
					if (current != null && Arrays.asList("paused", "cancelled")
							.contains(db.get(currentKey).optString("state"))) { finish(true); return; }
					rememberContent(stored);
					state("done", "");
					completed++;
					current = null; currentKey = "";
					next();
				});
			} catch (Exception e) {
				handler.post(() -> {
					if (stopped || run != generation) return;
					fail(e.getMessage() == null ? "Не удалось получить контент" : e.getMessage());
				});
			}
		});
	}

	void cacheOrWeb(String url, long run) {
		// Captured now because the current field can be cleared before the worker runs.
		JSONObject item = current;
		task = worker.submit(() -> {
			JSONObject cached;
			try {
				JSONObject request = new JSONObject().put("url", url)
					.put("title", item.optString("title", "Глава"))
					.put("workTitle", ContentCacheClient.localWorkTitle(this, url));
				cached = new ContentCacheClient(this).tryRestore(new ChapterStore(this),
					request, (done, total) -> {
						synchronized (LocalState.LOCK) {
							try {
								JSONObject row = db.get(currentKey);
								if (run != generation || !"running".equals(row.optString("state"))) return;
								row.put("progress", done + " / " + total)
									.put("pagesDone", done).put("pagesTotal", total);
								db.put(currentKey, row);
							} catch (Exception ignored) {}
						}
					});
			} catch (Exception e) { cached = null; }
			final JSONObject saved = cached;
			handler.post(() -> {
				if (stopped || run != generation) return;
				if (saved != null) {
					state("done", "");
					completed++;
					current = null; currentKey = "";
					next();
					return;
				}
				// Created once and reused for later items; cleanup destroys it.
				if (web == null) {
					web = createWebView();
					web.getSettings().setJavaScriptEnabled(true);
					web.getSettings().setDomStorageEnabled(true);
					web.getSettings().setAllowFileAccess(false);
					web.getSettings().setAllowContentAccess(false);
					web.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
					CookieManager.getInstance().setAcceptThirdPartyCookies(web, false);
					web.setWebViewClient(new WebViewClient() {
						@Override public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
							// After a renderer crash the view cannot be reused, so it is dropped;
							// the next item builds a new one, and fail records a retry.
							view.destroy();
							web = null;
							// Pending polls of this run drop out instead of using the dropped view.
							generation++;
							fail("Веб-модуль остановлен");
							return true;
						}
						@Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) {
							// Blocks main-frame navigation to URLs that UrlPolicy.site rejects;
							// subframe loads are never blocked here.
							return r.isForMainFrame() && !UrlPolicy.site(r.getUrl().toString());
						}
					});
				}
				web.loadUrl(url);
				poll(run, 0);
			});
		});
	}

	WebView createWebView() {
		return new WebView(this);
	}

	String extractionScript() throws Exception {
		try (InputStream in = getAssets().open("extract.js")) {
			String script = new String(Streams.read(in), StandardCharsets.UTF_8);
			// Wraps the asset script in a function that defines the extraction config constant
			// first; the script text must be a single expression, because it follows "return".
			return "(function(){const __SKAZKA_EXTRACT_CONFIG=" +
				SourceRuntime.current().chapterExtractionJson().toString() + ";return " + script + "})()";
		}
	}
	/**
	 * Gives up after 60 attempts spaced 700 ms apart, about 42 seconds per page, and re-checks
	 * pause, the enabled flag and the network before each attempt.
	 */
	void poll(long run, int attempt) {
		if (stopped || run != generation) return;
		if (current != null && Arrays.asList("paused", "cancelled").contains(db.get(currentKey).optString("state"))) {
			finish(true); return;
		}
		if (!enabled()) { state("waiting", ""); finish(false); return; }
		if (!DownloadNetwork.allowed(this)) { state("network", "Ожидание Wi-Fi"); finish(true); return; }
		if (attempt >= 60) { fail("Не удалось получить главу. Проверьте вход на сайт."); return; }
		handler.postDelayed(() -> {
			if (stopped || run != generation) return;
			if (current != null && Arrays.asList("paused", "cancelled").contains(db.get(currentKey).optString("state"))) {
				finish(true); return;
			}
			try {
				web.evaluateJavascript(extractionScript(), value -> {
					if (stopped || run != generation) return;
					if (current != null && Arrays.asList("paused", "cancelled").contains(db.get(currentKey).optString("state"))) {
						finish(true); return;
					}
					try {
						// evaluateJavascript delivers the result JSON-encoded, so the tokenizer
						// first yields the string, which is then parsed as an object; a non-string
						// result throws and leads to another poll.
						JSONObject chapter = new JSONObject((String)new JSONTokener(value).nextValue());
						// Accepts only a complete extraction from the same chapter URL, as
						// normalized by UrlPolicy.chapterUrl, so a page still loading or
						// redirected elsewhere is retried.
						if (!chapter.optBoolean("complete") || !UrlPolicy.chapterUrl(chapter.optString("url"))
								.equals(UrlPolicy.chapterUrl(current.optString("url")))) {
							poll(run, attempt + 1);
							return;
						}
						// Both values are read on the main thread: the WebView is used only there,
						// and currentKey may change before the worker runs.
						String userAgent = web.getSettings().getUserAgentString();
						String key = currentKey;
						task = worker.submit(() -> {
							try {
								if (!enabled()) throw new InterruptedIOException();
								new ChapterStore(this).download(chapter, userAgent, new ChapterStore.Progress() {
									@Override public void update(int done, int total) {
										synchronized (LocalState.LOCK) {
											try {
												JSONObject item = db.get(key);
												if (run != generation || !"running".equals(item.optString("state"))) return;
												item.put("progress", done + " / " + total)
													.put("pagesDone", done).put("pagesTotal", total);
												db.put(key, item);
											} catch (Exception ignored) {}
										}
									}
									@Override public void verifying() {
										// A stale run does not move the row to "verifying".
										if (run == generation) ChapterAutoJob.this.state("verifying", "");
									}
								});
								handler.post(() -> {
									if (stopped || run != generation) return;
									if (current != null && Arrays.asList("paused", "cancelled")
											.contains(db.get(currentKey).optString("state"))) { finish(true); return; }
									state("done", "");
									completed++;
									current = null; currentKey = "";
									next();
								});
							} catch (Exception e) {
								handler.post(() -> {
									if (!stopped && run == generation)
										fail(e.getMessage() == null ? "Загрузка прервана" : e.getMessage());
								});
							}
						});
					} catch (Exception e) { poll(run, attempt + 1); }
				});
			} catch (Exception e) { fail("Не удалось открыть загрузчик"); }
		}, 700);
	}
	/**
	 * Example: a row with retries 2 is raised to 3, set to "retry" and given a retryAt. The next
	 * failure sees 3, so it becomes "error" and counts toward MAX. A retry does not count toward
	 * MAX.
	 */
	void fail(String error) {
		if (stopped) return;
		if (!enabled()) { state("waiting", ""); finish(false); return; }
		if (!DownloadNetwork.allowed(this)) {
			state("network", "Ожидание разрешённой сети"); finish(true); return;
		}
		try {
			JSONObject item = db.get(currentKey);
			int legacy = item.optInt("retry");
			// Reads both the "retry" and "retries" fields and takes the larger, then writes both.
			int value = Math.max(legacy, item.optInt("retries"));
			if (value < 3) {
				value++;
				synchronized (LocalState.LOCK) {
					// Read again under the lock, so a row paused or cancelled since keeps that state.
					item = db.get(currentKey);
					if (!Arrays.asList("paused", "cancelled").contains(item.optString("state")))
						db.put(currentKey, item.put("retry", value).put("retries", value)
							.put("retryAt", DownloadQueue.retryAt(value, System.currentTimeMillis()))
							.put("state", "retry").put("error", error));
				}
				current = null; currentKey = "";
			} else {
				state("error", error);
				completed++;
				current = null; currentKey = "";
			}
			next();
		} catch (Exception e) { finish(false); }
	}
	/**
	 * Runs only once per job thanks to the stopped flag; a reschedule is requested only while the
	 * feature is still enabled.
	 */
	void finish(boolean reschedule) {
		if (stopped) return;
		stopped = true;
		cleanup();
		jobFinished(job, reschedule && enabled());
	}
	/**
	 * Removing every handler message also stops controlTick and any delayed next. The executor is
	 * shut down, so only onStartJob, which builds a new executor, can start work again.
	 */
	void cleanup() {
		generation++;
		handler.removeCallbacksAndMessages(null);
		if (task != null) task.cancel(true);
		if (worker != null) worker.shutdownNow();
		if (web != null) { web.stopLoading(); web.destroy(); web = null; }
	}

	/**
	 * Every 500 ms checks whether the user paused or cancelled the current row. If so, it abandons
	 * that item by bumping generation and moves to the next row, keeping the WebView for reuse.
	 */
	final Runnable controlTick = new Runnable() {
		@Override public void run() {
			if (stopped) return;
			if (current != null && Arrays.asList("paused", "cancelled")
					.contains(db.get(currentKey).optString("state"))) {
				generation++;
				if (task != null) task.cancel(true);
				if (web != null) web.stopLoading();
				current = null;
				currentKey = "";
				next();
			}
			if (!stopped) handler.postDelayed(this, 500);
		}
	};

	@Override public boolean onStopJob(JobParameters params) {
		// An interrupted download goes back to "waiting" so a later run picks it up again; the
		// return value asks for a reschedule only while enabled.
		if (!stopped && current != null && Arrays.asList("running", "verifying").contains(db.get(currentKey).optString("state")))
			state("waiting", "");
		stopped = true;
		cleanup();
		return enabled();
	}
	@Override public void onDestroy() {
		stopped = true;
		cleanup();
		super.onDestroy();
	}
}
