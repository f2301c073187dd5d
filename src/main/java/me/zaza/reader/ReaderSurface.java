/*
 * Contract shared by reader views: it exposes the View, progress and snapshots, restores state,
 * scrolls the viewport and registers ready, position and next-chapter callbacks.
 */
package me.zaza.reader;

import android.view.View;

interface ReaderSurface {
    View view();
    ContentKind kind();
    ContentProgress progress();
    ReaderState snapshot();
    void restore(ReaderState state, boolean fromStart);
    void moveViewport(int delta);
    void stopMotion();
    boolean atEnd();
    boolean isClosed();
    boolean isReady();
    void destroy();
    void callbacks(Runnable onReady, Runnable onPositionChanged, Runnable onNextChapter);
}
