/*
 * Exposes a NativeReader, which shows image pages, through the ReaderSurface interface. It turns
 * the reader's position into progress records and saved visual state, and restores that state
 * later. The saved state holds pan and scroll as fractions rather than pixels, so a restore still
 * fits after the view size or zoom has changed. Navigation, readiness and teardown are passed
 * straight to the wrapped reader.
 */
package me.zaza.reader;

import android.view.View;

import org.json.JSONObject;

final class ImageReaderSurface implements ReaderSurface {
    final NativeReader reader;

    ImageReaderSurface(NativeReader reader) {
        this.reader = reader;
    }

    public View view() {
        return reader;
    }
    public ContentKind kind() {
        return ContentKind.IMAGE;
    }
    /**
     * Reports the chapter id, the current page, the page count and whether the end has been
     * reached, all read live from the reader.
     */
    public ContentProgress progress() {
        return ContentProgress.image(
                reader.chapter.optString("id"),
                reader.page(),
                reader.pages.length(),
                reader.atEnd());
    }

    /**
     * Page and anchor come first on restore. The two fractions are kept for the fallback paths.
     */
    public ReaderState snapshot() {
        try {
            float maxPan = reader.maxPan();
            // Turns pan into a fraction of its current maximum, so 150 px out of a maximum of 300
            // is stored as 0.5. A zero maximum gives 0 instead of a division by zero.
            float pan = maxPan > 0f ? reader.pan / maxPan : 0f;
            float maxScroll = Math.max(0, reader.getContentHeight() - reader.getHeight());
            float scroll = maxScroll > 0f ? reader.positionY() / maxScroll : 0f;
            JSONObject visual = new JSONObject()
                    .put("page", reader.page())
                    .put("anchor", reader.pageFraction())
                    .put("zoom", reader.zoom)
                    .put("panFraction", pan)
                    .put("scrollFraction", scroll);
            return new ReaderState(progress(), visual);
        } catch (Exception e) {
            throw new IllegalStateException(
                    "Не удалось сохранить состояние изображений", e);
        }
    }

    public void restore(ReaderState state, boolean startFromFirstPage) {
        JSONObject visual = state == null ? null : state.visual;
        // Clamped to 0..1, so a corrupt value of 1.7 restores to the pan limit and no further.
        float pan = visual == null ? 0f : Math.max(0f, Math.min(1f,
                (float) visual.optDouble("panFraction", 0.0)));
        if (visual != null) {
            // Zoom is clamped to 1..4 and falls back to the current zoom when the key is absent; a
            // stored 6 becomes 4. It is set before the later call to maxPan, so pan is rebuilt for
            // the restored zoom.
            reader.zoom = Math.max(1f, Math.min(4f,
                    (float) visual.optDouble("zoom", reader.zoom)));
        }
        // Keeps the restored zoom but resets pan and page. It returns before the clamp and redraw
        // below, so it relies on pageTo for that.
        if (startFromFirstPage) {
            reader.pan = 0f;
            reader.pageTo(0);
            return;
        }
        // Order of choice: saved page and anchor, then the page number from image progress, then
        // the scroll fraction scaled to the current content height.
        if (visual != null && visual.has("page")) {
            reader.restoreAnchor(visual.optInt("page", 0),
                    (float) visual.optDouble("anchor", 0.0));
        } else if (state != null && state.progress != null && state.progress.kind == ContentKind.IMAGE) {
            // The progress position is a long and is capped at Integer.MAX_VALUE before the cast,
            // so it cannot wrap to a negative page.
            reader.pageTo((int) Math.min(Integer.MAX_VALUE, state.progress.position));
        } else if (visual != null && visual.has("scrollFraction")) {
            float maxScroll = Math.max(0, reader.getContentHeight() - reader.getHeight());
            reader.positionTo((float) visual.optDouble("scrollFraction", 0.0) * maxScroll);
        }
        // Applied after positioning, against the maximum pan at the restored zoom. A fraction of
        // 0.5 with a maximum of 400 gives 200.
        reader.pan = pan * reader.maxPan();
        reader.clamp();
        reader.invalidate();
    }

    /**
     * Null callbacks become no-ops, so the reader can run them without checking.
     */
    public void callbacks(Runnable ready, Runnable position, Runnable nextChapter) {
        reader.onReady = safe(ready);
        reader.onPositionChanged = safe(position);
        reader.onNextChapter = safe(nextChapter);
    }

    /**
     * A direction of 0 does nothing. An unzoomed paged reader turns a whole page. In any other
     * mode the view moves by 85% of its height in the sign of the direction: a 1000 px view with
     * direction -1 passes -850.
     */
    public void moveViewport(int direction) {
        if (direction == 0) return;
        if (reader.paged && reader.zoom == 1f) {
            reader.turn(direction);
        } else {
            reader.forward(direction * reader.getHeight() * 0.85f);
        }
    }

    public void stopMotion() {
        // Ends any running fling at once, so the position stays where it is.
        reader.scroller.forceFinished(true);
    }
    public boolean isReady() {
        return reader.ready;
    }
    public boolean isClosed() {
        return reader.closed;
    }
    public boolean atEnd() {
        return reader.atEnd();
    }
    public void destroy() {
        reader.destroy();
    }
    private static Runnable safe(Runnable action) {
        return action == null ? () -> {} : action;
    }
}
