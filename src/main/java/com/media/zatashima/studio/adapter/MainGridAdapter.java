/*
 * Drives the main grid of SavedItem entries, grouped under header rows. Items that report
 * isTrimmed are headers showing a date label and edit count, and the rest are thumbnail cells. Two
 * lists are kept: allItems holds every entry in order, and items holds what is on screen, where a
 * collapsed header hides its children. Tapping a header removes its children or inserts them again
 * as clones taken from allItems at the header's getPosition offset. Taps and long presses on
 * thumbnails go to the ItemClickListener, and the cell's selection overlay is then refreshed from
 * the item.
 */
package com.media.zatashima.studio.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;


import com.bumptech.glide.BitmapRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.gms.ads.AdView;
import com.media.zatashima.studio.model.SavedItem;
import com.media.zatashima.studio.utils.StudioUtils;
import com.media.zatashima.studio.view.ItemClickListener;
import com.media.zatashima.studio.view.ClickTouchListener;

import java.util.ArrayList;

import pro.gif.videotogif.gifeditor.gifmaker.R;

public class MainGridAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final Context context;
    private final ItemClickListener listener;
    /**
     * The on-screen list, kept by reference from setItems, so expanding, collapsing and removeItem
     * also change the caller's list.
     */
    private ArrayList<SavedItem> items = new ArrayList<>();
    /**
     * Full ordered copy made in setItems. Expanding reads children from it by index, so headers
     * and children must stay in their original order.
     */
    private final ArrayList<SavedItem> allItems = new ArrayList<>();

    public MainGridAdapter(Context context, ItemClickListener listener) {
        this.context = context;
        this.listener = listener;
    }

    private void setForegroundVisible(ThumbViewHolder holder, boolean selected) {
        holder.getForeground().setVisibility((selected) ? View.VISIBLE : View.GONE);
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Type 1 is a header and type 2 a thumbnail. isHeaderAt applies the same isTrimmed test.
        if (items.get(position).isTrimmed()) {
            return 1;
        }
        return 2;
    }

    /**
     * Returns the index before removal, or -1 if the item is absent. Sends no notify and leaves
     * allItems without the item (or the original it was cloned from on expanding: same path).
     */
    public int removeItem(SavedItem item) {
        int index = items.indexOf(item);
        items.remove(item);
        allItems.removeIf(saved -> saved == item || saved.getPath() != null && saved.getPath().equals(item.getPath()));
        return index;
    }

    public void setItems(ArrayList<SavedItem> items) {
        this.items = items;
        allItems.clear();
        allItems.addAll(items);
        notifyDataSetChanged();
    }

    public void clearItems() {
        // The list is emptied before the notify so the grid reads a size of 0. allItems is cleared
        // afterwards.
        items.clear();
        notifyDataSetChanged();
        allItems.clear();
    }

    /**
     * Every item, those of folded groups too (allItems), for rebuilding the groups.
     */
    public ArrayList<SavedItem> getItems() {
        return allItems;
    }

    public SavedItem getItem(int selectedPosition) {
        // Positions refer to items, the visible list, not to allItems.
        if (items != null && selectedPosition >= 0 && selectedPosition < items.size()) {
            return items.get(selectedPosition);
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        // The id is the visible position, so it shifts when groups above are expanded or
        // collapsed.
        return position;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {

        if (viewType == 1) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.header_item, parent, false);
            final HeaderViewHolder header_holder = new HeaderViewHolder(view);
            header_holder.headerLayout.setOnClickListener(v -> {
                // getAdapterPosition gives the header's current index even after groups above it
                // have been expanded or collapsed, which a bind-time position would not.
                int position = header_holder.getAdapterPosition();
                if (position < 0 || position >= items.size()) {
                    return;
                }
                SavedItem item = items.get(position);
                // The edit count is the number of children that follow this header.
                int count = item.getEditCount();
                int itemsLength = items.size();
                int firstChild = position + 1;
                // the group is expanded when the next item is not a header
                if (itemsLength != firstChild && !items.get(firstChild).isTrimmed()) {
                    header_holder.headerArrow.animate().rotation(0).setDuration(StudioUtils.animationDuration).start();
                    // Removes at firstChild count times, because each removal shifts the next
                    // child into that slot. A header at 3 with count 2 removes the items at 4 and
                    // 5 and reports a range starting at 4 with length 2.
                    for (int i = firstChild; i <= position + count; i++)
                        items.remove(firstChild);
                    notifyItemRangeRemoved(firstChild, count);
                } else {
                    header_holder.headerArrow.animate().rotation(180).setDuration(StudioUtils.animationDuration).start();
                    // pos is the header's index in allItems, so its children are allItems[pos+1]
                    // through allItems[pos+count]. Each is cloned, so the visible child is a
                    // separate object, and removeItem's path match still finds its allItems entry.
                    int pos = item.getPosition();
                    for (int i = 1; i <= count; i++) {
                        try {
                            items.add(position + i, (SavedItem) allItems.get(pos + i).clone());
                        } catch (CloneNotSupportedException ignored) {

                        }
                    }
                    // Reports the inserted block as starting right after the header.
                    notifyItemRangeInserted(firstChild, count);
                }
            });

            return header_holder;
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.main_grid_item, parent, false);
            final ThumbViewHolder holder = new ThumbViewHolder(view);
            holder.itemView.setOnTouchListener(new ClickTouchListener(context) {
                @Override
                protected void onSingleTap(View v) {
                    super.onSingleTap(v);
                    // Reads the current position at tap time and ignores taps on a holder that is
                    // unbound or whose position lies past the list.
                    int position = holder.getAdapterPosition();
                    if (position >= items.size() || position < 0) {
                        return;
                    }
                    if (listener != null) {
                        listener.onItemClick(v, position);
                    }
                    // The overlay is refreshed after the listener runs, so it shows any change the
                    // listener made to isSelected.
                    setForegroundVisible(holder, items.get(position).isSelected());
                }

                @Override
                protected void onLongPress(View v) {
                    super.onLongPress(v);
                    int position = holder.getAdapterPosition();
                    if (position >= items.size() || position < 0) {
                        return;
                    }
                    if (listener != null) {
                        listener.onItemLongClick(v, position);
                    }
                    // The size is checked again after the listener call, so the read below stays
                    // in range even if the list changed during that call.
                    if (position < items.size()) {
                        setForegroundVisible(holder, items.get(position).isSelected());
                    }
                }
            });
            return holder;
        }
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        int viewType = getItemViewType(position);
        if (viewType == 1) {
            HeaderViewHolder header_holder = (HeaderViewHolder) holder;
            String headerText = items.get(position).getDateText();
            // The label is the date text followed by the child count in parentheses, so a count of
            // 3 adds "(3)".
            header_holder.headerText.setText(headerText + "(" + items.get(position).getEditCount() + ")");
            // The arrow sits at 0 degrees for a closed group and 180 for an open one, using the
            // same next-item test as the click handler.
            if (items.size() == position + 1 || items.get(position + 1).isTrimmed()) {
                header_holder.headerArrow.setRotation(0);
            } else {
                header_holder.headerArrow.setRotation(180);
            }
            // The header's AdView shows only when the item is exported and the view's tag is a
            // Boolean true. Anything else, a missing tag included, hides it.
            if (items.get(position).isExported() && (header_holder.adView.getTag() != null) && (header_holder.adView.getTag() instanceof Boolean) && (Boolean) header_holder.adView.getTag()) {
                header_holder.adView.setVisibility(View.VISIBLE);
            } else {
                header_holder.adView.setVisibility(View.GONE);
            }
        } else {
            ThumbViewHolder thumbViewHolder = (ThumbViewHolder) holder;
            SavedItem item = items.get(position);
            // The thumbnail is loaded from getFolder, not from getPath.
            BitmapRequestBuilder requestBuilder = Glide.with(context).load(item.getFolder()).asBitmap();

            requestBuilder.placeholder(R.drawable.empty_item_bg);
            requestBuilder.error(R.drawable.ic_error_outline_white);

            requestBuilder.diskCacheStrategy(DiskCacheStrategy.RESULT);


            requestBuilder.fitCenter();

            requestBuilder.dontAnimate();

            requestBuilder.fallback(75);

            requestBuilder.override(StudioUtils.previewSize, StudioUtils.previewSize);
            requestBuilder.into(thumbViewHolder.getThumbnail());

            // Set on every bind so that a recycled cell does not keep another item's overlay.
            setForegroundVisible(thumbViewHolder, item.isSelected());
        }
    }

    public boolean isHeaderAt(int position) {
        // Out-of-range positions give false instead of throwing.
        if (position >= items.size() || position < 0) {
            return false;
        }
        return (items.get(position).isTrimmed());
    }


    static class HeaderViewHolder extends RecyclerView.ViewHolder {
        TextView headerText;

        AppCompatImageView headerArrow;
        AdView adView;
        View headerLayout;
        AppCompatCheckBox checkBox;

        public HeaderViewHolder(View view) {
            super(view);
            headerLayout = view.findViewById(R.id.header_layout);
            headerText = (TextView) headerLayout.findViewById(R.id.header);
            headerArrow = (AppCompatImageView) headerLayout.findViewById(R.id.header_arrow);
            adView = (AdView) view.findViewById(R.id.adView);
            checkBox = (AppCompatCheckBox) view.findViewById(R.id.checkbox);
            // This adapter always hides the checkbox in header_item.
            checkBox.setVisibility(View.GONE);
        }
    }

    class ThumbViewHolder extends RecyclerView.ViewHolder {

        private final ImageView thumbnail, foreground;

        private ThumbViewHolder(View view) {
            super(view);
            thumbnail = (ImageView) view.findViewById(R.id.thumbnail);
            thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
            foreground = (ImageView) view.findViewById(R.id.foreground);
        }

        public ImageView getForeground() {
            return foreground;
        }

        public ImageView getThumbnail() {
            return thumbnail;
        }
    }
}
