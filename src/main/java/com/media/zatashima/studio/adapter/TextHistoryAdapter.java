/*
 * Lists saved TextInfo entries, drawing each one as a preview in an AddTextView that ignores
 * touches and clicks, with a delete button beside it. Row views are reused through a holder kept
 * in each view's tag. A delete removes the entry from the shared list at once and asks
 * TextInfo.delete to finish. When delete calls back, the list is refreshed on the UI thread.
 */
package com.media.zatashima.studio.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.media.zatashima.studio.model.TextInfo;
import com.media.zatashima.studio.view.AddTextView;

import java.util.ArrayList;

import pro.gif.videotogif.gifeditor.gifmaker.R;

public class TextHistoryAdapter extends BaseAdapter {

    private final Context context;
    /**
     * The caller's list, shared and edited in place by deletes; null counts as empty.
     */
    private ArrayList<TextInfo> textItems = null;
    private final LayoutInflater inflater;

    public TextHistoryAdapter(Context context, ArrayList<TextInfo> textItems) {
        this.context = context;
        this.textItems = textItems;
        inflater = LayoutInflater.from(context);

        context.getResources().getColor(R.color.active_color);
    }

    @Override
    public int getCount() {
        if (textItems == null) return 0;
        return textItems.size();
    }

    @Override
    public Object getItem(int position) {
        return textItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        TextViewHolder holder;
        // A new row is inflated only when no recycled view is offered; recycled rows get their
        // holder back from the tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.text_history_item, null, false);
            holder = new TextViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (TextViewHolder) convertView.getTag();
        }

        holder.overlay.applyTextInfo(textItems.get(position));
        // Only the first row hides its top divider.
        holder.divider.setVisibility(position == 0 ? View.INVISIBLE : View.VISIBLE);
        holder.overlay.setHandleTouchEvent(false);
        holder.overlay.setClickable(false);

        // The position is captured at bind time, and the context must be an Activity for the cast.
        // The refresh is posted with runOnUiThread, so it runs on the UI thread whichever thread
        // delete calls back on.
        holder.deleteButton.setOnClickListener(view -> textItems.remove(position).delete(() -> {
            ((Activity) context).runOnUiThread(TextHistoryAdapter.this::notifyDataSetChanged);
        }));

        return convertView;
    }

    private static class TextViewHolder {
        private final AddTextView overlay;
        private final ImageView deleteButton;
        private final View divider;

        private TextViewHolder(View view) {
            overlay = (AddTextView) view.findViewById(R.id.add_text_overlay);
            deleteButton = (ImageView) view.findViewById(R.id.delete);
            divider = view.findViewById(R.id.top_divider);
        }
    }
}
