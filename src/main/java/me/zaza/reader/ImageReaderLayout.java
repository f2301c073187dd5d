/*
 * Layout maths of the image reader, kept apart from the view: crop insets, the base scale from
 * source pixels to view pixels, the horizontal position and pan limit of a page, the pan that
 * keeps a focus point fixed while zooming, and the page a horizontal swipe turns to.
 */
package me.zaza.reader;

final class ImageReaderLayout {
    private ImageReaderLayout() {
    }

    /** Cropping removes 2% of the size from each side; without it the inset is 0. */
    static int cropInset(int sourceSize, boolean cropEdges) {
        return cropEdges ? (int) (sourceSize * 0.02f) : 0;
    }

    /** What is left between the two insets, at least 1 so a page never has zero size. */
    static int croppedSize(int sourceSize, boolean cropEdges) {
        return Math.max(1, sourceSize - 2 * cropInset(sourceSize, cropEdges));
    }

    /**
     * Fits the width; in paged mode with fitScreen the whole page fits the view. Before layout
     * (view size 0) the scale is 0.
     */
    static float baseScale(int imageWidth, int imageHeight, int viewWidth, int viewHeight, boolean paged, boolean fitScreen) {
        float width = viewWidth / (float) Math.max(1, imageWidth);
        if (!paged || !fitScreen) return width;
        return Math.min(width, viewHeight / (float) Math.max(1, imageHeight));
    }

    /**
     * A page narrower than the view is centred; a wider one starts at -pan, never moving its right
     * edge left of the view's.
     */
    static float left(float pageWidth, int viewWidth, float pan) {
        if (pageWidth <= viewWidth) return (viewWidth - pageWidth) / 2f;
        return -Math.min(pan, pageWidth - viewWidth);
    }

    static float maxPan(float pageWidth, int viewWidth) {
        return Math.max(0f, pageWidth - viewWidth);
    }

    /**
     * Keeps the image point under focusX in place when the page width changes from oldWidth to
     * newWidth. For example view 1000, width 1000 to 2000 and focus 250 give pan 250. A page that
     * fits the view has no pan.
     */
    static float panForZoom(float focusX, float oldLeft, float oldWidth, float newWidth, int viewWidth) {
        if (newWidth <= viewWidth || oldWidth <= 0) return 0f;
        return (focusX - oldLeft) / oldWidth * newWidth - focusX;
    }

    /** A swipe to the left turns forward (+1), to the right back (-1); right-to-left inverts it. */
    static int pageStep(float downX, float upX, boolean rtl) {
        int step = upX < downX ? 1 : -1;
        return rtl ? -step : step;
    }
}
