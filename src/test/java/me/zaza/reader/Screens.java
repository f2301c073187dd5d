/*
 * Test helpers that read and drive a screen as a person would: run posted work, list the visible
 * texts of the content frame, find a view by its text and click it.
 */
package me.zaza.reader;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

final class Screens {
    private Screens() {}

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Every visible text in the content frame, one a line. */
    static String screen(MainActivity activity) {
        idle();
        StringBuilder out = new StringBuilder();
        collect(activity.content, out);
        return out.toString();
    }

    static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) out.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
    }

    /** The first visible view whose text is label; "" finds the first empty text field. */
    static View find(View view, String label) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && label.contentEquals(((TextView) view).getText())
                && (!label.isEmpty() || view instanceof EditText)) return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), label);
                if (found != null) return found;
            }
        return null;
    }

    /** Clicks the view, or the nearest parent that takes clicks, then lets posted work run. */
    static void click(View view) {
        assertNotNull(view);
        while (!view.hasOnClickListeners() && view.getParent() instanceof View) view = (View) view.getParent();
        view.performClick();
        idle();
    }
}
