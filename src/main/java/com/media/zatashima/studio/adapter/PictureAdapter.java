/*
 * Shows a grid of media thumbnails divided by group headers that can be folded and opened, and
 * tracks which pictures the user has selected. The full list is copied into `allPictures` by
 * setPictures, while `pictures` is the displayed list. A header click removes that header's
 * children from `pictures`, or inserts clones of them taken from `allPictures`. A MediaFile is a
 * header when isMarked() is true: getOpenCount() gives how many children follow it in
 * `allPictures`, and getPosition() gives where it sits there. Taps and header check boxes go
 * through toggleSelection or updateSelection, which edit `selectedPictures` by name, tell the
 * PictureActionListener, and then recompute the header check in updateGroupCheck.
 */
package com.media.zatashima.studio.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.BitmapRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import com.google.android.gms.ads.AdView;
import com.media.zatashima.studio.model.MediaFile;
import com.media.zatashima.studio.utils.StudioUtils;
import com.media.zatashima.studio.video.format.TimeFormatter;
import com.media.zatashima.studio.view.ClickTouchListener;

import java.util.ArrayList;
import java.util.List;

import pro.gif.videotogif.gifeditor.gifmaker.R;

public class PictureAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Used for toasts, resource lookups and as the Glide context.
     */
    private final Activity activity;
    /**
     * When true, getItemCount counts one extra row, and picture rows subtract one from the adapter
     * position to reach `pictures`.
     */
    private boolean showHeader = true;
    private PictureActionListener listener;
    /**
     * Shows the zoom button on non-video rows only when true.
     */
    private boolean showZoom = true;
    /**
     * When true, header rows show their plain text label instead of the check box, and
     * updateGroupCheck does nothing.
     */
    private boolean hideCheckboxes = false;
    // 2 is the view-only mode in which pictures show no check state
    private int viewMode = 1;
    /**
     * Selection cap: with a cap of 10 and 10 pictures selected, tapping an unselected picture only
     * shows a toast.
     */
    private final int maxSelectable;
    /**
     * Displayed list. setPictures stores the caller's list itself, so folding and opening groups
     * adds and removes entries in that same list.
     */
    private  List<MediaFile> pictures = new ArrayList<>();
    /**
     * Full copy of the last list given to setPictures, never folded; header positions from
     * getPosition() index into it.
     */
    private final List<MediaFile> allPictures = new ArrayList<>();
    /**
     * Selection, matched by getName(); setSelectedPictures can swap in the caller's list, which is
     * then edited in place.
     */
    private  List<MediaFile> selectedPictures = new ArrayList<MediaFile>();

    public PictureAdapter(Activity activity, int maxSelectable, int viewMode, boolean showHeader, boolean showZoom, boolean hideCheckboxes) {
        this.activity = activity;
        this.viewMode = viewMode;
        this.maxSelectable = maxSelectable;
        this.showHeader = showHeader;
        this.showZoom = showZoom;
        this.hideCheckboxes = hideCheckboxes;
    }

    /**
     * Carries both a plain text label and a check box with the same text; binding shows exactly
     * one of them and always hides the ad view.
     */
    static class HeaderViewHolder extends RecyclerView.ViewHolder {

        View headerLayout;
        TextView headerText;
        AppCompatImageView arrow;
        AdView adView;
        AppCompatCheckBox checkBox;

        public HeaderViewHolder(View view) {
            super(view);
            headerLayout = view.findViewById(R.id.header_layout);
            headerText = (TextView) headerLayout.findViewById(R.id.header);
            arrow = (AppCompatImageView) headerLayout.findViewById(R.id.header_arrow);
            adView = (AdView) view.findViewById(R.id.adView);
            checkBox = (AppCompatCheckBox) view.findViewById(R.id.checkbox);
        }
    }

    class PictureViewHolder extends RecyclerView.ViewHolder {
        ImageView picture;
        ImageView check;
        View itemView;
        View zoom;
        TextView gifLabel;
        TextView durationLabel;

        public PictureViewHolder(View v) {
            super(v);
            this.itemView = v;
            picture = (ImageView) v.findViewById(R.id.thumbnail);
            check = (ImageView) v.findViewById(R.id.check);
            zoom = v.findViewById(R.id.zoom);
            gifLabel = (TextView) v.findViewById(R.id.gif);
            durationLabel = (TextView) v.findViewById(R.id.video_duration);
        }
    }

    /**
     * Toggle the check box of the image + call listener updating gallery files
     *
     * @param picture Picture to add to or remove from the selected list
     */
    private void toggleSelection(PictureViewHolder holder, MediaFile picture) {
        // The check icon's selected flag, set by setCheckState, decides whether this tap adds or
        // removes, not a lookup in `selectedPictures`.
        boolean isDeselecting = holder.check.isSelected();
        boolean isChanged = false;
        // If a deselect finds no match by name, this value and isChanged true are what the
        // listener receives.
        int position = Integer.MAX_VALUE;

        // The cap only blocks adding; a selected picture can still be removed when the list is
        // full.
        if (selectedPictures.size() >= maxSelectable && !isDeselecting) {
            Toast.makeText(activity, activity.getString(R.string.unable_to_add_maximum_number_of_items_n_reached, maxSelectable), Toast.LENGTH_LONG).show();
        } else {
            // Starred pictures are neither added nor removed here; only the toast is shown.
            if (picture.isStarred()) {
                Toast.makeText(activity, activity.getString(R.string.alert_dialog_minimum_size_image), Toast.LENGTH_LONG).show();
            } else {
                // if the picture is already selected it gets deselected

                if (isDeselecting) {
                    // stays true only when the picture is not found in the selection
                    isChanged = true;
                    // Scans from the end and removes the last entry with the same name, reporting
                    // its old index.
                    for (int i = selectedPictures.size() - 1; i >= 0; i--) {
                        MediaFile mf = selectedPictures.get(i);
                        if (mf.getName().equals(picture.getName())) {
                            selectedPictures.remove(mf);
                            position = i;
                            isChanged = false;
                            break;
                        }
                    }
                } else { // otherwise the picture gets selected
                    // No name check runs here, unlike updateSelection; the icon state is what
                    // tells an add from a remove.
                    selectedPictures.add(picture);
                    position = selectedPictures.size() - 1;
                    isChanged = true;
                }

                // Flips the icon to the new state, with the fade from setCheckState.
                setCheckState(holder, !isDeselecting);

                // propagate selection change
                if (listener != null) {
                    listener.onSelectionChanged(selectedPictures, position, isChanged);
                }

                // The picture's own getPosition() is passed as the header index whose group check
                // gets recomputed.
                updateGroupCheck(picture.getPosition());
            }
        }
    }

    /**
     * Updates the selection list
     *
     * @param picture   Picture to update the selection
     * @param isSelecting Picture selected or deselected
     * @return false if the maximum number of items is reached
     */
    protected boolean updateSelection(MediaFile picture, boolean isSelecting) {
        // Returns false only when the cap blocks an add, and the header check-box loop stops
        // there: with a cap of 5, 4 selected and 3 unselected children, the first child is added,
        // the second returns false and the third is never tried.
        if (isSelecting) {
            if (selectedPictures.size() >= maxSelectable) {
                Toast.makeText(activity, activity.getString(R.string.unable_to_add_maximum_number_of_items_n_reached, maxSelectable), Toast.LENGTH_LONG).show();
                return false;
            }
            // Returns true so a header's loop carries on past a starred child.
            if (picture.isStarred()) {
                Toast.makeText(activity, activity.getString(R.string.alert_dialog_minimum_size_image), Toast.LENGTH_LONG).show();
                return true;
            }

            // skip if the picture is already selected
            for (int i = selectedPictures.size() - 1; i >= 0; i--) {
                MediaFile mf = selectedPictures.get(i);
                if (mf.getName().equals(picture.getName())) {
                    return true; // already exists
                }
            }

            selectedPictures.add(picture);
            // The reported index is the new last slot, e.g. 2 when the list grows to 3.
            int position = selectedPictures.size() - 1;

            if (listener != null) {
                listener.onSelectionChanged(selectedPictures, position, true);
            }

            return true;
        } else { // If deselecting
            // Removes the last entry with the same name; if none matches, nothing changes and the
            // listener is not called.
            for (int i = selectedPictures.size() - 1; i >= 0; i--) {
                MediaFile mf = selectedPictures.get(i);
                if (mf.getName().equals(picture.getName())) {
                    selectedPictures.remove(i);
                    if (listener != null) {
                        listener.onSelectionChanged(selectedPictures, i, false);
                    }
                    return true;
                }
            }
        }
        // Reached only by a deselect that found no match.
        return true;
    }

    /**
     * Update header item checkbox in relation to the items it contains (called when changing picture state)
     * Does not execute if checkboxes are hidden or in view-only mode
     *
     * @param previousHeaderPosition {@link MediaFile#getPosition()}
     */
    private void updateGroupCheck(int previousHeaderPosition) {
        if (hideCheckboxes || viewMode == 2) return;
        try {
            // Reads the header and its children from `allPictures`, where getPosition() points,
            // and refreshes the header's row where it stands in `pictures`. Any exception, such as
            // an index out of range, leaves the header state unchanged.
            MediaFile previousHeader = allPictures.get(previousHeaderPosition);
            // The header's children are the next getOpenCount() entries after it in `allPictures`.
            int count = previousHeader.getOpenCount();
            boolean isChecked = true;

            // check whether still all children are selected or not
            for (int i = 1; i <= count; i++) {
                MediaFile f = allPictures.get(previousHeaderPosition + i);
                if (!isSelected(f)) {
                    isChecked = false;
                    break;
                }
            }
            previousHeader.setChecked(isChecked);
            notifyItemChanged(pictures.indexOf(previousHeader));
        } catch (Exception ignored) {

        }
    }

    @Override
    public int getItemCount() {
        // With showHeader, 20 pictures give 21 rows.
        return this.showHeader ? pictures.size() + 1 : pictures.size();
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position, List<Object> payloads) {
        // Only picture rows with a non-null first payload take the partial path; all others fall
        // through to a full bind.
        if (payloads.size() > 0 && payloads.get(0) != null && holder instanceof PictureViewHolder) {
            // With showHeader, adapter position 5 reads `pictures` index 4.
            int dataPosition = showHeader ? position - 1 : position; // adjust for header
            MediaFile picture = pictures.get(dataPosition);

            // Partial UI updates, instead of the full rebind
            if (payloads.get(0).equals("UPDATE_CHECK_PAYLOAD")) {
                setCheckState((PictureViewHolder) holder, isSelected(picture));
                return;
            } else if (payloads.get(0).equals("UNCHECK_ALL_PAYLOAD")) {
                setCheckState((PictureViewHolder) holder, false);
                return;
            }
        }
        // The base implementation calls the two-argument onBindViewHolder, which does the full
        // bind.
        super.onBindViewHolder(holder, position, payloads);
    }

    public void setListener(PictureActionListener l) {
        this.listener = l;
    }

    /**
     * Change checkbox state for the specified holder
     *
     * @param check Selected or not
     */
    public void setCheckState(PictureViewHolder holder, boolean check) {
        // The selected flag is always written, even when the early returns below skip the
        // animation, because the next tap reads it.
        holder.check.setSelected(check);
        // When visibility already matches, no fade runs again, so rebinding an already checked row
        // leaves it still.
        if (check && holder.check.getVisibility() == View.VISIBLE) return;
        if (!check && holder.check.getVisibility() == View.GONE) return;

        holder.check.setVisibility(check ? View.VISIBLE : View.GONE);
        AlphaAnimation aa;
        if (check) aa = new AlphaAnimation(0.0f, 1.0f);
        else aa = new AlphaAnimation(1.0f, 0.0f);
        // Fade length comes from an integer resource and is the same in both directions.
        aa.setDuration(activity.getResources().getInteger(R.integer.short_animation_close));
        holder.check.startAnimation(aa);
    }

    /**
     * Change the current picture list of this adapter (all possible items).
     *
     * @param pictures pictures to set to this adapter's picture list
     */
    public void setPictures(List<MediaFile> pictures) {
        // Keeps the caller's list as the displayed list and copies it into `allPictures`, so later
        // folds leave `allPictures` complete.
        this.pictures = pictures;
        allPictures.clear();
        allPictures.addAll(pictures);
        notifyDataSetChanged();
    }

    /**
     * Check if a picture is selected.
     *
     * @return true if this picture is selected (is on selectedPictures)
     */
    public boolean isSelected(MediaFile picture) {
        // Linear scan by name; it runs for every bound picture row and for every child in
        // updateGroupCheck.
        for (MediaFile mf : selectedPictures) {
            if (mf.getName().equals(picture.getName())) return true;
        }
        return false;
    }

    @Override
    public long getItemId(int position) {
        // The id is the row position, so it changes whenever rows above are inserted or removed.
        return position;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        // getItemViewType returns 3 for picture rows, which take this branch.
        if (viewType != 1 && viewType != 2) {  // 1 means date header, 2 means other header
            final View pictureView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_picture, parent, false);
            final PictureViewHolder pictureHolder = new PictureViewHolder(pictureView);

            // The position is read at click time and used unchanged both as the `pictures` index
            // and as the reported position.
            pictureHolder.zoom.setOnClickListener(view -> {
                final int pos = pictureHolder.getAdapterPosition();
                listener.onZoomClick((View) view.getParent(), pictures.get(pos), pos);
            });

            // ClickTouchListener splits touches into single taps and long presses.
            pictureHolder.itemView.setOnTouchListener(new ClickTouchListener(activity) {
                @Override
                protected void onSingleTap(View view) {
                    super.onSingleTap(view);
                    final int pos = pictureHolder.getAdapterPosition();
                    // The bounds check drops taps on rows that have no adapter position, for which
                    // RecyclerView returns -1.
                    if (pos < PictureAdapter.this.pictures.size() && pos >= 0) {
                        // in view-only mode an unselected picture is handed to the listener instead
                        if (PictureAdapter.this.viewMode == 2 && PictureAdapter.this.listener != null) {
                            if (!PictureAdapter.this.isSelected(PictureAdapter.this.pictures.get(pos))) {
                                PictureAdapter.this.listener.onPictureClick(PictureAdapter.this.pictures.get(pos), view,
                                        PictureAdapter.this.showHeader ? pos - 1 : pos);
                                return;
                            }
                        }
                        // Outside view-only mode, or for an already selected picture in it, the
                        // tap toggles selection.
                        PictureAdapter.this.toggleSelection(pictureHolder, PictureAdapter.this.pictures.get(pos));
                    }
                }

                @Override
                protected void onLongPress(View view) {
                    super.onLongPress(view);
                    final int pos = pictureHolder.getAdapterPosition();
                    // Long press never toggles in view-only mode.
                    if (pos >= 0 && PictureAdapter.this.viewMode != 2) {
                        PictureAdapter.this.toggleSelection(pictureHolder, PictureAdapter.this.pictures.get(pos));
                    }
                }
            });

            return pictureHolder;
        }

        final View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.header_item, parent, false);
        final HeaderViewHolder holder = new HeaderViewHolder(v);

        final ImageView arrow = holder.arrow;
        if (viewType == 1) {
            arrow.setVisibility(View.VISIBLE);

            holder.headerLayout.setOnClickListener(view -> {
                final int pos = holder.getAdapterPosition();
                MediaFile item = pictures.get(pos);
                final int count = item.getOpenCount();

                // A group counts as folded when its header is the last row or is directly followed
                // by another header; that case opens it.
                if (pictures.size() == pos + 1 || pictures.get(pos + 1).isMarked()) {
                    // Open groups show the arrow at 180 degrees and folded ones at 0, the same
                    // rule binding applies.
                    holder.arrow.animate().rotation(180.0f).setDuration(StudioUtils.animationDuration).start();
                    final int startPositionOnAll = item.getPosition();

                    for (int i = 1; i <= count; i++) {
                        try {
                            // Example: a header shown at row 4 with getPosition() 10 and count 3
                            // gets clones of entries 11 to 13 inserted at rows 5 to 7. Clones keep
                            // check changes on shown rows out of `allPictures`.
                            pictures.add(pos + i, (MediaFile) allPictures.get(startPositionOnAll + i).clone());
                        } catch (CloneNotSupportedException ignored) {
                        }
                    }
                    notifyItemRangeInserted(pos + 1, count);
                } else {
                    holder.arrow.animate().rotation(0.0f).setDuration(StudioUtils.animationDuration).start();
                    // Removing at pos + 1 count times works because each removal moves the next
                    // child into that slot.
                    for (int i = pos + 1; i <= pos + count; i++) {
                        pictures.remove(pos + 1);
                    }
                    notifyItemRangeRemoved(pos + 1, count);
                }
            });
        } else {
            arrow.setVisibility(View.GONE);
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof HeaderViewHolder) {
            HeaderViewHolder headerViewHolder = (HeaderViewHolder) holder;

            // Headers with index 0 read as the date followed by the count in parentheses; others
            // read as the count followed by the R.string.images text.
            String headerText = pictures.get(position).getIndex() == 0 ?
                    pictures.get(position).getDateString() + "(" + pictures.get(position).getOpenCount() + ")" :
                    pictures.get(position).getOpenCount() + " " + activity.getResources().getString(R.string.images);

            headerViewHolder.headerText.setText(headerText);
            // Only date headers, index 0, are upper-cased.
            headerViewHolder.headerText.setAllCaps(pictures.get(position).getIndex() == 0);

            headerViewHolder.checkBox.setText(headerText);
            headerViewHolder.checkBox.setAllCaps(pictures.get(position).getIndex() == 0);
            // The old listener is removed first so that restoring the stored state while binding
            // does not trigger a selection change.
            headerViewHolder.checkBox.setOnCheckedChangeListener(null);
            headerViewHolder.checkBox.setChecked(pictures.get(position).isChecked());
            headerViewHolder.checkBox.setOnCheckedChangeListener((attachedCheckBox, isChecked) -> {

                try {
                    // The current adapter position: a group folded or opened above moves this row
                    // without binding it again.
                    final int headerPosition = holder.getAdapterPosition();
                    // Errors anywhere in this block, such as an out-of-range index, are swallowed
                    // by the outer catch and leave the rows as they are.
                    MediaFile previousHeader = pictures.get(headerPosition);
                    // Set first, but updateGroupCheck below recomputes it from the real selection,
                    // e.g. back to unchecked when the cap stopped some children.
                    previousHeader.setChecked(isChecked);
                    final int count = previousHeader.getOpenCount();
                    final int startPositionOnAll = previousHeader.getPosition();

                    for (int i = 1; i <= count; i++) {
                        try {
                            // Clones are compared by name in updateSelection, so a clone counts as
                            // the same picture as its original.
                            MediaFile m = (MediaFile) allPictures.get(startPositionOnAll + i).clone();
                            // Stops at the first child the cap refuses; children after it stay as
                            // they were.
                            if (!updateSelection(m, isChecked)) break;
                        } catch (CloneNotSupportedException ignored) {
                        }
                    }
                    // The payload only refreshes the check marks of the rows after the header,
                    // without reloading thumbnails.
                    notifyItemRangeChanged(headerPosition + 1, count, "UPDATE_CHECK_PAYLOAD");
                    updateGroupCheck(startPositionOnAll);
                } catch (Exception ignored) { }
            });

            // 0 degrees when the group is folded, 180 when it is open.
            headerViewHolder.arrow.setRotation((pictures.size() == position + 1 || pictures.get(position + 1).isMarked()) ? 0.0f : 180.0f);
            // The check box and the plain label are never visible together.
            headerViewHolder.checkBox.setVisibility(hideCheckboxes ||  viewMode == 2 ? View.GONE : View.VISIBLE);
            headerViewHolder.headerText.setVisibility(hideCheckboxes || viewMode == 2 ? View.VISIBLE : View.GONE);
            headerViewHolder.adView.setVisibility(View.GONE);
        } else {
            final PictureViewHolder pictureHolder = (PictureViewHolder) holder;
            // adjust for header
            int actualPosition = showHeader ? position - 1 : position;
            final MediaFile picture = pictures.get(actualPosition);
            String filePath = picture.getName();

            // The type is worked out from the file path; the values 4360 and 4361 below are the
            // ones this code branches on.
            int mType = StudioUtils.getMediaType(filePath);

            // 4360 is the video type
            if (mType != 4360) {
                pictureHolder.gifLabel.setVisibility(View.GONE);
                pictureHolder.durationLabel.setVisibility(View.GONE);
                // Non-video thumbnails load as square bitmaps of previewSize at normal priority,
                // with the transformed result cached on disk and placeholder and error drawables
                // set.
                BitmapRequestBuilder thumb = Glide.with(activity)
                        .load(filePath)
                        .asBitmap();
                thumb.placeholder(R.drawable.empty_item_bg);
                thumb.error(R.drawable.ic_error_outline_white);
                thumb.diskCacheStrategy(DiskCacheStrategy.RESULT);
                thumb.fallback(75);
                thumb.dontAnimate();
                thumb.fitCenter();
                thumb.priority(Priority.NORMAL);
                thumb.override(StudioUtils.previewSize, StudioUtils.previewSize);
                thumb.into(pictureHolder.picture);
                // Zoom appears only on non-video rows, and only when showZoom is set.
                pictureHolder.zoom.setVisibility(showZoom ? View.VISIBLE : View.GONE);
            } else { // videos show their duration instead of the zoom button
                pictureHolder.durationLabel.setVisibility(View.VISIBLE);
                pictureHolder.zoom.setVisibility(View.GONE);
                pictureHolder.durationLabel.setText(TimeFormatter.formatDuration(picture.getFileSize()));

                // Same request as above, without the priority setting.
                BitmapRequestBuilder thumb = Glide.with(activity)
                        .load(filePath)
                        .asBitmap();
                thumb.placeholder(R.drawable.empty_item_bg);
                thumb.error(R.drawable.ic_error_outline_white);
                thumb.diskCacheStrategy(DiskCacheStrategy.RESULT);
                thumb.fallback(75);
                thumb.dontAnimate();
                thumb.fitCenter();
                thumb.override(StudioUtils.previewSize, StudioUtils.previewSize);
                thumb.into(pictureHolder.picture);
            }

            // 4361 is the gif type
            if (mType == 4361) {
                pictureHolder.gifLabel.setVisibility(View.VISIBLE);
            } else pictureHolder.gifLabel.setVisibility(View.GONE);

            // View-only mode hides the check outright, with no fade; otherwise the icon follows
            // isSelected.
            if (viewMode == 2) pictureHolder.check.setVisibility(View.GONE);
            else setCheckState(pictureHolder, isSelected(picture));
        }
    }

    /**
     * Unchecks the given picture in the list and refreshes its item.
     *
     * @param picture picture to uncheck
     */
    public void deselectPicture(MediaFile picture) {
        int index = -1;
        // Finds the first displayed row with the same name and clears its checked flag; index
        // stays -1 when no row matches.
        for (int i = 0; i < pictures.size(); i++) {
            MediaFile mf = pictures.get(i);
            if (mf.getName().equals(picture.getName())) {
                index = i;
                mf.setChecked(false);
                break;
            }
        }

        // The payload sets the icon from isSelected, so the picture must already be gone from
        // `selectedPictures` for its check to clear.
        notifyItemChanged(index, "UPDATE_CHECK_PAYLOAD");
        // update group checkbox selected state
        updateGroupCheck(picture.getPosition());
    }

    /**
     * Updates the selected list (not the list of all images)
     *
     * @param selection Selected pictures to update the list with
     */
    public void setSelectedPictures(List<MediaFile> selection) {
        // Keeps the caller's list itself and does not notify, so visible checks change only on
        // their next bind.
        selectedPictures = selection;
    }

    @Override
    public int getItemViewType(int position) {
        // Headers with index 0 are type 1 and other headers type 2; everything else is type 3.
        if (pictures.get(position).isMarked())
            return pictures.get(position).getIndex() == 0 ? 1 : 2;
        return 3;
    }

    public void clearPictures() {
        // Clearing `pictures` also empties the list that was passed to setPictures, and the
        // selection list is emptied in place too.
        pictures.clear();
        selectedPictures.clear();
        notifyDataSetChanged();
        allPictures.clear();
    }

    public void clear() {
        clearPictures();
    }

    /**
     * Clears the selection and unchecks all items
     */
    public void uncheckAll() {
        selectedPictures.clear();
        // Headers are unchecked as well, so their check boxes show unchecked on the next bind.
        for (MediaFile m : pictures) {
            m.setChecked(false);
        }
        // Refreshes every row from 0 with a payload that hides all check icons without reloading
        // thumbnails.
        notifyItemRangeChanged(0, pictures.size(), "UNCHECK_ALL_PAYLOAD");
    }

    public boolean isHeader(int position) {
        // Uses the position directly as a `pictures` index, without the showHeader shift.
        return pictures.get(position).isMarked();
    }

    /**
     * onPictureClick fires for taps on unselected pictures in view-only mode, onZoomClick for the
     * zoom button, and onSelectionChanged after each add or remove with the live selection list.
     */
    public interface PictureActionListener {
        void onPictureClick(MediaFile picture, View v, int position);
        void onZoomClick(View v, MediaFile mf, int position);
        void onSelectionChanged(List<MediaFile> pictures, int index, boolean added);
    }
}
