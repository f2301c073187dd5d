/*
 * Wraps android.widget.Toast so that text given as a CharSequence passes through
 * Localization.text, and a custom view passes through Localization.translateTree. Text given as a
 * resource id and every other call go straight to the wrapped toast. The context is kept only so
 * that later setText calls can localize their text.
 */
package me.zaza.reader;

import android.content.Context;
import android.view.View;

final class Toast {
    /**
     * The duration constants are copied from the platform class, so callers can use this wrapper
     * without importing android.widget.Toast.
     */
    static final int LENGTH_SHORT = android.widget.Toast.LENGTH_SHORT;
    static final int LENGTH_LONG = android.widget.Toast.LENGTH_LONG;

    private final Context context;
    private final android.widget.Toast delegate;

    private Toast(Context context, android.widget.Toast delegate) {
        this.context = context;
        this.delegate = delegate;
    }

    static Toast makeText(Context context, CharSequence text, int duration) {
        return new Toast(context, android.widget.Toast.makeText(context, Localization.text(context, text), duration));
    }

    static Toast makeText(Context context, int resourceId, int duration) {
        return new Toast(context, android.widget.Toast.makeText(context, resourceId, duration));
    }

    void show() { delegate.show(); }

    void cancel() { delegate.cancel(); }

    void setText(CharSequence text) { delegate.setText(Localization.text(context, text)); }

    /**
     * A resource id goes straight to the platform without passing through Localization.
     */
    void setText(int resourceId) { delegate.setText(resourceId); }

    void setDuration(int duration) { delegate.setDuration(duration); }

    int getDuration() { return delegate.getDuration(); }

    void setGravity(int gravity, int xOffset, int yOffset) { delegate.setGravity(gravity, xOffset, yOffset); }

    void setMargin(float horizontalMargin, float verticalMargin) { delegate.setMargin(horizontalMargin, verticalMargin); }

    void setView(View view) {
        delegate.setView(view);
        // The view is translated only after it has been handed to the toast.
        Localization.translateTree(view);
    }

    View getView() { return delegate.getView(); }
}
