/*
 * Shows the typefaces of the given list in a grid. Each cell is a plain centred "Aa" TextView
 * built in code, so no layout file is inflated. Selection is only an index compared per position
 * in getView. setSelectedIndex redraws every cell, so the old cell loses its highlight.
 */
package com.media.zatashima.studio.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import pro.gif.videotogif.gifeditor.gifmaker.R;

/**
 * The font grid of the text panel: one cell per font showing a sample in it, the selected one in
 * the active colour.
 */
public class FontAdapter extends BaseAdapter {

    private final Context context;
    private final ArrayList<Typeface> fonts;
    /**
     * Starts at 0, so the first font is highlighted. An index outside the list highlights no cell.
     */
    private int selectedIndex = 0;

    public FontAdapter(Context context, ArrayList<Typeface> fonts) {
        this.context = context;
        this.fonts = fonts;
    }

    public void setSelectedIndex(int index) {
        selectedIndex = index;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // A null list gives an empty grid rather than an exception.
        return fonts == null ? 0 : fonts.size();
    }

    @Override
    public Object getItem(int position) {
        // A null list or an out-of-range position yields null, which getView then passes on as the
        // typeface.
        return fonts == null || position < 0 || position >= fonts.size() ? null : fonts.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView cell;
        // A recycled cell keeps the height, gravity, size and sample text set when it was made.
        // Only the typeface and colour are refreshed on each bind.
        if (convertView instanceof TextView) {
            cell = (TextView) convertView;
        } else {
            cell = new TextView(context);
            int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48,
                    context.getResources().getDisplayMetrics());
            cell.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
            cell.setGravity(Gravity.CENTER);
            cell.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            cell.setText("Aa");
        }
        cell.setTypeface((Typeface) getItem(position));
        cell.setTextColor(context.getResources().getColor(
                position == selectedIndex ? R.color.active_color : R.color.bottom_normal_text));
        return cell;
    }
}
