package com.media.zatashima.studio.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import pro.gif.videotogif.gifeditor.gifmaker.R;

/**
 * The colour grid of the text panel: thirteen fixed colours and, in the last cell (13), a rainbow
 * that stands for the free colour picker. The selected cell is ringed in the active colour.
 */
public class ColorAdapter extends BaseAdapter {

    /** Index of the cell that opens the colour picker. */
    private static final int PICKER_CELL = 13;

    private static final int[] COLORS = {
            0xFFF44336, 0xFFE91E63, 0xFF9C27B0, 0xFF3F51B5, 0xFF2196F3, 0xFF00BCD4, 0xFF009688,
            0xFF4CAF50, 0xFFFFEB3B, 0xFFFF9800, 0xFF795548, 0xFF000000, 0xFFFFFFFF,
            // The picker cell's own colour, used until something is picked.
            0xFF808080};

    private final Context context;
    private final int cellSize;
    private int selectedIndex = 12;

    public ColorAdapter(Context context) {
        this.context = context;
        cellSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 36,
                context.getResources().getDisplayMetrics());
    }

    public int getColor(int position) {
        return COLORS[Math.max(0, Math.min(COLORS.length - 1, position))];
    }

    public void setSelectedIndex(int index) {
        selectedIndex = index;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return COLORS.length;
    }

    @Override
    public Object getItem(int position) {
        return getColor(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View cell = convertView;
        if (cell == null) {
            cell = new View(context);
            cell.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, cellSize));
        }
        int ring = Math.max(2, cellSize / 12);
        GradientDrawable dot = new GradientDrawable();
        dot.setShape(GradientDrawable.OVAL);
        if (position == PICKER_CELL) {
            dot.setGradientType(GradientDrawable.SWEEP_GRADIENT);
            dot.setColors(new int[]{Color.RED, Color.YELLOW, Color.GREEN, Color.CYAN, Color.BLUE,
                    Color.MAGENTA, Color.RED});
        } else {
            dot.setColor(COLORS[position]);
        }
        dot.setStroke(ring, position == selectedIndex
                ? context.getResources().getColor(R.color.active_color) : 0x40808080);
        cell.setBackground(dot);
        return cell;
    }
}
