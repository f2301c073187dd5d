/*
 * Fits NativeTextReader to the ReaderSurface interface, mostly by passing each call straight
 * through. A snapshot holds only the reader's progress, with an empty JSON object for the extra
 * state. The callbacks are stored on the reader itself, which calls them when they fire.
 */
package me.zaza.reader;

import android.view.View;

import org.json.JSONObject;

final class TextReaderSurface implements ReaderSurface {
    final NativeTextReader reader;

    TextReaderSurface(NativeTextReader reader) {
        this.reader = reader;
    }

    @Override public View view() { return reader; }
    @Override public ContentKind kind() { return ContentKind.TEXT; }
    @Override public ContentProgress progress() { return reader.progress(); }
    @Override public ReaderState snapshot() { return new ReaderState(progress(), new JSONObject()); }

    @Override
    public void restore(ReaderState state, boolean fromStart) {
        // A saved position is used only when not starting over and the saved progress is TEXT. Any
        // other kind, such as an audio position, falls back to offset 0.
        long offset = !fromStart && state != null && state.progress.kind == ContentKind.TEXT ? state.progress.position : 0L;
        reader.restoreOffset(offset);
    }

    @Override
    public void callbacks(Runnable onReady, Runnable onPositionChanged, Runnable onNextChapter) {
        // Missing callbacks become no-ops, so the reader can call these fields without checking
        // for null.
        reader.onReady = safe(onReady);
        reader.onPositionChanged = safe(onPositionChanged);
        reader.onNextChapter = safe(onNextChapter);
    }

    @Override
    public void moveViewport(int pages) {
        // Moves 85% of the view height per page, which keeps part of the previous screen in view.
        // For example, with a height of 1000 and pages -1, the distance is -850.
        if (pages != 0) reader.forward(pages * reader.getHeight() * 0.85f);
    }

    /**
     * Asks the reader to scroll to the position it is already at.
     */
    @Override public void stopMotion() { reader.scrollTo(reader.getScrollX(), reader.getScrollY()); }
    @Override public boolean isReady() { return reader.ready; }
    @Override public boolean isClosed() { return reader.closed; }
    @Override public boolean atEnd() { return reader.atEnd(); }
    @Override public void destroy() { reader.destroy(); }

    private static Runnable safe(Runnable value) { return value == null ? () -> {} : value; }
}
