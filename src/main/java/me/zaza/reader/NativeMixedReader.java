/*
 * Builds a vertical scroll view of text and image blocks from an item's "blocks" array, with image
 * files read from a folder. The constructor lays out every block once. After that, layout and
 * scroll events decode bitmaps near the viewport and release distant ones. Position is the block
 * under a focus line one third down the viewport plus the fraction into that block; progress,
 * blockFraction and restoreBlock all share this model. The restoring flag holds back scroll-driven
 * position callbacks during a restore, and closed, set by destroy, stops all later callbacks.
 */
package me.zaza.reader;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeMixedReader extends ScrollView {
    final JSONObject item;
    final File folder;
    final JSONArray blocks;
    /**
     * Holds only the image blocks, in layout order, so updateImages can walk them without touching
     * text views.
     */
    final List<BlockImage> images = new ArrayList<>();
    final LinearLayout column;
    /**
     * Set once by destroy; the scroll listener and posted actions check it and return early.
     */
    boolean closed;
    /**
     * True from restoreBlock until its posted scroll has run.
     */
    boolean restoring;
    /**
     * Set on the first layout with a nonzero size and never cleared.
     */
    boolean ready;
    Runnable onReady = () -> {
    };
    Runnable onPositionChanged = () -> {
    };
    Runnable onNextChapter = () -> {
    };

    NativeMixedReader(
        Context context,
        JSONObject item,
        File folder
    ) {
        super(context);
        this.item = item;
        this.folder = folder;
        // A missing "blocks" array gives an empty column.
        blocks = item.optJSONArray("blocks") == null
            ? new JSONArray() : item.optJSONArray("blocks");
        setFillViewport(false);
        setBackgroundColor(0xFF151B29);
        setClipToPadding(false);
        column = new LinearLayout(context);
        column.setOrientation(
            LinearLayout.VERTICAL
        );
        // The column is as tall as its blocks, which atEnd relies on.
        addView(
            column,
            new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
        );
        build();
        setContentDescription(
            "Смешанный офлайн-контент. Вертикальная прокрутка."
        );
        // Every scroll recomputes which images stay decoded. Position is reported only for
        // vertical moves outside a restore, because restoreBlock reports once by itself after its
        // scroll.
        setOnScrollChangeListener((
            view,
            x,
            y,
            previousX,
            previousY
        ) -> {
            if (closed) return;
            updateImages();
            if (
                !restoring
                    && y != previousY
            )
                onPositionChanged.run();
        });
    }

    /**
     * Each block's kind comes from ContentDescriptor. Null entries and kinds other than TEXT or
     * IMAGE add no child, so a child's index in column matches its index in blocks only when every
     * earlier entry produced a view.
     */
    void build() {
        for (
            int index = 0;
            index < blocks.length();
            index++
        ) {
            JSONObject block = blocks.optJSONObject(index);
            if (block == null) continue;
            ContentKind kind = ContentDescriptor.from(
                block
            ).kind;
            if (kind == ContentKind.TEXT)
                column.addView(
                    textBlock(block),
                    new LinearLayout.LayoutParams(
                        MATCH_PARENT,
                        WRAP_CONTENT
                    )
                );
            else if (
                kind == ContentKind.IMAGE
            ) {
                // The view keeps only the file and its declared size; decoding waits until load is
                // called.
                BlockImage image = new BlockImage(
                    getContext(),
                    new File(
                        folder,
                        block.optString("name")
                    ),
                    block.optInt("width"),
                    block.optInt("height"),
                    block.optString("alt")
                );
                images.add(image);
                column.addView(
                    image,
                    new LinearLayout.LayoutParams(
                        MATCH_PARENT,
                        WRAP_CONTENT
                    )
                );
            }
        }
    }

    TextView textBlock(JSONObject block) {
        TextView view = new TextView(
            getContext()
        );
        view.setTextColor(
            0xFFE8EDF5
        );
        view.setLinkTextColor(
            0xFFB5EF86
        );
        view.setTextIsSelectable(
            true
        );
        view.setGravity(
            Gravity.START
        );
        view.setIncludeFontPadding(
            true
        );

        // Settings are read for each text block when the reader is built and clamped: font 12–36
        // sp (default 18), line spacing 100–200% (default 135), margins 8–48 dp (default 20). For
        // example, a stored size of 60 becomes 36.
        SharedPreferences prefs = AppSettings.prefs(
            getContext()
        );
        int textSizeSp = Math.max(
            12,
            Math.min(
                36,
                prefs.getInt(
                    "textFontSizeSp",
                    18
                )
            )
        );
        int lineSpacingPct = Math.max(
            100,
            Math.min(
                200,
                prefs.getInt(
                    "textLineSpacingPct",
                    135
                )
            )
        );
        int marginDp = Math.max(
            8,
            Math.min(
                48,
                prefs.getInt(
                    "textMarginDp",
                    20
                )
            )
        );
        float density = getResources()
            .getDisplayMetrics()
            .density;

        view.setTextSize(
            TypedValue.COMPLEX_UNIT_SP,
            textSizeSp
        );
        // Only the multiplier is used, so 135 gives 1.35 times the normal line height.
        view.setLineSpacing(
            0,
            lineSpacingPct / 100f
        );
        // Converts dp to pixels; for example, 20 dp at density 2.75 gives 55 px.
        int horizontalPadding = Math.round(
            marginDp * density
        );
        int verticalPadding = Math.round(
            12 * density
        );
        view.setPadding(
            horizontalPadding,
            verticalPadding,
            horizontalPadding,
            verticalPadding
        );

        // HTML is used when it has non-whitespace content; otherwise the view shows "text", which
        // is empty if missing.
        String html = block.optString("html");
        view.setText(
            !html.trim().isEmpty() ?
                Html.fromHtml(
                    html,
                    Html.FROM_HTML_MODE_LEGACY
                )
                : block.optString("text")
        );
        return view;
    }

    @Override
    protected void onLayout(
        boolean changed,
        int left,
        int top,
        int right,
        int bottom
    ) {
        super.onLayout(
            changed,
            left,
            top,
            right,
            bottom
        );
        // Child positions are known only after layout, so the image window is recomputed here.
        updateImages();
        // Ready fires once. The callback is posted so it runs after this layout pass, and it is
        // dropped if the reader closes in between.
        if (
            !closed
                && !ready
                && getWidth() > 0
                && getHeight() > 0
        ) {
            ready = true;
            post(() -> {
                if (!closed)
                    onReady.run();
            });
        }
    }

    /**
     * The focus line is scrollY plus a third of the height, and the result is the first child
     * whose bottom lies below it. For example, with height 900 and scrollY 2000 the focus is 2300;
     * bottoms of 1500 and 2600 give index 1. Past the last child the last index is returned, and
     * an empty column gives 0.
     */
    int blockIndex() {
        if (
            column.getChildCount() == 0
        ) return 0;
        int focus = getScrollY()
            + Math.max(
            0,
            getHeight() / 3
        );
        for (
            int index = 0;
            index < column.getChildCount();
            index++
        ) {
            View child = column.getChildAt(
                index
            );
            if (
                focus < child.getBottom()
            )
                return index;
        }
        return Math.max(
            0,
            column.getChildCount() - 1
        );
    }

    /**
     * The result is (focus − top) / height clamped to [0,1], with the height floored at 1. For
     * example, top 1500, height 1100 and focus 2300 give 800/1100 ≈ 0.727.
     */
    float blockFraction() {
        int index = blockIndex();
        if (index < 0 || index >= column.getChildCount())
            return 0;
        View child = column.getChildAt(
            index
        );
        int focus = getScrollY()
            + Math.max(
            0,
            getHeight() / 3
        );
        return Math.max(
            0f,
            Math.min(
                1f,
                (focus - child.getTop())
                    / (float) Math.max(
                    1,
                    child.getHeight()
                )
            )
        );
    }

    /**
     * Clamps the index to the existing children and the fraction to [0,1], then scrolls in a
     * posted action so layout has placed the children first. The target inverts blockFraction: top
     * + height × fraction − viewport/3. For example, 1500 + 800 − 300 = 2000, floored at 0 for
     * early blocks.
     */
    void restoreBlock(
        long blockIndex,
        float fraction
    ) {
        restoring = true;
        int index = (int) Math.max(
            0,
            Math.min(
                Math.max(
                    0,
                    column.getChildCount() - 1
                ),
                blockIndex
            )
        );
        float visibleFraction = Math.max(
            0f,
            Math.min(
                1f,
                fraction
            )
        );
        post(() -> {
            // destroy may have emptied the column before this runs, so the bounds are checked
            // again.
            if (
                closed
                    || index >= column.getChildCount()
            ) {
                restoring = false;
                return;
            }
            View child = column.getChildAt(
                index
            );
            int focus = Math.max(
                0,
                getHeight() / 3
            );
            scrollTo(
                0,
                Math.max(
                    0,
                    child.getTop()
                        + Math.round(
                        child.getHeight()
                            * visibleFraction
                    )
                        - focus
                )
            );
            // The flag clears only after scrollTo, so the listener ignored that scroll; the single
            // report comes below.
            restoring = false;
            updateImages();
            onPositionChanged.run();
        });
    }

    /**
     * The total counts the block views, as blockIndex does, and is at least 1, so an empty item
     * never reports zero blocks.
     */
    ContentProgress progress() {
        return ContentProgress.mixed(
            item.optString("id"),
            blockIndex(),
            Math.max(1, column.getChildCount()),
            atEnd()
        );
    }

    /**
     * True when the viewport bottom is within 2 px of the column's bottom. For example, column
     * 5000 and height 900 give true from scrollY 4098. It is false before layout and after destroy
     * has removed the column.
     */
    boolean atEnd() {
        View child = getChildAt(0);
        return child != null
            && getHeight() > 0
            && getScrollY()
            + getHeight()
            >= child.getHeight() - 2;
    }

    /**
     * A forward move at the end runs onNextChapter instead of scrolling, or does nothing when
     * "autoNextChapter" is off (it defaults to on). Any other move smooth-scrolls by the delta
     * truncated to int.
     */
    void forward(float delta) {
        if (
            delta > 0
                && atEnd()
        ) {
            if (
                AppSettings.prefs(
                    getContext()
                )
                    .getBoolean(
                        "autoNextChapter",
                        true
                    )
            )
                onNextChapter.run();
            return;
        }
        smoothScrollBy(
            0,
            (int) delta
        );
    }

    /**
     * Keeps images decoded from two viewports above to three below. For example, height 1000 and
     * scrollY 5000 give the range 3000–8000; images touching it load and the rest release their
     * bitmaps.
     */
    void updateImages() {
        if (getHeight() <= 0) return;
        int top = getScrollY()
            - getHeight() * 2;
        int bottom = getScrollY()
            + getHeight() * 3;
        for (
            BlockImage image : images
        ) {
            if (
                image.getBottom() >= top
                    && image.getTop() <= bottom
            )
                image.load();
            else image.unload();
        }
    }

    /**
     * closed is set first so pending posts and the listener return early. Bitmaps are released
     * before the views are removed.
     */
    void destroy() {
        closed = true;
        restoring = false;
        onReady = () -> {
        };
        onPositionChanged = () -> {
        };
        onNextChapter = () -> {
        };
        setOnScrollChangeListener(
            null
        );
        for (
            BlockImage image : images
        ) image.unload();
        removeAllViews();
        images.clear();
    }

    /**
     * Sizes itself from the declared dimensions, so layout and block positions stay fixed whether
     * or not a bitmap is decoded.
     */
    static final class BlockImage extends ImageView {
        final File file;
        final int sourceWidth;
        final int sourceHeight;
        Bitmap bitmap;

        BlockImage(
            Context context,
            File file,
            int width,
            int height,
            String alt
        ) {
            super(context);
            this.file = file;
            // Declared sizes below 1 become 1 so onMeasure never divides by zero.
            sourceWidth = Math.max(1, width);
            sourceHeight = Math.max(
                1,
                height
            );
            setScaleType(
                ScaleType.FIT_CENTER
            );
            setBackgroundColor(
                0xFF101621
            );
            setContentDescription(
                alt == null
                    || alt.trim()
                    .isEmpty()
                    ? "Изображение"
                    : alt
            );
        }

        /**
         * Height is width × sourceHeight / sourceWidth, computed in long and capped to 1–50000,
         * and the height spec is ignored. For example, width 1080 with a 800×1200 source gives
         * 1620. A zero width spec falls back to the source width.
         */
        @Override
        protected void onMeasure(
            int widthSpec,
            int heightSpec
        ) {
            int width = MeasureSpec.getSize(
                widthSpec
            );
            if (width <= 0)
                width = sourceWidth;
            int height = (int) Math.max(
                1,
                Math.min(
                    50_000,
                    (long) width
                        * sourceHeight
                        / sourceWidth
                )
            );
            setMeasuredDimension(
                width,
                height
            );
        }

        /**
         * Skips images that are already decoded, missing from disk, or not yet laid out. A
         * bounds-only pass reads the size, then the sample doubles until width ≤ 2× view width and
         * pixels ≤ 16,000,000. For example, 4000×3000 in a 1080 view gives a maximum of 2160, so
         * the sample is 2. RGB_565 uses 2 bytes per pixel with no alpha. A failed decode leaves
         * bitmap null, so a later call tries again.
         */
        void load() {
            if (
                bitmap != null
                    || !file.isFile()
                    || getWidth() <= 0
            )
                return;
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(
                file.getPath(),
                bounds
            );
            if (
                bounds.outWidth < 1
                    || bounds.outHeight < 1
            )
                return;
            int maxWidth = Math.max(
                1,
                getWidth() * 2
            );
            int sample = 1;
            while (
                bounds.outWidth / sample > maxWidth
                    || (long) bounds.outWidth / sample
                    * (bounds.outHeight / sample)
                    > 4_000_000L * 4L
            ) sample *= 2;
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = Math.max(
                1,
                sample
            );
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            bitmap = BitmapFactory.decodeFile(
                file.getPath(),
                options
            );
            if (bitmap != null)
                setImageBitmap(
                    bitmap
                );
        }

        /**
         * The drawable is detached before recycle so the view never draws a recycled bitmap.
         */
        void unload() {
            if (bitmap == null) return;
            setImageDrawable(null);
            bitmap.recycle();
            bitmap = null;
        }
    }
}
