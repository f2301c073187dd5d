/*
 * Wraps the platform alert dialog and its builder so that every title, message, button label, list
 * item and custom view passed in as text or as a view goes through Localization before the
 * platform dialog sees it. Callers build with the nested Builder, whose create pairs a platform
 * dialog with the builder's context. All other calls forward to that platform instance. Showing
 * must go through show here, because only that path hands the window's decor view to
 * Localization.install. Overloads that take resource ids skip Localization and go straight to the
 * platform.
 */
package me.zaza.reader;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;

final class AlertDialog implements DialogInterface {
    /**
     * Re-exported platform button ids, so callers of getButton and setButton need not import the
     * platform dialog class; the values are identical and pass through unchanged.
     */
    static final int BUTTON_NEGATIVE = android.app.AlertDialog.BUTTON_NEGATIVE;
    static final int BUTTON_NEUTRAL = android.app.AlertDialog.BUTTON_NEUTRAL;
    static final int BUTTON_POSITIVE = android.app.AlertDialog.BUTTON_POSITIVE;

    /**
     * The context given to the Builder; every Localization.text call uses it, and getContext
     * returns it rather than the platform dialog's own context.
     */
    private final Context context;
    private final android.app.AlertDialog delegate;

    private AlertDialog(Context context, android.app.AlertDialog delegate) {
        this.context = context;
        this.delegate = delegate;
    }

    @Override public void cancel() { delegate.cancel(); }
    @Override public void dismiss() { delegate.dismiss(); }

    /**
     * The platform show runs first and install second, so Localization.install receives the decor
     * view of a dialog that is already displayed; a second call runs install again.
     */
    void show() {
        delegate.show();
        install();
    }

    boolean isShowing() { return delegate.isShowing(); }
    Button getButton(int which) { return delegate.getButton(which); }
    ListView getListView() { return delegate.getListView(); }
    Window getWindow() { return delegate.getWindow(); }
    Context getContext() { return context; }

    void setOnShowListener(OnShowListener listener) { delegate.setOnShowListener(listener); }
    void setOnDismissListener(OnDismissListener listener) { delegate.setOnDismissListener(listener); }
    void setOnCancelListener(OnCancelListener listener) { delegate.setOnCancelListener(listener); }
    void setOnKeyListener(OnKeyListener listener) { delegate.setOnKeyListener(listener); }
    void setCancelable(boolean cancelable) { delegate.setCancelable(cancelable); }
    void setCanceledOnTouchOutside(boolean cancel) { delegate.setCanceledOnTouchOutside(cancel); }

    /**
     * Both setters pass text changed after creation through Localization.text with the stored
     * context, the same way the Builder handles it before creation.
     */
    void setTitle(CharSequence text) { delegate.setTitle(Localization.text(context, text)); }
    void setMessage(CharSequence text) { delegate.setMessage(Localization.text(context, text)); }

    /**
     * Unlike Builder.setView, the view is attached first and translated afterwards; in both cases
     * the whole tree goes to Localization.translateTree.
     */
    void setView(View view) {
        delegate.setView(view);
        Localization.translateTree(view);
    }

    /**
     * which takes one of the BUTTON_ constants above; only the label goes through Localization,
     * and the listener is passed as is.
     */
    void setButton(int which, CharSequence text, OnClickListener listener) {
        delegate.setButton(which, Localization.text(context, text), listener);
    }

    /**
     * Skips Localization.install when the platform dialog has no window, so show never
     * dereferences a null window.
     */
    private void install() {
        if (delegate.getWindow() != null) Localization.install(delegate.getWindow().getDecorView());
    }

    /**
     * Mirrors the platform builder method for method and returns this for chaining; each
     * CharSequence argument is localized when it is set, not at create time.
     */
    static final class Builder {
        private final Context context;
        private final android.app.AlertDialog.Builder delegate;

        Builder(Context context) {
            this.context = context;
            delegate = new android.app.AlertDialog.Builder(context);
        }

        Builder(Context context, int theme) {
            this.context = context;
            delegate = new android.app.AlertDialog.Builder(context, theme);
        }

