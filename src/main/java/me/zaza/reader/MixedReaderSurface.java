/*
 * Adapts a NativeMixedReader to the ReaderSurface interface and forwards view, progress, end
 * detection and teardown to it. A saved position is the progress block index plus a JSON
 * "blockFraction", which says how far into that block the focus line sits. restore hands both
 * values back to restoreBlock. Callbacks are stored on the reader, with null replaced by a no-op.
 */
package me.zaza.reader;

import android.view.View;

import org.json.JSONObject;

final class MixedReaderSurface implements ReaderSurface {
    final NativeMixedReader reader;

    MixedReaderSurface(NativeMixedReader reader) {
        this.reader = reader;
    }

    @Override
    public View view() {
        return reader;
    }

    @Override
    public ContentKind kind() {
        return ContentKind.MIXED;
    }

    @Override
    public ContentProgress progress() {
        return reader.progress();
    }

    @Override
    public ReaderState snapshot() {
        // JSONObject.put declares a checked JSONException, so any failure while building the state
        // is rethrown unchecked.
        try {
            return new ReaderState(
                progress(),
                new JSONObject().put(
                    "blockFraction",
                    reader.blockFraction()
                )
            );
        } catch (Exception exception) {
            throw new IllegalStateException(
                "Не удалось сохранить MIXED позицию",
                exception
            );
        }
    }

    @Override
    public void restore(ReaderState state, boolean fromStart) {
        // The default is the top of the first block. A from-start restore, a null state, or a
        // state saved for another content kind all fall back to it.
        long block = 0;
        float fraction = 0;
        if (
            !fromStart
                && state != null
                && state.progress.kind == ContentKind.MIXED
        ) {
            block = state.progress.position;
            // A state without the key restores to the top of the saved block.
            fraction = (float) state.visual.optDouble(
                "blockFraction",
                0.0
            );
        }
        reader.restoreBlock(block, fraction);
    }

    @Override
    public void callbacks(
        Runnable ready,
        Runnable position,
        Runnable next
    ) {
        reader.onReady = safe(ready);
        reader.onPositionChanged = safe(position);
        reader.onNextChapter = safe(next);
    }

    @Override
    public void moveViewport(int direction) {
        if (direction != 0) {
            // Each step covers 85% of the viewport height; for example, an 1000 px view with
            // direction -1 scrolls up 850 px. A forward step at the end goes to forward's
            // next-chapter handling instead.
            reader.forward(direction * reader.getHeight() * 0.85f);
        }
    }

    @Override
    public void stopMotion() {
        reader.scrollTo(
            reader.getScrollX(),
            reader.getScrollY()
        );
    }

    @Override
    public boolean isReady() {
        return reader.ready;
    }

    @Override
    public boolean isClosed() {
        return reader.closed;
    }

    @Override
    public boolean atEnd() {
        return reader.atEnd();
    }

    @Override
    public void destroy() {
        reader.destroy();
    }

    /**
     * Swapping null for a no-op lets the reader run its hooks without null checks.
     */
    private static Runnable safe(Runnable callback) {
        return callback == null
            ? () -> {
            }
            : callback;
    }
}
