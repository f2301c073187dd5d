/*
 * Platform array adapter whose row and dropdown views are passed to Localization.translateTree
 * every time they are produced, so list and spinner items built from it go through Localization;
 * the constructors only forward to the platform ones.
 */
package me.zaza.reader;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

class ArrayAdapter<T> extends android.widget.ArrayAdapter<T> {
    ArrayAdapter(Context context, int resource) { super(context, resource); }

    ArrayAdapter(Context context, int resource, int textViewResourceId) {
        super(context, resource, textViewResourceId);
    }

    ArrayAdapter(Context context, int resource, T[] objects) { super(context, resource, objects); }

    ArrayAdapter(Context context, int resource, int textViewResourceId, T[] objects) {
        super(context, resource, textViewResourceId, objects);
    }

    ArrayAdapter(Context context, int resource, List<T> objects) { super(context, resource, objects); }

    ArrayAdapter(Context context, int resource, int textViewResourceId, List<T> objects) {
        super(context, resource, textViewResourceId, objects);
    }

    /**
     * Translation runs after super has filled the view, including a recycled convertView, so the
     * text set for this position is what gets translated.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        Localization.translateTree(view);
        return view;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        View view = super.getDropDownView(position, convertView, parent);
        Localization.translateTree(view);
        return view;
    }
}