        Context getContext() { return context; }
        Builder setTitle(CharSequence title) { delegate.setTitle(Localization.text(context, title)); return this; }
        /**
         * Resource-id overloads like this one are forwarded untouched; the platform resolves the
         * id itself, so Localization never sees the resulting text.
         */
        Builder setTitle(int title) { delegate.setTitle(title); return this; }
        Builder setCustomTitle(View view) { Localization.translateTree(view); delegate.setCustomTitle(view); return this; }
        Builder setMessage(CharSequence message) { delegate.setMessage(Localization.text(context, message)); return this; }
        Builder setMessage(int message) { delegate.setMessage(message); return this; }
        Builder setIcon(int icon) { delegate.setIcon(icon); return this; }
        Builder setIcon(Drawable icon) { delegate.setIcon(icon); return this; }
        Builder setIconAttribute(int icon) { delegate.setIconAttribute(icon); return this; }

        Builder setPositiveButton(CharSequence text, OnClickListener listener) {
            delegate.setPositiveButton(Localization.text(context, text), listener); return this;
        }

        Builder setPositiveButton(int text, OnClickListener listener) { delegate.setPositiveButton(text, listener); return this; }

        Builder setNegativeButton(CharSequence text, OnClickListener listener) {
            delegate.setNegativeButton(Localization.text(context, text), listener); return this;
        }

        Builder setNegativeButton(int text, OnClickListener listener) { delegate.setNegativeButton(text, listener); return this; }

        Builder setNeutralButton(CharSequence text, OnClickListener listener) {
            delegate.setNeutralButton(Localization.text(context, text), listener); return this;
        }

        Builder setNeutralButton(int text, OnClickListener listener) { delegate.setNeutralButton(text, listener); return this; }
        Builder setItems(CharSequence[] items, OnClickListener listener) { delegate.setItems(localized(items), listener); return this; }
        Builder setItems(int items, OnClickListener listener) { delegate.setItems(items, listener); return this; }
        Builder setAdapter(ListAdapter adapter, OnClickListener listener) { delegate.setAdapter(adapter, listener); return this; }

        Builder setSingleChoiceItems(CharSequence[] items, int checked, OnClickListener listener) {
            delegate.setSingleChoiceItems(localized(items), checked, listener); return this;
        }

        Builder setSingleChoiceItems(int items, int checked, OnClickListener listener) {
            delegate.setSingleChoiceItems(items, checked, listener); return this;
        }

        Builder setSingleChoiceItems(ListAdapter adapter, int checked, OnClickListener listener) {
            delegate.setSingleChoiceItems(adapter, checked, listener); return this;
        }

        Builder setMultiChoiceItems(CharSequence[] items, boolean[] checked, OnMultiChoiceClickListener listener) {
            delegate.setMultiChoiceItems(localized(items), checked, listener); return this;
        }

        Builder setMultiChoiceItems(int items, boolean[] checked, OnMultiChoiceClickListener listener) {
            delegate.setMultiChoiceItems(items, checked, listener); return this;
        }

        Builder setView(View view) { Localization.translateTree(view); delegate.setView(view); return this; }
        Builder setView(int layout) { delegate.setView(layout); return this; }
        Builder setCancelable(boolean cancelable) { delegate.setCancelable(cancelable); return this; }
        Builder setOnCancelListener(OnCancelListener listener) { delegate.setOnCancelListener(listener); return this; }
        Builder setOnDismissListener(OnDismissListener listener) { delegate.setOnDismissListener(listener); return this; }
        Builder setOnKeyListener(OnKeyListener listener) { delegate.setOnKeyListener(listener); return this; }
        Builder setOnItemSelectedListener(AdapterView.OnItemSelectedListener listener) { delegate.setOnItemSelectedListener(listener); return this; }

        /**
         * Each call wraps a fresh platform dialog from the same delegate builder together with
         * this builder's context.
         */
        AlertDialog create() {
            return new AlertDialog(context, delegate.create());
        }

        /**
         * Uses the wrapper's show rather than the platform's, so install also runs for dialogs
         * opened this way.
         */
        AlertDialog show() {
            AlertDialog dialog = create();
            dialog.show();
            return dialog;
        }

        /**
         * Returns a new array of the same length and order, leaving the caller's array untouched,
         * with each entry passed through Localization.text; a null array stays null, so the
         * platform receives what it would have received without this step.
         */
        private CharSequence[] localized(CharSequence[] values) {
            if (values == null) return null;
            CharSequence[] result = new CharSequence[values.length];
            for (int i = 0; i < values.length; ++i) result[i] = Localization.text(context, values[i]);
            return result;
        }
    }
}
