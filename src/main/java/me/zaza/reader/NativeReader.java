/*
 * Shows a downloaded chapter's page images either as one continuous vertical strip or one page at
 * a time, decoding them lazily in 512-row tiles. All layout is recomputed on demand from each
 * page's width and height in the chapter JSON, scaled by ImageReaderLayout.baseScale times zoom.
 * The shared state is offset (vertical scroll in view pixels from the first slot's top) and pan
 * (horizontal scroll). Gestures, fling, scrollbar drag and zoom all change these and then pass
 * them through clamp. onDraw draws cached tiles and queues missing ones on a single background
 * thread, whose results are posted back to the UI thread. Callers set the onReady,
 * onPositionChanged and onNextChapter callbacks and must call destroy to stop decoding.
 */
package me.zaza.reader;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.LruCache;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.OverScroller;

import java.io.File;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeReader extends View {
    final JSONObject chapter;
    final File folder;
    final ChapterStorage.Pages pageFiles;
    final JSONArray pages;
    final OverScroller scroller;
    final ScaleGestureDetector pinch;
    final GestureDetector gestures;
    /**
     * One thread, so decodes run one at a time in submission order; destroy relies on this to run
     * pageFiles.close after every queued decode.
     */
    final ExecutorService decoder = Executors.newSingleThreadExecutor();
    /**
     * Keys are "page:sourceRow:sampleSize"; the 20 MiB budget is measured in bitmap allocation
     * bytes through sizeOf.
     */
    final LruCache<String, Bitmap> tiles = new LruCache<String, Bitmap>(20 * 1024 * 1024) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getAllocationByteCount();
        }
    };
    /**
     * Keys of tiles queued but not yet delivered; read and written only on the UI thread, so a
     * tile is never decoded twice at once.
     */
    final Set<String> pending = new HashSet<>();
    final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    final boolean paged;
    final boolean rtl;
    final boolean fitScreen;
    final boolean cropEdges;
    /**
     * Multiplier on the base page scale; pinch keeps it in [1, 4] and double tap toggles between 1
     * and 2.
     */
    float zoom = 1f;
    float offset;
    float pan;
    int currentPage;
    float downX;
    float downY;
    /**
     * Whether the reader was already at the end when the finger went down, so a drag that merely
     * reaches the end does not also open the next chapter.
     */
    boolean endAtDown;
    /**
     * Set once a second finger or pinch joins the gesture; it suppresses fling, page turning and
     * the next-chapter swipe for that gesture.
     */
    boolean scaledGesture;
    VelocityTracker velocity;
    float releaseVelocity;
    boolean moved;
    boolean draggingBar;
    float barGrab;
    Runnable onReady = () -> {
    };
    Runnable onPositionChanged = () -> {
    };
    Runnable onNextChapter = () -> {
    };
    boolean ready;
    /**
     * Volatile because the decoder thread reads it to skip work after destroy.
     */
    volatile boolean closed;
    static final Object ACTIVE_LOCK = new Object();
    /**
     * Chapter ids of readers built and not yet destroyed, shared by all instances and guarded by
     * ACTIVE_LOCK.
     */
    static final Set<String> activeIds = new HashSet<>();
    boolean errorShown;

    NativeReader(Context context, JSONObject chapter, File folder) {
        super(context);
        synchronized (ACTIVE_LOCK) { activeIds.add(chapter.optString("id")); }
        this.chapter = chapter;
        this.folder = folder;
        // These four settings are read once, so changing them needs a new view; doubleTapZoom,
        // autoNextChapter and readerPreload are read each time they are used.
        SharedPreferences preferences = AppSettings.prefs(context);
        paged = preferences.getBoolean("pagedReader", false);
        rtl = preferences.getBoolean("readerRtl", false);
        fitScreen = preferences.getBoolean("readerFitScreen", false);
        cropEdges = preferences.getBoolean("readerCropEdges", false);
        pageFiles = new ChapterStorage.Pages(context, chapter, folder);
        pages = chapter.optJSONArray("pages");
        setBackgroundColor(0xFF151B29);
        scroller = new OverScroller(context);
        setContentDescription("Скачанная глава. Прокрутка и масштабирование двумя пальцами.");
        setFocusable(true);
        pinch = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                // Stops any running fling so it does not fight the zoom.
                scroller.forceFinished(true);
                scaledGesture = true;
                return true;
            }

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The scale factor is relative to the previous event, so it is multiplied into
                // zoom and clamped; 3.5 × 1.2 = 4.2 becomes 4.
                changeZoom(Math.max(1f, Math.min(4f, zoom * detector.getScaleFactor())), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent event) {
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent first, MotionEvent second, float dx, float dy) {
                // Ignored during a pinch so the moving focus point does not also pan; dx and dy
                // are the distance scrolled, so adding them moves the content with the finger.
                if (!pinch.isInProgress()) {
                    offset += dy;
                    pan += dx;
                    clamp();
                    onPositionChanged.run();
                    invalidate();
                }
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent event) {
                if (!AppSettings.prefs(getContext()).getBoolean("doubleTapZoom", true)) return true;
                // Any zoom above 1 resets to 1, otherwise it becomes 2, centred on the tap.
                float target = zoom > 1f ? 1f : 2f;
                changeZoom(target, event.getX(), event.getY());
                return true;
            }
        });
    }

    int sourceWidth(int page) {
        // At least 1, so a missing or zero size never yields a zero-size page.
        return Math.max(1, pages.optJSONObject(page).optInt("width"));
    }

    int sourceHeight(int page) {
        return Math.max(1, pages.optJSONObject(page).optInt("height"));
    }

    int cropX(int page) {
        // Crop insets are in source pixels and become the decode rectangle's origin in request.
        return ImageReaderLayout.cropInset(sourceWidth(page), cropEdges);
    }

    int cropY(int page) {
        return ImageReaderLayout.cropInset(sourceHeight(page), cropEdges);
    }

    int imageWidth(int page) {
        return ImageReaderLayout.croppedSize(sourceWidth(page), cropEdges);
    }

    int imageHeight(int page) {
        return ImageReaderLayout.croppedSize(sourceHeight(page), cropEdges);
    }

    float pageScale(int page) {
        // Maps source pixels of the cropped image to view pixels.
        return ImageReaderLayout.baseScale(imageWidth(page), imageHeight(page), getWidth(), getHeight(), paged, fitScreen) * zoom;
    }

    float pageWidth(int page) {
        return imageWidth(page) * pageScale(page);
    }

    float pageHeight(int page) {
        return imageHeight(page) * pageScale(page);
    }

    float pageTop(int page) {
        float y = 0f;
        // Sums the slot heights of all earlier pages on every call, so earlier pages must always
        // be laid out first.
        for (int i = 0; i < page; i++) y += slotHeight(i);
        return y;
    }

    float slotHeight(int page) {
        // In paged mode each slot is at least one screen high, so a short page still fills a whole
        // screen; in continuous mode slots touch with no gaps.
        return paged ? Math.max(getHeight(), pageHeight(page)) : pageHeight(page);
    }

    float pageContentTop(int page) {
        float top = pageTop(page);
        // A short page is centred in its slot: with view height 2000 and page height 1200 the
        // content starts 400 below the slot top.
        return paged ? top + Math.max(0, slotHeight(page) - pageHeight(page)) / 2f : top;
    }

    float pageLeft(int page) {
        return ImageReaderLayout.left(pageWidth(page), getWidth(), pan);
    }

    float maxPan() {
        if (pages.length() == 0) return 0;
        // Only the current page's width limits horizontal panning.
        return ImageReaderLayout.maxPan(pageWidth(page()), getWidth());
    }

    /**
     * Keeps the image point under the focus fixed. Its distance below the page's content top is
     * scaled by the zoom ratio, then added to the new content top, and focusY is subtracted.
     */
    void changeZoom(float nextZoom, float focusX, float focusY) {
        int page = page();
        float oldTop = pageContentTop(page);
        float oldWidth = pageWidth(page), oldLeft = pageLeft(page);
        // Offset 1000, focusY 500 and page top 1200 give -300; with ratio 2 that becomes -600 from
        // the new top.
        float oldRelativeY = offset + focusY - oldTop;
        float ratio = nextZoom / zoom;
        zoom = nextZoom;
        // pageContentTop is recomputed after zoom changes because every earlier page's height
        // scales too.
        offset = pageContentTop(page) + oldRelativeY * ratio - focusY;
        pan = ImageReaderLayout.panForZoom(focusX, oldLeft, oldWidth, pageWidth(page), getWidth());
        clamp();
        onPositionChanged.run();
        invalidate();
    }

    float pageFraction() {
        // Position as a 0..1 fraction of the current page; with restoreAnchor it survives resizes
        // and zoom as a page-and-fraction pair.
        return Math.max(0, Math.min(1, (offset - pageContentTop(page())) / Math.max(1, pageHeight(page()))));
    }

    void restoreAnchor(int page, float fraction) {
        currentPage = Math.max(0, Math.min(pages.length() - 1, page));
        positionTo(pageContentTop(currentPage) + Math.max(0, Math.min(1, fraction)) * pageHeight(currentPage));
    }

    boolean atEnd() {
        // Needs ready and a nonzero size so the end is never reported before layout; the 2 px
        // margin absorbs float rounding.
        return ready && getWidth() > 0 && getHeight() > 0 && page() == pages.length() - 1 && offset + getHeight() >= total() - 2;
    }

    void nextChapter() {
        if (AppSettings.prefs(getContext()).getBoolean("autoNextChapter", true)) onNextChapter.run();
    }

    void forward(float delta) {
        // A forward move at the end asks for the next chapter instead of scrolling.
        if (delta > 0 && atEnd()) nextChapter();
        else positionTo(offset + delta);
    }

    void turn(int direction) {
        // On the last page a forward turn never scrolls; it only asks for the next chapter, and
        // only when atEnd holds.
        if (direction > 0 && page() == pages.length() - 1) {
            if (atEnd()) nextChapter();
            return;
        }
        pageTo(Math.max(0, Math.min(pages.length() - 1, page() + direction)));
    }

    float total() {
        float height = 0;
        for (int i = 0; i < pages.length(); i++) height += slotHeight(i);
        // Continuous mode adds room so the last page can scroll up to the view's top: view 2000
        // and last page 800 add 1200, making the largest offset exactly that page's top.
        return height + (paged ? 0 : Math.max(0, getHeight() - pageHeight(pages.length() - 1)));
    }

    void clamp() {
        // First limits offset to the whole content; paged mode then keeps it within the current
        // page, from its slot top to the point where its bottom meets the screen's bottom.
        offset = Math.max(0, Math.min(Math.max(0, total() - getHeight()), offset));
        pan = Math.max(0, Math.min(maxPan(), pan));
        if (paged) {
            float top = pageTop(currentPage);
            offset = Math.max(top, Math.min(top + Math.max(0, pageHeight(currentPage) - getHeight()), offset));
        }
    }

    float getScale() {
        return 1;
    }

    int getContentHeight() {
        return (int) Math.ceil(total());
    }

    int positionY() {
        return (int) offset;
    }

    void positionTo(float value) {
        scroller.forceFinished(true);
        offset = value;
        clamp();
        invalidate();
        onPositionChanged.run();
    }

    int page() {
        if (paged) return currentPage;
        // Anywhere in the end padding counts as the last page, even when it is short and an
        // earlier page still fills most of the screen.
        if (offset > 0 && offset + getHeight() >= total() - 2) return pages.length() - 1;
        float top = 0;
        for (int i = 0; i < pages.length(); i++) {
            top += pageHeight(i);
            // Returns the first page whose bottom lies more than 2 px below the top edge;
            // continuous slots equal page heights, so summing pageHeight matches pageTop.
            if (top > offset + 2) return i;
        }
        return pages.length() - 1;
    }

    void pageTo(int page) {
        currentPage = Math.max(0, Math.min(pages.length() - 1, page));
        // Jumps to the slot top; clamp then moves it inside the page's allowed range.
        positionTo(pageTop(currentPage));
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        // Rescales the scroll by the width ratio so the same image row stays near the top; skipped
        // on first layout when oldWidth is 0.
        if (oldWidth > 0 && width > 0) {
            if (paged) {
                float oldPageTop = 0;
                // Rebuilds the old top of the current page by scaling each earlier page height
                // back to the old width, with the old view height as the minimum slot, then keeps
                // the position within the page in proportion.
                for (int i = 0; i < currentPage; i++) oldPageTop += Math.max(oldHeight, pageHeight(i) * oldWidth / width);
                offset = pageTop(currentPage) + (offset - oldPageTop) * width / oldWidth;
            } else offset *= width / (float) oldWidth;
            pan *= width / (float) oldWidth;
        }
        clamp();
        // ready is set once, on the first nonzero size; onReady is posted so it runs after layout
        // and is skipped if the view was destroyed in between.
        if (width > 0 && height > 0 && !ready) {
            ready = true;
            post(() -> {
                if (!closed) onReady.run();
            });
        }
    }

    float scrollBase() {
        // The scrollbar covers only the current page in paged mode and the whole strip otherwise.
        return paged ? pageTop(currentPage) : 0;
    }
    float scrollLength() {
        return paged ? Math.max(getHeight(), pageHeight(currentPage)) : total();
    }
    float barHeight() {
        float min = 40 * getResources().getDisplayMetrics().density;
        // Thumb length follows the visible share of the content, at least 40 dp: view 2000 over
        // length 10000 gives 400.
        return Math.min(getHeight(), Math.max(min, getHeight() * (float) getHeight() / Math.max(1, scrollLength())));
    }
    float barTop() {
        // Maps progress through the scroll range onto the track length left after the thumb.
        return (getHeight() - barHeight()) * (offset - scrollBase()) / Math.max(1, scrollLength() - getHeight());
    }

    @Override
    public void computeScroll() {
        if (!closed && scroller.computeScrollOffset()) {
            // Fling updates both axes, then clamp keeps them in range.
            offset = scroller.getCurrY();
            pan = scroller.getCurrX();
            clamp();
            onPositionChanged.run();
            postInvalidateOnAnimation();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        float density = getResources().getDisplayMetrics().density;
        if (action == MotionEvent.ACTION_DOWN) {
            scroller.forceFinished(true);
            scaledGesture = false;
            moved = false;
            endAtDown = atEnd();
            downX = event.getX();
            downY = event.getY();
            // Recycles a tracker left by a gesture that never got UP or CANCEL.
            if (velocity != null) velocity.recycle();
            velocity = VelocityTracker.obtain();
            // Hit zone is a 20 dp strip on the right edge, with the thumb extended 8 dp above and
            // below; only when there is something to scroll.
            draggingBar = scrollLength() > getHeight() && event.getX() > getWidth() - 20 * density && event.getY() >= barTop() - 8 * density && event.getY() <= barTop() + barHeight() + 8 * density;
            // Remembers where inside the thumb the finger landed so the thumb does not jump under
            // it.
            barGrab = event.getY() - barTop();
        }
        if (draggingBar) {
            if (action == MotionEvent.ACTION_MOVE && event.getPointerCount() == 1) {
                // Inverse of barTop: thumb position back to a 0..1 ratio of the scroll range.
                float ratio = Math.max(0, Math.min(1, (event.getY() - barGrab) / Math.max(1, getHeight() - barHeight())));
                positionTo(scrollBase() + ratio * Math.max(0, scrollLength() - getHeight()));
            }
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                draggingBar = false;
                if (velocity != null) { velocity.recycle(); velocity = null; }
                onPositionChanged.run();
            }
            // While the bar is dragged, neither detector sees the events.
            return true;
        }
        if (action == MotionEvent.ACTION_POINTER_DOWN) {
            scaledGesture = true;
            scroller.forceFinished(true);
        }
        if (velocity != null) velocity.addMovement(event);
        // Set only after the finger passes the touch slop, so a tap never flings.
        if (action == MotionEvent.ACTION_MOVE && Math.hypot(event.getX() - downX, event.getY() - downY) > ViewConfiguration.get(getContext()).getScaledTouchSlop()) moved = true;
        pinch.onTouchEvent(event);
        gestures.onTouchEvent(event);
        if (action == MotionEvent.ACTION_CANCEL) scroller.forceFinished(true);
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            boolean consumed = false;
            // Continuous mode only: an upward swipe over 48 dp, at least 1.5 times more vertical
            // than horizontal, starting and ending at the end.
            if ((action == MotionEvent.ACTION_UP) && !paged && endAtDown && atEnd() && !scaledGesture && downY - event.getY() > 48 * density && downY - event.getY() > Math.abs(event.getX() - downX) * 1.5f) {
                nextChapter();
                consumed = true;
            }
            // Only at zoom 1, so a zoomed page can still be panned; pageStep with rtl picks the
            // direction.
            if (action == MotionEvent.ACTION_UP && paged && !scaledGesture && zoom == 1f && Math.abs(event.getX() - downX) > 48 * density && Math.abs(event.getX() - downX) > Math.abs(event.getY() - downY) * 1.5f) {
                turn(ImageReaderLayout.pageStep(downX, event.getX(), rtl));
                consumed = true;
            }
            // Skipped when the release already turned a page or opened a chapter.
            if (action == MotionEvent.ACTION_UP && !consumed && velocity != null && moved && !scaledGesture) {
                ViewConfiguration config = ViewConfiguration.get(getContext());
                velocity.computeCurrentVelocity(1000, config.getScaledMaximumFlingVelocity());
                float vx = velocity.getXVelocity(event.getPointerId(0));
                float vy = velocity.getYVelocity(event.getPointerId(0));
                releaseVelocity = vy;
                if (Math.max(Math.abs(vx), Math.abs(vy)) >= config.getScaledMinimumFlingVelocity()) {
                    // Velocities are negated because a downward finger moves the view up. Bounds
                    // match clamp: 0..maxPan across, the current page's range in paged mode, or
                    // the whole content otherwise.
                    scroller.fling((int) pan, (int) offset, (int) -vx, (int) -vy, 0, (int) maxPan(), paged ? (int) pageTop(currentPage) : 0, (int) (paged ? pageTop(currentPage) + Math.max(0, pageHeight(currentPage) - getHeight()) : Math.max(0, total() - getHeight())));
                    postInvalidateOnAnimation();
                }
            }
            if (velocity != null) { velocity.recycle(); velocity = null; }
            onPositionChanged.run();
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Nothing to draw before layout or after destroy.
        if (closed || getWidth() == 0) return;
        float top = 0;
        for (int page = 0; page < pages.length(); page++) {
            int imageWidth = imageWidth(page), imageHeight = imageHeight(page);
            float fullHeight = pageHeight(page), scale = pageScale(page);
            float pageTop = paged ? top + Math.max(0, slotHeight(page) - fullHeight) / 2f : top;
            float left = pageLeft(page), width = pageWidth(page);
            // Pages outside the viewport, and every page but the current one in paged mode, are
            // skipped; top still advances past their slot.
            if (paged && page != currentPage || pageTop + fullHeight < offset || pageTop > offset + getHeight()) {
                top += slotHeight(page);
                continue;
            }
            // Rounded down to a multiple of 512 so keys line up between frames: 1300 px past the
            // page top at scale 2 is source row 650, so tiles start at 512.
            int first = Math.max(0, (int) ((offset - pageTop) / scale) / 512 * 512);
            int last = Math.min(imageHeight, (int) ((offset + getHeight() - pageTop) / scale) + 513);
            int sample = 1;
            // Largest power-of-two sample size that still decodes at least the drawn page width.
            while (imageWidth / (sample * 2) >= width) sample *= 2;
            // Example of the sample size: width 2000 drawn at 450 gives 4, since 2000 / 8 = 250 is
            // too narrow.
            for (int offsetInSource = first; offsetInSource < last; offsetInSource += 512) {
                int end = Math.min(imageHeight, offsetInSource + 512);
                // The sample size is part of the key, so a zoom change loads new tiles while the
                // old ones stay until evicted.
                String key = page + ":" + offsetInSource + ":" + sample;
                Bitmap tile = tiles.get(key);
                // Each tile is stretched into the full page width and the rows it covers on
                // screen.
                RectF target = new RectF(left, pageTop + offsetInSource * scale - offset, left + width, pageTop + end * scale - offset);
                if (tile != null) canvas.drawBitmap(tile, null, target, paint);
                else {
                    // Missing tiles get a filled rectangle until their decode arrives and
                    // invalidates the view.
                    paint.setColor(0xFF253447);
                    canvas.drawRect(target, paint);
                    request(key, page, offsetInSource, end, sample);
                }
            }
            top += slotHeight(page);
        }
        preload();
        drawBar(canvas);
    }

    void drawBar(Canvas canvas) {
        if (scrollLength() <= getHeight()) return;
        float d = getResources().getDisplayMetrics().density, w = 5 * d, top = barTop(), h = barHeight();
        paint.setColor(0x66334455);
        canvas.drawRect(getWidth() - w - 3 * d, 0, getWidth() - 3 * d, getHeight(), paint);
        paint.setColor(0xFFB5EF86);
        canvas.drawRoundRect(new RectF(getWidth() - w - 3 * d, top, getWidth() - 3 * d, top + h), w, w, paint);
    }

    void preload() {
        // Stops preloading above 12 pending so visible tiles still fit under request's limit of
        // 24.
        if (!AppSettings.prefs(getContext()).getBoolean("readerPreload", true) || pending.size() > 12) return;
        float top = 0, visibleEnd = offset + getHeight();
        float preloadEnd = visibleEnd + getHeight();
        for (int page = 0; page < pages.length(); page++) {
            int imageWidth = imageWidth(page), imageHeight = imageHeight(page);
            float scale = pageScale(page), fullHeight = pageHeight(page);
            float pageTop = paged ? top + Math.max(0, slotHeight(page) - fullHeight) / 2f : top;
            // Paged mode preloads the next page; continuous mode preloads pages that reach into
            // the screen just below the viewport.
            if (paged && page == currentPage + 1 || !paged && pageTop + fullHeight >= visibleEnd && pageTop <= preloadEnd) {
                // Continuous preload starts at the first source row below the visible end; paged
                // preload starts at the page's top row.
                int firstOffset = paged ? 0 : Math.max(0, (int) ((visibleEnd - pageTop) / scale) / 512 * 512);
                int lastOffset = Math.min(imageHeight, (int) ((paged ? getHeight() : preloadEnd - pageTop) / scale) + 512);
                int sample = 1;
                while (imageWidth / (sample * 2) >= pageWidth(page)) sample *= 2;
                // Stops once 16 decodes are pending.
                for (int offsetInSource = firstOffset; offsetInSource < lastOffset && pending.size() < 16; offsetInSource += 512) {
                    String key = page + ":" + offsetInSource + ":" + sample;
                    if (tiles.get(key) == null) request(key, page, offsetInSource, Math.min(imageHeight, offsetInSource + 512), sample);
                }
            }
            top += slotHeight(page);
        }
    }

    void request(String key, int page, int top, int bottom, int sample) {
        // Drops duplicates and anything beyond 24 pending; a dropped tile is asked for again on
        // the next draw.
        if (closed || pending.contains(key) || pending.size() >= 24) return;
        pending.add(key);
        decoder.execute(() -> {
            Bitmap bitmap = null;
            try {
                if (closed) return;
                // A new region decoder for each tile, released in the finally block even when
                // decoding throws.
                BitmapRegionDecoder region = BitmapRegionDecoder.newInstance(pageFiles.get(page).getAbsolutePath(), false);
                try {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inSampleSize = sample;
                    // RGB_565 halves tile memory compared with ARGB_8888.
                    options.inPreferredConfig = Bitmap.Config.RGB_565;
                    int x = cropX(page), y = cropY(page);
                    // Rows top..bottom are relative to the cropped image, so the crop insets are
                    // added to get source coordinates.
                    bitmap = region.decodeRegion(new Rect(x, y + top, x + imageWidth(page), y + bottom), options);
                } finally {
                    region.recycle();
                }
            } catch (Exception ignored) {
            }
            Bitmap result = bitmap;
            // Cache and pending are touched only here on the UI thread, never on the decoder
            // thread.
            post(() -> {
                pending.remove(key);
                if (closed) {
                    // A tile finished after destroy is recycled instead of cached.
                    if (result != null) result.recycle();
                    return;
                }
                if (result != null) tiles.put(key, result);
                else {
                    // The error message is shown once per view.
                    if (!errorShown) {
                        errorShown = true;
                        android.widget.Toast.makeText(getContext(), "Не удалось прочитать страницу. Проверьте доступ к папке главы.", android.widget.Toast.LENGTH_LONG).show();
                    }
                    // A small error tile is cached under the key so a failing page is not decoded
                    // again on every frame; onDraw stretches it over the tile's area.
                    Bitmap placeholder = Bitmap.createBitmap(64, 64, Bitmap.Config.RGB_565);
                    placeholder.eraseColor(0xFF633F43);
                    tiles.put(key, placeholder);
                }
                invalidate();
            });
        });
    }

    int cachedTiles() {
        // Counts entries through a snapshot copy of the cache.
        return tiles.snapshot().size();
    }

    void destroy() {
        // Runs only once; later calls return at once.
        if (closed) return;
        closed = true;
        scroller.forceFinished(true);
        if (velocity != null) { velocity.recycle(); velocity = null; }
        synchronized (ACTIVE_LOCK) { activeIds.remove(chapter.optString("id")); }
        // Queued after any pending decodes, which see closed and return early; shutdown refuses
        // new tasks but lets queued ones finish.
        decoder.execute(pageFiles::close);
        decoder.shutdown();
        tiles.evictAll();
        // Delivery callbacks that are already posted still run; they remove their key and recycle
        // their bitmap.
        pending.clear();
    }
}
