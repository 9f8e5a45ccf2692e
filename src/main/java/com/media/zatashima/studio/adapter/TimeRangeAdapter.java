/*
 * Lists sticker items, each row showing a thumbnail and a range slider that sets the frames on
 * which the sticker appears. The slider uses 1-based frame numbers while StickerItem stores
 * 0-based frames, so the adapter adds one when showing a value and subtracts one when storing it.
 * Each change updates the item in place and calls RangeChangeListener.onRangeChanged.
 */
package com.media.zatashima.studio.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.media.zatashima.studio.decoration.StickerItem;
import com.media.zatashima.studio.view.seekbar.widgets.CrystalRangeSeekbar;

import java.util.List;

import pro.gif.videotogif.gifeditor.gifmaker.R;

public class TimeRangeAdapter extends BaseAdapter {

    private final List<StickerItem> items;
    private final Context context;
    /**
     * Highest slider value; setMaxRange must be called before rows are built, or the maximum stays
     * 0.
     */
    private int maxRange;
    private final RangeChangeListener changeListener;

    public TimeRangeAdapter(Context c, List<StickerItem> st, RangeChangeListener listener) {
        items = st;
        context = c;
        changeListener = listener;
    }

    public void setMaxRange(int range) {
        maxRange = range;
    }

    @Override
    public int getCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return items != null ? items.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Inflates a new row on every call, whatever convertView holds, and binds fresh listeners to
     * this row's item.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(context);
        convertView = inflater.inflate(R.layout.time_to_show, null);

        TextView tv1 = (TextView) convertView.findViewById(R.id.text_start);
        TextView tv2 = (TextView) convertView.findViewById(R.id.text_end);

        ImageView iv = (ImageView) convertView.findViewById(R.id.thumb);
        CrystalRangeSeekbar sb = (CrystalRangeSeekbar) convertView.findViewById(R.id.rangeSeekbar);

        StickerItem s = items.get(position);
        // A start frame of 0 is shown as "1".
        tv1.setText((s.getStartFrame() + 1) + "");
        tv2.setText((s.getEndFrame() + 1) + "");
        iv.setImageBitmap(s.thumbnail);

        sb.setMinValue(1.0F).setMaxValue(maxRange).setMinStartValue(s.getStartFrame() + 1)
                .setMaxStartValue(s.getEndFrame() + 1).apply();

        sb.setOnRangeSeekbarChangeListener((minValue, maxValue) -> {
            tv1.setText(minValue.intValue() + "");
            tv2.setText(maxValue.intValue() + "");

            // A slider value of 5 is stored as frame 4; this runs on every move while dragging.
            s.setStartFrame(minValue.intValue() - 1);
            s.setEndFrame(maxValue.intValue() - 1);

            if (changeListener != null)
                changeListener.onRangeChanged();
        });

        // Writes the final values again when the drag ends and notifies once more.
        sb.setOnRangeSeekbarFinalValueListener((minValue, maxValue) -> {
            s.setStartFrame(minValue.intValue() - 1);
            s.setEndFrame(maxValue.intValue() - 1);

            if (changeListener != null)
                changeListener.onRangeChanged();
        });

        return convertView;
    }

    public interface RangeChangeListener {
        void onRangeChanged();
    }
}
