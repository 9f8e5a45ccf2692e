/*
 * Drives the main grid screen of GIFs. One RecyclerView shows either local GIFs or online search
 * results. Local GIFs come from the app's save folders in mode 0 or the media gallery in mode 3,
 * and are regrouped under date header rows. Online results come from GiphyClient in mode 1 or
 * TenorClient in mode 2. Tapping a tile animates its thumbnail from the grid cell to a fitted
 * full-size rect, then swaps in a paused GifDrawable whose drawn frames are counted by a Transform
 * and stepped by a 1-based seek bar. The fields gifDrawable, closePreview, selectedIndex and
 * animating carry that preview's state, and resetPreview clears them; long-press selections are
 * deleted by DeleteTask.
 */
package com.media.zatashima.studio.fragment;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.daimajia.numberprogressbar.NumberProgressBar;
import com.flipboard.bottomsheet.BottomSheetLayout;
import com.flipboard.bottomsheet.commons.IntentPickerSheetView;
import com.media.zatashima.studio.ExportImageActivity;
import com.media.zatashima.studio.StudioActivity;
import com.media.zatashima.studio.adapter.AdGridAdapter;
import com.media.zatashima.studio.adapter.MainGridAdapter;
import com.media.zatashima.studio.controller.DialogHelper;
import com.media.zatashima.studio.giphy.GiphyClient;
import com.media.zatashima.studio.giphy.download.DownloadTask;
import com.media.zatashima.studio.model.Album;
import com.media.zatashima.studio.model.MediaFile;
import com.media.zatashima.studio.model.SavedItem;
import com.media.zatashima.studio.gifsearch.TenorClient;
import com.media.zatashima.studio.utils.GalleryLoader;
import com.media.zatashima.studio.utils.ScreenUtils;
import com.media.zatashima.studio.utils.StudioUtils;
import com.media.zatashima.studio.utils.WorkDirManager;
import com.media.zatashima.studio.video.format.TimeFormatter;
import com.media.zatashima.studio.view.ExpandedImageView;
import com.media.zatashima.studio.view.ItemClickListener;
import com.media.zatashima.studio.view.LoadingDialog;
import com.media.zatashima.studio.view.TintStateDrawable;
import com.media.zatashima.studio.view.TintedDrawable;
import com.media.zatashima.studio.view.dialog.TipDialogs;
import com.media.zatashima.studio.view.seekbar.control.DiscreteSeekBar;
import com.nightonke.boommenu.BoomMenuButton;
import com.nightonke.boommenu.BoomButtons.ButtonPlaceEnum;
import com.nightonke.boommenu.BoomButtons.HamButton;
import com.nightonke.boommenu.ButtonEnum;
import com.nightonke.boommenu.Piece.PiecePlaceEnum;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;
import pl.droidsonroids.gif.transforms.Transform;

import pro.gif.videotogif.gifeditor.gifmaker.R;
import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * Every call into the host casts getActivity() to StudioActivity, so this fragment works only when
 * hosted by that activity.
 */
public class MainFragment extends MenuFragment {

    /**
     * Zoom and tap handler bound to gifPreview; a new one is made each time a GIF is shown and the
     * old one is cleaned up first, and resetPreview releases it.
     */
    PhotoViewAttacher photoAttacher;
    private RelativeLayout controlBar;
    /**
     * Frame scrubber inside the control bar; whenever a GIF is decoded its range is set to 1
     * through the GIF's frame count and it is put back on 1.
     */
    private DiscreteSeekBar seekBar;
    /**
     * Created in setupControlBar; it receives debounced seek requests in which the message code is
     * the 1-based frame number chosen on the seek bar.
     */
    private Handler seekHandler;
    private TextView countText;
    private TextView totalText;
    private FrameLayout noItemView;
    View divider;
    private MainGridAdapter gifAdapter;
    ImageView gifPreview;
    RecyclerView recyclerView;
    private View rootView;
    ExpandedImageView expandedImage;
    /**
     * Reverse animation built by openLocalPreview or openOnlinePreview, holding the opened tile's
     * start bounds; it is null when no preview is open, and canHandleBack and deleteCurrent test
     * it before closing anything.
     */
    private Runnable closePreview;
    private DialogHelper dialogFactory;
    private BoomMenuButton boomMenu;
    private BottomSheetLayout bottomSheet;
    private LoadingDialog progressOverlay;
    /**
     * Selects what fills the grid, as setScreen dispatches it: 0 loads the save folders, 1
     * GiphyClient results, 2 TenorClient results, 3 gallery GIFs. Modes 0 and 3 use gifAdapter,
     * modes 1 and 2 use searchAdapter.
     */
    int screenMode;
    private AdGridAdapter searchAdapter;
    private SwipeRefreshLayout swipeRefresh;
    private FrameLayout noInternet;
    LinearLayout searchBanner;
    private GifDrawable gifDrawable = null;
    ImageButton controlButton = null;
    /**
     * Raised when an open transition starts and cleared once the GIF is shown or fails to load;
     * while it is true, tile taps, play taps, back and bottom-bar actions do nothing.
     */
    boolean animating = false;
    /**
     * Items picked by long-press; DeleteTask deletes exactly the files in this list. onDestroyView
     * sets it to null and the loaders recreate it before clearing.
     */
    private ArrayList<SavedItem> selectedItems = new ArrayList<>();
    /**
     * Adapter position of the tile being previewed, or -1 when none; it indexes gifAdapter in
     * modes 0 and 3 and searchAdapter in modes 1 and 2.
     */
    private int selectedIndex = -1;
    private LinearLayout bottomBar = null;
    /**
     * Last search text committed with the done button; when empty a refresh reloads the default
     * list with type 0, otherwise it repeats the query with type 1.
     */
    private String searchQuery = "";
    private int frameIndex = -1;
    /**
     * Grid span count; the initial 3 is replaced by the number_of_row resource in
     * setupRecyclerView.
     */
    private int columns = 3;
    /**
     * Counts frames as they are drawn so a paused preview can report its position. frameIndex
     * starts at -1, becomes 0 on the first frame and wraps at the frame count. With
     * 10 frames it runs -1, 0 … 9, then 0 again.
     */
    private final Transform frameListener = new Transform() {
        @Override
        public void onDraw(Canvas canvas, Paint dirtyPaint, Bitmap newFrame) {
            frameIndex++;
            if (frameIndex >= gifDrawable.getNumberOfFrames())
                frameIndex = 0;
            // The frame is drawn unchanged with an identity matrix, so the Transform only counts
            // frames and does not alter the picture.
            canvas.drawBitmap(newFrame, new Matrix(), dirtyPaint);
        }

        @Override
        public void onBoundsChange(Rect rect) {}
    };

    /**
     * Both gifAdapter and searchAdapter are built with this same listener in onCreateView, so each
     * click handler branches on screenMode to know which adapter the position belongs to.
     */
    private final ItemClickListener itemListener = new ItemClickListener() {
        @Override
        public void onItemLongClick(View view, int position) {
            toggleSelection(position);
        }

        @Override
        public void onItemClick(View view, int position) {
            // Taps during a transition are dropped, so a second tap cannot replace closePreview,
            // selectedIndex or gifDrawable while the first preview is still opening or closing.
            if (animating)
                return;
            // Search results open straight into a preview; clearing gifPreview's bitmap first
            // keeps the previous GIF's last picture from appearing while the new one loads.
            if (screenMode == 1 || screenMode == 2) {
                selectedIndex = position;
                gifPreview.setVisibility(View.VISIBLE);
                gifPreview.setImageBitmap(null);
                openOnlinePreview(view);
            } else {
                // With nothing selected a tap previews the item; once a selection exists, taps add
                // or remove tiles from it instead of opening them.
                if (selectedItems.size() == 0) {
                    SavedItem savedItem = gifAdapter.getItem(position);
                    if (savedItem != null) {
                        // An item whose reported size is 0 is not opened and shows the
                        // unsupported-files toast, as a null item does.
                        if (savedItem.getFileSize() > 0L) {
                            try {
                                selectedIndex = position;
                                gifPreview.setVisibility(View.VISIBLE);
                                gifPreview.setImageBitmap(null);
                                String filePath = savedItem.getPath();
                                openLocalPreview(view, filePath);
                            } catch (Exception e) {
                                StudioUtils.logError(e);
                            }
                        } else {
                            Toast.makeText(getActivity(), R.string.unsupported_files, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(getActivity(), R.string.unsupported_files, Toast.LENGTH_LONG).show();
                    }
                } else {
                    toggleSelection(position);
                }
            }
        }
    };
    /**
     * Attached to both controlButton and gifPreview in onCreateView; taps during a transition are
     * ignored so playback cannot start mid-animation.
     */
    private final View.OnClickListener playClickListener = view -> {
        if (!animating)
            togglePlayback();
    };

    /**
     * Each bottom-bar label carries its icon as the top compound drawable (index 1 in left, top,
     * right, bottom order); that icon is wrapped in a TintedDrawable with the active colour and
     * put back in the top slot, leaving the other sides empty.
     */
    private void tintBottomBarIcons() {
        TextView shareText = rootView.findViewById(R.id.bottom_share_txt);
        TextView quickEditText = rootView.findViewById(R.id.bottom_quick_edit_txt);
        TextView compressionText = rootView.findViewById(R.id.bottom_compression_txt);
        TextView editText = rootView.findViewById(R.id.bottom_edit_txt);
        TextView deleteText = rootView.findViewById(R.id.bottom_delete_txt);
        TextView exportText = rootView.findViewById(R.id.bottom_export_video_txt);
        TextView downloadText = rootView.findViewById(R.id.bottom_download_txt);

        int color = getResources().getColor(R.color.active_color);
        shareText.setCompoundDrawablesWithIntrinsicBounds(null,
                new TintedDrawable(shareText.getCompoundDrawables()[1], color), null, null);
        quickEditText.setCompoundDrawablesWithIntrinsicBounds(null,
                new TintedDrawable(quickEditText.getCompoundDrawables()[1], color), null, null);
        compressionText.setCompoundDrawablesWithIntrinsicBounds(null,
                new TintedDrawable(compressionText.getCompoundDrawables()[1], color), null, null);
        editText.setCompoundDrawablesWithIntrinsicBounds(null,
                new TintedDrawable(editText.getCompoundDrawables()[1], color), null, null);
        deleteText.setCompoundDrawablesWithIntrinsicBounds(null,
                new TintedDrawable(deleteText.getCompoundDrawables()[1], color), null, null);
        downloadText.setCompoundDrawablesWithIntrinsicBounds(null,
                new TintedDrawable(downloadText.getCompoundDrawables()[1], color), null, null);
        exportText.setCompoundDrawablesWithIntrinsicBounds(null,
                new TintedDrawable(exportText.getCompoundDrawables()[1], color), null, null);
    }

    /**
     * Shows the long-press hint until the MAIN_LONG_PRESS preference is true; the flag is written
     * only from the callback passed with the ok label, so until that runs the tip is offered again
     * on each local load with items.
     */
    private void showLongPressTip() {
        SharedPreferences sharePref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (!sharePref.getBoolean("MAIN_LONG_PRESS", false)) {
            // Any tip already showing is dismissed first so two do not stack.
            TipDialogs.dismiss(getActivity());
            TipDialogs.show(getActivity(), R.string.long_press_del, R.string.ok, view -> {
                SharedPreferences.Editor editor = sharePref.edit();
                editor.putBoolean("MAIN_LONG_PRESS", true);
                editor.apply();
            });
        }
    }

    /**
     * The mode spinner is visible only for the local modes 0 and 3.
     */
    final void updateSpinner() {
        ((StudioActivity) getActivity()).setSpinnerVisible(screenMode == 3 || screenMode == 0);
    }

    /**
     * Regroups gifAdapter's list after deletions. It strips the old header rows, which are flagged
     * trimmed, sorts the real items and inserts a new header before each run sharing a date text.
     * Example: items dated A, A, B give [hA, A, A, hB, B], with hA counting 2 and hB counting 1
     * through incrementEditCount.
     */
    private void refreshGrid() {
        ArrayList<SavedItem> items = new ArrayList<>(gifAdapter.getItems());
        ArrayList<SavedItem> grouped = new ArrayList<>();
        // Walking backwards keeps removals from shifting indexes that are still to be visited.
        for (int index = items.size() - 1; index >= 0; index--) {
            if (items.get(index).isTrimmed()) {
                items.remove(index);
            }
        }
        // Rebuild the list with a header row before each group
        if (items.size() > 0) {
            Collections.sort(items);
            // Grouping compares each item with the current header's date text, so it relies on the
            // sort placing equal date texts next to each other; a text seen again later would
            // start a second header.
            String group = items.get(0).getDateText();
            // A header is a SavedItem with an empty path, flagged trimmed, whose position is its
            // own index in the grouped list.
            SavedItem header = new SavedItem("");
            header.setDateAdded(items.get(0).getDateAdded());
            header.setTrimmed(true);
            grouped.add(header);
            header.setPosition(grouped.size() - 1);
            for (SavedItem item : items) {
                // The comparison ignores case, so date texts differing only in letter case share a
                // header.
                if (!item.getDateText().equalsIgnoreCase(group)) {
                    header = new SavedItem("");
                    header.setTrimmed(true);
                    header.setDateAdded(item.getDateAdded());
                    grouped.add(header);
                    header.setPosition(grouped.size() - 1);
                    group = header.getDateText();
                }
                grouped.add(item);
                // The count is bumped on whichever header is current, so each header ends up
                // holding the number of items in its group.
                header.incrementEditCount();
            }
        }
        gifAdapter.setItems(grouped);
        // Emptiness is judged on the real items, so an empty grid never counts headers.
        noItemView.setVisibility(items.size() > 0 ? View.GONE : View.VISIBLE);
        StudioUtils.logMessage("TAG", "update grid");
        gifAdapter.notifyDataSetChanged();
    }

    /**
     * Sizes one boom-menu row: the icon is a square of boom_menu_icon_size centred vertically in a
     * row as tall as the action bar, and the row is dialog_width percent of the screen's shorter
     * side. Example: action bar 56 and icon 36 give iconOffset 10 and imageRect (10,10,46,46); a
     * 1080 px short side at 80 percent gives a row 864 wide whose text starts at x = 72.
     */
    private HamButton.Builder createHamButton(String text, int imageRes, int normalColor, int highlightedColor) {
        int iconSize = getResources().getDimensionPixelSize(R.dimen.boom_menu_icon_size);
        int actionBarHeight = getResources().getDimensionPixelSize(R.dimen.actionbar_height);
        int iconOffset = (actionBarHeight - iconSize) / 2;
        int iconEnd = iconOffset + iconSize;
        Rect imageRect = new Rect(iconOffset, iconOffset, iconEnd, iconEnd);
        int minSide = Math.min(getResources().getDisplayMetrics().widthPixels,
                getResources().getDisplayMetrics().heightPixels);
        float widthRatio = getResources().getInteger(R.integer.dialog_width) / 100.0F;
        int buttonWidth = (int) (minSide * widthRatio);
        // The text area starts two icon widths in, clear of the icon, and runs to the row's right
        // edge for the full row height.
        Rect textRect = new Rect(iconSize * 2, 0, buttonWidth, actionBarHeight);
        HamButton.Builder builder = new HamButton.Builder();
        builder.normalImageRes(imageRes);
        builder.normalText(text);
        builder.normalColor(normalColor);
        builder.highlightedColor(highlightedColor);
        builder.maxLines(1);
        builder.typeface(Typeface.create("sans-serif-regular", Typeface.NORMAL));
        builder.buttonHeight(actionBarHeight);
        builder.buttonWidth(buttonWidth);
        builder.textGravity(19);
        builder.textRect(textRect);
        builder.textSize(getResources().getInteger(R.integer.bommenu_text_size));
        builder.imageRect(imageRect);
        builder.buttonCornerRadius(0);
        return builder;
    }

    /**
     * Adds or removes the item according to its selected flag before the flip, updates the toolbar
     * from the new list size, and flips the flag last. When the list empties, the main toolbar and
     * spinner come back.
     */
    private void toggleSelection(int position) {
        SavedItem item = gifAdapter.getItem(position);
        if (!item.isSelected()) {
            selectedItems.add(item);
        } else {
            selectedItems.remove(item);
        }
        // Any selection shows the selection toolbar with the live count; canScrollVertically(-1)
        // passes along whether the grid is scrolled down from its top.
        if (selectedItems.size() > 0) {
            ((StudioActivity) getActivity()).showSelectionToolbar(recyclerView.canScrollVertically(-1));
            ((StudioActivity) getActivity()).setSelectedCount(selectedItems.size());
        } else {
            ((StudioActivity) getActivity()).showMainToolbar(screenMode == 3 || screenMode == 0,
                    recyclerView.canScrollVertically(-1));
            updateSpinner();
        }
        item.setSelected(!item.isSelected());
    }

    /**
     * Switches the grid to GiphyClient results. It shows the search banner with the giphy logo,
     * stops at the no-internet view when offline, and otherwise starts a search whose callbacks
     * install searchAdapter or show the error view. setupSearchBanner and setScreen pass type 0
     * with an empty query for the default list and type 1 for a typed search.
     */
    private void loadGiphy(int type, String query) {
        swipeRefresh.setEnabled(true);
        searchBanner.setVisibility(View.VISIBLE);
        noItemView.setVisibility(View.GONE);
        ImageView banner = searchBanner.findViewById(R.id.img_banner);
        banner.setImageResource(R.drawable.giphy);
        banner.setScaleType(ImageView.ScaleType.FIT_CENTER);
        banner.setPadding(0, 0, 0, 0);
        banner.requestLayout();
        // Offline the method returns before the request and before the overlay is prepared, so the
        // previous results stay hidden behind the no-internet view.
        if (!StudioUtils.isNetworkAvailable(getActivity())) {
            recyclerView.setVisibility(View.GONE);
            noInternet.setVisibility(View.VISIBLE);
            return;
        }
        noInternet.setVisibility(View.GONE);
        GiphyClient.getInstance().search(getActivity(), type, query, new GiphyClient.Callback() {
            @Override
            public void onError(Throwable error) {
                // A failed request hides the grid, shows the no-internet view and dismisses the
                // overlay 300 ms later; a NullPointerException from views already released is
                // swallowed.
                try {
                    recyclerView.setVisibility(View.GONE);
                    noInternet.setVisibility(View.VISIBLE);
                    recyclerView.postDelayed(() -> {
                        if (progressOverlay != null) {
                            progressOverlay.dismiss();
                        }
                    }, 300L);
                } catch (NullPointerException ignored) {
                    // The view may already be gone
                }
            }

            @Override
            public void onResult(ArrayList<SavedItem> items) {
                try {
                    // A successful result replaces the grid's adapter with searchAdapter and
                    // replays the layout animation over the new tiles before the overlay is
                    // dismissed 300 ms later.
                    searchAdapter.setItems(items);
                    recyclerView.setAdapter(searchAdapter);
                    LayoutAnimationController controller = AnimationUtils.loadLayoutAnimation(getActivity(),
                            R.anim.recycle_animation);
                    recyclerView.setLayoutAnimation(controller);
                    recyclerView.scheduleLayoutAnimation();
                    recyclerView.setVisibility(View.VISIBLE);
                    recyclerView.postDelayed(() -> {
                        if (progressOverlay != null) {
                            progressOverlay.dismiss();
                        }
                    }, 300L);
                } catch (Exception e) {
                    StudioUtils.logError(e);
                }
            }
        });
        // The overlay is prepared right after the request is issued, only while the activity is
        // alive; the callbacks above dismiss it.
        if (getActivity() != null && !getActivity().isFinishing()) {
            if (progressOverlay != null && recyclerView != null && progressOverlay != null) {
                progressOverlay.setMessage("");
                progressOverlay.setCancelable(false);
            }
        }
    }

    /**
     * Fetches the full GIF for a search result with a progress dialog and stores the saved path on
     * the item. Then it either opens ShareFragment with that file (openExport) or replays the
     * click on the pressed bottom-bar view, so onBottomBarOnClick handles the same button again
     * with the download done.
     */
    private void downloadGif(View view, SavedItem item, boolean openExport) {
        // A new dialog is made for each call, and every exit path of onFinish below dismisses it.
        Dialog dialog = dialogFactory.createDownloadDialog();
        NumberProgressBar progressBar = (NumberProgressBar) dialog.findViewById(R.id.download_progress);
        // Online items are filled as TenorClient does: sourcePath is the id (the cache file's
        // name), name the preview GIF's URL, thumbnailPath the full GIF's and path the grid's.
        DownloadTask task = new DownloadTask(getActivity(), item.getSourcePath(), item.getThumbnailPath(), false);
        task.setListener(new DownloadTask.Listener() {
            @Override
            public void onStart() {}

            @Override
            public void onProgress(int progress) {
                // findViewById can return null, so each progress update checks the bar first.
                if (progressBar != null) {
                    progressBar.setProgress(progress);
                }
            }

            @Override
            public void onFinish(String path) {
                // A null path from the task means the download failed; the user gets a toast and
                // the dialog closes.
                if (path == null) {
                    Toast.makeText(getActivity(), R.string.download_failed, Toast.LENGTH_LONG).show();
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                    return;
                }
                try {
                    if (progressBar != null) {
                        progressBar.setProgress(100);
                    }
                    // The new file is passed to the media scanner and recorded as the item's path
                    // before it is used.
                    StudioUtils.scanMediaFile(getActivity(), path);
                    item.setPath(path);
                    if (openExport) {
                        Bundle bundle = new Bundle();
                        ArrayList<Uri> list = new ArrayList<>();
                        list.add(Uri.fromFile(new File(path)));
                        bundle.putParcelableArrayList("selected_list", list);
                        bundle.putInt("input_type", 4361);
                        bundle.putInt("MODE", 0);
                        ShareFragment fragment = new ShareFragment();
                        fragment.setArguments(bundle);
                        fragment.show(((StudioActivity) getActivity()).getSupportFragmentManager().beginTransaction(), null);
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                    } else {
                        // performClick calls the click listener synchronously, so
                        // onBottomBarOnClick runs before the posted block dismisses the dialog and
                        // shows where the file was saved.
                        view.performClick();
                        view.post(() -> {
                            if (dialog != null) {
                                dialog.dismiss();
                            }
                            if (getActivity() != null) {
                                String message = getActivity().getString(R.string.saved_in_ps, path);
                                Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                } catch (Exception e) {
                    StudioUtils.logError(e);
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                }
            }
        });
        task.execute();
    }

    /**
     * Opens a local tile. The thumbnail is copied into expandedImage and animated from the tile's
     * on-screen rect to the largest rect of the same aspect ratio that fits above the bottom bar,
     * centred. When the animation ends, the GIF file is decoded on a background AsyncTask and
     * shown paused on frame 0 with the control bar. closePreview is set to play the same animation
     * backwards.
     */
    private void openLocalPreview(View itemView, String path) {
        // Local previews offer delete and hide download.
        rootView.findViewById(R.id.bottom_download).setVisibility(View.GONE);
        rootView.findViewById(R.id.bottom_delete).setVisibility(View.VISIBLE);
        bottomBar.setPadding(0, 0, 0, 0);
        Drawable drawable = ((ImageView) itemView.findViewById(R.id.thumbnail)).getDrawable();
        expandedImage.setImageDrawable(drawable);
        Rect startBounds = new Rect();
        Rect finalBounds = new Rect();
        Point globalOffset = new Point();
        itemView.getGlobalVisibleRect(startBounds);
        // Both rects are shifted into rootView's coordinates by subtracting its global offset, so
        // the animated values are relative to the root.
        rootView.getGlobalVisibleRect(finalBounds, globalOffset);
        startBounds.offset(-globalOffset.x, -globalOffset.y);
        finalBounds.offset(-globalOffset.x, -globalOffset.y);
        // Restore the part of the thumbnail that is clipped off screen
        int clipped = Math.abs(startBounds.width() - startBounds.height());
        // The tile is treated as square, so widths and heights differing by more than 2 px mean a
        // screen edge cut it; a tile whose top is at 0 lost its upper part, otherwise its lower
        // part. Example: a 300 px tile showing only its lower 200 px at the top gets top = -100.
        if (clipped > 2) {
            if (startBounds.top == 0) {
                startBounds.top -= clipped;
            } else {
                startBounds.bottom += clipped;
            }
        }
        // The target area stops above the bottom bar so the enlarged image is not covered by it.
        finalBounds.bottom -= getResources().getDimensionPixelSize(R.dimen.bottom_bar_height_main);
        int startX = startBounds.left;
        int startY = startBounds.top;
        int startWidth = startBounds.width();
        int startHeight = startBounds.height();
        int finalWidth = finalBounds.width();
        int finalHeight = finalBounds.height();
        // The aspect ratio comes from the thumbnail drawable's bounds, not from the GIF file,
        // which has not been decoded yet.
        float ratio = (float) drawable.getBounds().width() / drawable.getBounds().height();
        float finalWidthF = finalWidth;
        float finalHeightF = finalHeight;
        int targetWidth;
        int targetHeight;
        // A wider area than the image keeps full height, otherwise full width. Example: area
        // 1080x1600 (0.675) with ratio 1.5 takes the else branch and gives 1080 x 720 (1080 / 1.5
        // + 0.5, truncated), centred at y = (1600 - 720) / 2 = 440.
        if (finalWidthF / finalHeightF > ratio) {
            targetWidth = (int) (finalHeightF * ratio + 0.5F);
            targetHeight = finalHeight;
        } else {
            targetHeight = (int) (finalWidthF / ratio + 0.5F);
            targetWidth = finalWidth;
        }
        // expandedImage starts exactly over the tile; ObjectAnimator then drives its contentWidth,
        // contentHeight, contentX and contentY setters by property name while the preview and
        // bottom bar fade in.
        expandedImage.setContentWidth(startWidth);
        expandedImage.setContentHeight(startHeight);
        expandedImage.setContentX(startX);
        expandedImage.setContentY(startY);
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(ObjectAnimator.ofInt(expandedImage, "contentWidth", targetWidth),
                ObjectAnimator.ofInt(expandedImage, "contentHeight", targetHeight),
                ObjectAnimator.ofInt(expandedImage, "contentX", (finalWidth - targetWidth) / 2),
                ObjectAnimator.ofInt(expandedImage, "contentY", (finalHeight - targetHeight) / 2),
                ObjectAnimator.ofFloat(gifPreview, "alpha", 0.0F, 1.0F),
                ObjectAnimator.ofFloat(bottomBar, "alpha", 0.0F, 1.0F));
        animatorSet.setDuration(350L);
        animatorSet.setInterpolator(new OvershootInterpolator(1.25F));
        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationCancel(Animator animator) {}

            @Override
            public void onAnimationRepeat(Animator animator) {}

            // The real tile is hidden so only the moving copy is visible, and animating is raised
            // here; the detail action is shown because local items have file details.
            @Override
            public void onAnimationStart(Animator animator) {
                if (itemView != null) {
                    itemView.setVisibility(View.INVISIBLE);
                }
                expandedImage.setVisibility(View.VISIBLE);
                bottomBar.setVisibility(View.VISIBLE);
                divider.setVisibility(View.VISIBLE);
                animating = true;
                ((StudioActivity) getActivity()).showDetailToolbar();
                ((StudioActivity) getActivity()).setMenuItemVisible(R.id.action_detail, true);
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // The GIF is decoded off the UI thread; gifDrawable is assigned in doInBackground
                // and only read afterwards in onPostExecute on the UI thread.
                new AsyncTask<String, Void, Boolean>() {
                    @Override
                    protected Boolean doInBackground(String... paths) {
                        try {
                            gifDrawable = new GifDrawable(paths[0]);
                            return true;
                        } catch (Exception e) {
                            StudioUtils.logError(e);
                            return false;
                        }
                    }

                    @Override
                    protected void onPostExecute(Boolean loaded) {
                        super.onPostExecute(loaded);
                        // On success the static thumbnail copy is removed and the live GifDrawable
                        // takes its place in gifPreview.
                        if (loaded) {
                            try {
                                expandedImage.setVisibility(View.GONE);
                                expandedImage.setImageDrawable(null);
                                gifPreview.setVisibility(View.VISIBLE);
                                if (gifDrawable != null && !gifDrawable.isRecycled()) {
                                    if (seekBar != null) {
                                        // The seek bar range is 1 to the frame count, starting at
                                        // 1, matching the 1-based seek handler.
                                        seekBar.setMax(gifDrawable.getNumberOfFrames());
                                        seekBar.setMin(1);
                                        seekBar.setProgress(1);
                                    }
                                    gifPreview.setImageDrawable(gifDrawable);
                                    // The frame counter is installed before rewinding, and
                                    // frameIndex is reset to -1 so the next drawn frame counts as
                                    // 0.
                                    gifDrawable.setTransform(frameListener);
                                    gifDrawable.seekToFrame(0);
                                    frameIndex = -1;
                                    // Opening paused lets updateControlBar bring up the control
                                    // bar with frame 1 if it is hidden.
                                    setPlaying(false);
                                    controlButton.setVisibility(View.VISIBLE);
                                    // The previous photoAttacher is cleaned up and dropped, so only
                                    // one is bound to gifPreview at a time.
                                    if (photoAttacher != null) {
                                        photoAttacher.cleanup();
                                    }
                                    photoAttacher = null;
                                    photoAttacher = new PhotoViewAttacher(gifPreview);
                                    photoAttacher.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {
                                        // Taps inside or outside the image both toggle playback,
                                        // except during a transition.
                                        public void onOutsidePhotoTap() {
                                            if (!animating) {
                                                togglePlayback();
                                            }
                                        }

                                        @Override
                                        public void onPhotoTap(View view, float x, float y) {
                                            if (!animating) {
                                                togglePlayback();
                                            }
                                        }
                                    });
                                }
                            } catch (Exception e) {
                                StudioUtils.logError(e);
                            }
                        } else {
                            // With animating already false, canHandleBack does not bail out; with
                            // no sheet open and no selection it reaches the preview branch and
                            // posts closePreview, so a failed decode closes the preview.
                            animating = false;
                            canHandleBack();
                            Toast.makeText(getActivity(), R.string.error_pay, Toast.LENGTH_LONG).show();
                        }
                        // Cleared on both paths so the screen accepts input again.
                        animating = false;
                    }
                }.execute(path);
            }
        });
        animatorSet.start();
        // Captures this tile's start rect and size so the close plays the opening animation
        // backwards; the shrinking image is the GIF's current frame rather than the thumbnail.
        closePreview = () -> {
            try {
                AnimatorSet closeSet = new AnimatorSet();
                closeSet.playTogether(ObjectAnimator.ofInt(expandedImage, "contentWidth", startWidth),
                        ObjectAnimator.ofInt(expandedImage, "contentHeight", startHeight),
                        ObjectAnimator.ofInt(expandedImage, "contentX", startX),
                        ObjectAnimator.ofInt(expandedImage, "contentY", startY),
                        ObjectAnimator.ofFloat(gifPreview, "alpha", 1.0F, 0.0F),
                        ObjectAnimator.ofFloat(bottomBar, "alpha", 1.0F, 0.0F));
                closeSet.setDuration(350L);
                closeSet.setInterpolator(new OvershootInterpolator(1.15F));
                // A GIF that failed to load leaves no drawable, and its preview closes too.
                if (gifDrawable != null && !gifDrawable.isRecycled()) {
                    expandedImage.setImageBitmap(gifDrawable.getCurrentFrame());
                }
                closeSet.addListener(new ShowViewListener(this, itemView));
                closeSet.start();
            } catch (Exception e) {
                StudioUtils.logError(e);
            }
        };
    }

    /**
     * Closes the soft keyboard opened for the given field's window.
     */
    private void hideKeyboard(EditText editText) {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    /**
     * Starts or pauses the GIF and syncs the control bar to the drawable's actual running state
     * rather than to the requested one; nothing happens without a live, unrecycled drawable.
     */
    private void setPlaying(boolean play) {
        if (gifDrawable != null && !gifDrawable.isRecycled()) {
            if (play) {
                gifDrawable.start();
            } else {
                gifDrawable.pause();
            }
            updateControlBar(gifDrawable.isRunning());
        }
    }

    /**
     * Same flow as loadGiphy but through TenorClient: only the banner differs (tenor logo aligned
     * to the start with 15 dp vertical padding), and failures also log their message.
     */
    private void loadTenor(int type, String query) {
        swipeRefresh.setEnabled(true);
        searchBanner.setVisibility(View.VISIBLE);
        noItemView.setVisibility(View.GONE);
        ImageView banner = searchBanner.findViewById(R.id.img_banner);
        banner.setImageResource(R.drawable.tenor_png);
        banner.setScaleType(ImageView.ScaleType.FIT_START);
        banner.setPadding(0, ScreenUtils.dpToPx(getActivity(), 15.0F), 0, ScreenUtils.dpToPx(getActivity(), 15.0F));
        banner.requestLayout();
        if (!StudioUtils.isNetworkAvailable(getActivity())) {
            recyclerView.setVisibility(View.GONE);
            noInternet.setVisibility(View.VISIBLE);
            return;
        }
        noInternet.setVisibility(View.GONE);
        TenorClient.getInstance().fetchGifs(getActivity(), type, query, new TenorClient.TenorCallback() {
            @Override
            public void onFailure(Throwable error) {
                StudioUtils.logMessage("TENOR", "error:" + error.getMessage());
                try {
                    recyclerView.setVisibility(View.GONE);
                    noInternet.setVisibility(View.VISIBLE);
                    recyclerView.postDelayed(() -> {
                        if (progressOverlay != null) {
                            progressOverlay.dismiss();
                        }
                    }, 300L);
                } catch (NullPointerException e) {
                    StudioUtils.logError(e);
                }
            }

            @Override
            public void onResults(ArrayList<SavedItem> items) {
                try {
                    StudioUtils.logMessage("TENOR", "size:" + items.size());
                    searchAdapter.setItems(items);
                    recyclerView.setAdapter(searchAdapter);
                    LayoutAnimationController controller = AnimationUtils.loadLayoutAnimation(getActivity(),
                            R.anim.recycle_animation);
                    recyclerView.setLayoutAnimation(controller);
                    recyclerView.scheduleLayoutAnimation();
                    recyclerView.setVisibility(View.VISIBLE);
                    recyclerView.postDelayed(() -> {
                        if (progressOverlay != null) {
                            progressOverlay.dismiss();
                        }
                    }, 300L);
                } catch (Exception e) {
                    StudioUtils.logError(e);
                }
            }
        });
        if (getActivity() != null && !getActivity().isFinishing()) {
            if (progressOverlay != null && recyclerView != null && progressOverlay != null) {
                progressOverlay.setMessage("");
                progressOverlay.setCancelable(false);
            }
        }
    }

    /**
     * Shows the control bar while paused and hides it while playing. Hiding shrinks it toward its
     * bottom edge and sets it GONE when the animation ends. Showing sets it VISIBLE first, fills
     * in the frame counters and grows it from the bottom.
     */
    private void updateControlBar(boolean playing) {
        // Paused with the bar already up, or playing with it already down, needs no change.
        if (controlBar.getVisibility() == View.VISIBLE && !playing
                || controlBar.getVisibility() == View.GONE && playing) {
            return;
        }
        Animation animation;
        if (playing) {
            controlButton.setVisibility(View.GONE);
            animation = new ScaleAnimation(1.0F, 1.0F, 1.0F, 0.0F,
                    Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 1.0F);
            animation.setDuration(getResources().getInteger(R.integer.short_animation_open));
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationEnd(Animation anim) {
                    if (controlBar != null) {
                        controlBar.setVisibility(View.GONE);
                    }
                    divider.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation anim) {}

                @Override
                public void onAnimationStart(Animation anim) {}
            });
        } else {
            controlButton.setImageResource(R.drawable.ic_play);
            controlButton.setVisibility(View.VISIBLE);
            controlBar.setVisibility(View.VISIBLE);
            divider.setVisibility(View.GONE);
            // Turns the 0-based drawn frame into the 1-based seek value, and shows 1 before any
            // frame has been counted (-1). Example: pausing after frame index 4 gives progress 5.
            int progress = 1;
            if (frameIndex >= 0) {
                progress = 1 + frameIndex;
                frameIndex = progress;
            }
            seekBar.setProgress(progress);
            countText.setText(String.valueOf(seekBar.getProgress()));
            // The total is the drawable's frame count, the same value used as the seek bar
            // maximum.
            totalText.setText(String.valueOf(gifDrawable.getNumberOfFrames()));
            animation = new ScaleAnimation(1.0F, 1.0F, 0.0F, 1.0F,
                    Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 1.0F);
            animation.setDuration(getResources().getInteger(R.integer.short_animation_open));
        }
        controlBar.startAnimation(animation);
    }

    /**
     * Fades the grid out, then at the end of the fade builds the same date-grouped list as
     * refreshGrid, installs gifAdapter, replays the layout animation and fades back in.
     * Pull-to-refresh is disabled for the local modes here. Both local loaders call it on the UI
     * thread.
     */
    private void showLocalItems(ArrayList<SavedItem> items) {
        AlphaAnimation animation = new AlphaAnimation(1.0F, 0.0F);
        animation.setDuration(getResources().getInteger(R.integer.short_animation_open));
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation anim) {
                try {
                    recyclerView.setVisibility(View.INVISIBLE);
                    searchBanner.setVisibility(View.GONE);
                    ArrayList<SavedItem> grouped = new ArrayList<>();
                    // Rebuild the list with a header row before each group
                    if (items.size() > 0) {
                        // The loader's list is sorted in place before grouping, so its order
                        // changes for the caller too.
                        Collections.sort(items);
                        String group = items.get(0).getDateText();
                        SavedItem header = new SavedItem("");
                        header.setDateAdded(items.get(0).getDateAdded());
                        header.setTrimmed(true);
                        grouped.add(header);
                        header.setPosition(grouped.size() - 1);
                        for (SavedItem item : items) {
                            if (!item.getDateText().equalsIgnoreCase(group)) {
                                header = new SavedItem("");
                                header.setTrimmed(true);
                                header.setDateAdded(item.getDateAdded());
                                grouped.add(header);
                                header.setPosition(grouped.size() - 1);
                                group = header.getDateText();
                            }
                            grouped.add(item);
                            header.incrementEditCount();
                        }
                    }
                    // The empty view depends only on the real items, headers excluded.
                    noItemView.setVisibility(items.size() <= 0 ? View.VISIBLE : View.GONE);
                    gifAdapter.setItems(grouped);
                    recyclerView.setAdapter(gifAdapter);
                    LayoutAnimationController controller = AnimationUtils.loadLayoutAnimation(getActivity(),
                            R.anim.recycle_animation);
                    recyclerView.setLayoutAnimation(controller);
                    recyclerView.scheduleLayoutAnimation();
                    StudioUtils.logMessage("TAG", "create grid");
                    AlphaAnimation fadeIn = new AlphaAnimation(0.0F, 1.0F);
                    fadeIn.setDuration(getResources().getInteger(R.integer.medium_animation_close));
                    recyclerView.startAnimation(fadeIn);
                    recyclerView.setVisibility(View.VISIBLE);
                    swipeRefresh.setEnabled(false);
                    recyclerView.postDelayed(() -> {
                        if (progressOverlay != null) {
                            progressOverlay.dismiss();
                        }
                        // The long-press tip is offered only when there are tiles to long-press.
                        if (items != null && items.size() > 0) {
                            showLongPressTip();
                        }
                    }, 300L);
                } catch (Exception e) {
                    StudioUtils.logError(e);
                }
            }

            @Override
            public void onAnimationRepeat(Animation anim) {}

            @Override
            public void onAnimationStart(Animation anim) {}
        });
        // The fade and adapter reset start only while the activity is alive and the views exist;
        // otherwise onAnimationEnd never runs and the grid is left as it was.
        if (getActivity() != null && !getActivity().isFinishing()) {
            if (progressOverlay != null && recyclerView != null) {
                progressOverlay.setMessage("");
                progressOverlay.setCancelable(false);
                recyclerView.startAnimation(animation);
                // Detaching the adapter empties the grid while the fade plays.
                recyclerView.setAdapter(null);
            }
        }
    }

    /**
     * Opens a search result in the same way as openLocalPreview, but the target area also leaves
     * out the action bar at the top. When the animation ends, the preview-size GIF is read from
     * the preview cache or downloaded, then shown by showGif. In mode 1 export, edit and quick
     * edit are hidden, and the bar is padded by 1.75 action-bar heights on each side.
     */
    private void openOnlinePreview(View itemView) {
        rootView.findViewById(R.id.bottom_download).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.bottom_delete).setVisibility(View.GONE);
        if (screenMode == 1) {
            rootView.findViewById(R.id.bottom_export_video).setVisibility(View.GONE);
            rootView.findViewById(R.id.bottom_edit).setVisibility(View.GONE);
            rootView.findViewById(R.id.bottom_quick_edit).setVisibility(View.GONE);
            int padding = (int) (getResources().getDimensionPixelOffset(R.dimen.actionbar_height) * 1.75F);
            bottomBar.setPadding(padding, 0, padding, 0);
        } else {
            bottomBar.setPadding(0, 0, 0, 0);
        }
        Drawable drawable = ((ImageView) itemView.findViewById(R.id.thumbnail)).getDrawable();
        expandedImage.setImageDrawable(drawable);
        Rect startBounds = new Rect();
        Rect finalBounds = new Rect();
        Point globalOffset = new Point();
        itemView.getGlobalVisibleRect(startBounds);
        rootView.getGlobalVisibleRect(finalBounds, globalOffset);
        startBounds.offset(-globalOffset.x, -globalOffset.y);
        finalBounds.offset(-globalOffset.x, -globalOffset.y);
        // Restore the part of the thumbnail that is clipped off screen
        int clipped = Math.abs(startBounds.width() - startBounds.height());
        if (clipped > 2) {
            // Unlike the local version, a top at or above the screen edge (<= 0) counts as clipped
            // at the top.
            if (startBounds.top <= 0) {
                startBounds.top -= clipped;
            } else {
                startBounds.bottom += clipped;
            }
        }
        finalBounds.bottom -= getResources().getDimensionPixelSize(R.dimen.bottom_bar_height_main);
        // Search modes reserve the action-bar height at the top of the target area, under the
        // search banner.
        if (screenMode == 2 || screenMode == 1) {
            finalBounds.top += getResources().getDimensionPixelSize(R.dimen.actionbar_height);
        }
        int startX = startBounds.left;
        int startY = startBounds.top;
        int startWidth = startBounds.width();
        int startHeight = startBounds.height();
        int finalWidth = finalBounds.width();
        int finalHeight = finalBounds.height();
        float ratio = (float) drawable.getBounds().width() / drawable.getBounds().height();
        float finalWidthF = finalWidth;
        float finalHeightF = finalHeight;
        int targetWidth;
        int targetHeight;
        if (finalWidthF / finalHeightF > ratio) {
            targetWidth = (int) (finalHeightF * ratio + 0.5F);
            targetHeight = finalHeight;
        } else {
            targetHeight = (int) (finalWidthF / ratio + 0.5F);
            targetWidth = finalWidth;
        }
        expandedImage.setContentWidth(startWidth);
        expandedImage.setContentHeight(startHeight);
        expandedImage.setContentX(startX);
        expandedImage.setContentY(startY);
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(ObjectAnimator.ofInt(expandedImage, "contentWidth", targetWidth),
                ObjectAnimator.ofInt(expandedImage, "contentHeight", targetHeight),
                ObjectAnimator.ofInt(expandedImage, "contentX", (finalWidth - targetWidth) / 2),
                ObjectAnimator.ofInt(expandedImage, "contentY", (finalHeight - targetHeight) / 2),
                ObjectAnimator.ofFloat(gifPreview, "alpha", 0.0F, 1.0F),
                ObjectAnimator.ofFloat(bottomBar, "alpha", 0.0F, 1.0F));
        animatorSet.setDuration(350L);
        animatorSet.setInterpolator(new OvershootInterpolator(1.25F));
        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationCancel(Animator animator) {}

            @Override
            public void onAnimationEnd(Animator animator) {
                try {
                    // selectedIndex was set by the tap before the animation started, so it still
                    // points at this result.
                    SavedItem item = searchAdapter.getItem(selectedIndex);
                    if (item == null) {
                        return;
                    }
                    // Preview files are cached as id + "_1_.gif". Full downloads in
                    // onBottomBarOnClick use "_0_.gif", so the two never collide.
                    File cached = new File(StudioUtils.PREVIEW_CACHE_DIR, item.getSourcePath() + "_1_.gif");
                    if (cached.exists() && cached.isFile() && cached.length() > 0L) {
                        showGif(cached);
                    } else {
                        // The preview-size GIF (the item's name field) is downloaded with the flag
                        // set to true; showGif is reached only if the resulting file exists and is
                        // not empty.
                        DownloadTask task = new DownloadTask(getActivity(), item.getSourcePath(), item.getName(), true);
                        task.setListener(new DownloadTask.Listener() {
                            @Override
                            public void onStart() {
                                if (progressOverlay != null) {
                                    progressOverlay.setMessage("");
                                    progressOverlay.setCancelable(false);
                                }
                            }

                            @Override
                            public void onProgress(int progress) {}

                            @Override
                            public void onFinish(String path) {
                                // The overlay is dismissed whatever the outcome of the download.
                                if (progressOverlay != null) {
                                    progressOverlay.dismiss();
                                }
                                if (path == null) {
                                    Toast.makeText(getActivity(), R.string.download_failed, Toast.LENGTH_LONG).show();
                                    // On a null path only the flag is cleared and the expanded
                                    // thumbnail stays on screen; back then finds closePreview and
                                    // the visible preview and closes it.
                                    animating = false;
                                    return;
                                }
                                File downloaded = new File(path);
                                if (downloaded.exists() && downloaded.isFile() && downloaded.length() > 0L) {
                                    showGif(downloaded);
                                } else {
                                    // A missing or empty file closes the preview after 200 ms,
                                    // along with a failure toast.
                                    new Handler(getActivity().getMainLooper()).postDelayed(closePreview, 200L);
                                    Toast.makeText(getActivity(), R.string.download_failed, Toast.LENGTH_LONG).show();
                                }
                            }
                        });
                        task.execute();
                    }
                } catch (Exception e) {
                    StudioUtils.logError(e);
                }
            }

            @Override
            public void onAnimationRepeat(Animator animator) {}

            @Override
            public void onAnimationStart(Animator animator) {
                if (itemView != null) {
                    itemView.setVisibility(View.INVISIBLE);
                }
                expandedImage.setVisibility(View.VISIBLE);
                bottomBar.setVisibility(View.VISIBLE);
                divider.setVisibility(View.VISIBLE);
                animating = true;
                ((StudioActivity) getActivity()).showDetailToolbar();
                ((StudioActivity) getActivity()).setMenuItemVisible(R.id.action_detail, false);
            }
        });
        animatorSet.start();
        // The same reverse animation as the local preview, finished by HomeAnimatorListener
        // instead of ShowViewListener.
        closePreview = () -> {
            try {
                AnimatorSet closeSet = new AnimatorSet();
                closeSet.playTogether(ObjectAnimator.ofInt(expandedImage, "contentWidth", startWidth),
                        ObjectAnimator.ofInt(expandedImage, "contentHeight", startHeight),
                        ObjectAnimator.ofInt(expandedImage, "contentX", startX),
                        ObjectAnimator.ofInt(expandedImage, "contentY", startY),
                        ObjectAnimator.ofFloat(gifPreview, "alpha", 1.0F, 0.0F),
                        ObjectAnimator.ofFloat(bottomBar, "alpha", 1.0F, 0.0F));
                closeSet.setDuration(350L);
                closeSet.setInterpolator(new OvershootInterpolator(1.15F));
                if (gifDrawable != null && !gifDrawable.isRecycled()) {
                    expandedImage.setImageBitmap(gifDrawable.getCurrentFrame());
                }
                closeSet.addListener(new HomeAnimatorListener(this, itemView));
                closeSet.start();
            } catch (Exception e) {
                StudioUtils.logError(e);
            }
        };
    }

    /**
     * Deletes the previewed file. It rewinds and stops the GIF, runs the close animation and
     * starts DeleteTask, which deletes selectedItems; the caller has already reduced that list to
     * this one item. Nothing happens during a transition or when no decoded GIF is showing.
     */
    private void deleteCurrent() {
        if (animating) {
            return;
        }
        if (closePreview != null && gifPreview.getVisibility() != View.GONE) {
            if (gifDrawable != null && !gifDrawable.isRecycled()) {
                gifDrawable.seekToFrame(0);
                gifDrawable.stop();
                closePreview.run();
                // DeleteTask starts 300 ms into the 350 ms close animation.
                new Handler(getActivity().getMainLooper()).postDelayed(() -> new DeleteTask().execute(), 300L);
            }
        }
    }

    /**
     * Clears the query and the search field and shows the banner, so entering a search mode starts
     * from the default list.
     */
    private void resetSearchBanner() {
        LinearLayout banner = searchBanner.findViewById(R.id.giphy_banner);
        EditText searchText = searchBanner.findViewById(R.id.giphy_search_text);
        banner.setVisibility(View.VISIBLE);
        searchQuery = "";
        searchText.setText("");
        searchText.setEnabled(true);
    }

    /**
     * Calls GalleryLoader.loadImages with 1 and keeps only entries of the first album whose name
     * is a path to an existing .gif file. The items are handed to showLocalItems on the UI thread.
     * The old selection is cleared in the callback, since its items are being replaced.
     */
    private void loadGalleryGifs() {
        ((StudioActivity) getActivity()).showMainToolbar(screenMode == 3 || screenMode == 0,
                recyclerView.canScrollVertically(-1));
        noInternet.setVisibility(View.GONE);
        noItemView.setVisibility(View.GONE);
        new GalleryLoader((FragmentActivity) getActivity()).loadImages(1, albums -> {
            ArrayList<SavedItem> items = new ArrayList<>();
            if (albums != null && !albums.isEmpty()) {
                List<MediaFile> files = ((Album) albums.get(0)).getFiles();
                // selectedItems may be null after onDestroyView, so it is recreated before
                // clearing.
                if (selectedItems == null) {
                    selectedItems = new ArrayList<>();
                }
                selectedItems.clear();
                if (files != null) {
                    for (MediaFile mediaFile : files) {
                        if (mediaFile.getName() != null && !mediaFile.getName().isEmpty()) {
                            File file = new File(mediaFile.getName());
                            // The suffix check is case-sensitive, so a file ending in .GIF is
                            // skipped.
                            if (file.isFile() && file.getAbsolutePath().endsWith(".gif")) {
                                String absolutePath = file.getAbsolutePath();
                                String name = file.getName();
                                // GalleryLoader keeps the MediaStore modification time (ms) as
                                // dateTaken and the SIZE column as duration; name is the path.
                                long date = mediaFile.getDateTaken();
                                long size = mediaFile.getDuration();
                                items.add(new SavedItem(absolutePath, name, date, size));
                            }
                        }
                    }
                }
                // The album list received from the loader is cleared once its first album has been
                // read.
                albums.clear();
            }
            // runOnUiThread lets the grid update safely whichever thread delivers the callback.
            getActivity().runOnUiThread(() -> showLocalItems(items));
        });
    }

    /**
     * Sets up the hidden ham-style boom menu with rows for images, video and camera, plus a fourth
     * row for screen recording on API 21 and later. The HAM_4 or HAM_3 placement chosen above
     * matches the number of rows added.
     */
    private void setupBoomMenu() {
        boomMenu.setVisibility(View.GONE);
        boomMenu.setButtonEnum(ButtonEnum.Ham);
        int radius = getResources().getDimensionPixelSize(R.dimen.boom_menu_radius);
        int shadow = getResources().getDimensionPixelSize(R.dimen.boom_menu_shadow);
        boomMenu.setButtonRadius(radius);
        int normalColor = getResources().getColor(R.color.colorAccent);
        int highlightedColor = Color.parseColor("#0080ff");
        if (Build.VERSION.SDK_INT >= 21) {
            boomMenu.setPiecePlaceEnum(PiecePlaceEnum.HAM_4);
            boomMenu.setButtonPlaceEnum(ButtonPlaceEnum.HAM_4);
        } else {
            boomMenu.setPiecePlaceEnum(PiecePlaceEnum.HAM_3);
            boomMenu.setButtonPlaceEnum(ButtonPlaceEnum.HAM_3);
        }
        boomMenu.addBuilder(createHamButton(getString(R.string.images), R.drawable.ic_photo_library_white_36dp,
                normalColor, highlightedColor));
        boomMenu.addBuilder(createHamButton(getString(R.string.video), R.drawable.ic_video_library_white_36dp,
                normalColor, highlightedColor));
        boomMenu.addBuilder(createHamButton(getString(R.string.camera), R.drawable.ic_videocam_white_36dp,
                normalColor, highlightedColor));
        if (Build.VERSION.SDK_INT >= 21) {
            boomMenu.addBuilder(createHamButton(getString(R.string.record_screen), R.drawable.ic_smartphone_white_36dp,
                    normalColor, highlightedColor));
        }
        boomMenu.setNormalColor(normalColor);
        boomMenu.setHighlightedColor(highlightedColor);
        boomMenu.setHideDelay(0L);
        boomMenu.setHideDuration(250L);
        boomMenu.setShadowRadius(shadow);
    }

    /**
     * Wires the seek bar to a debounced seek: each user move cancels any pending message and posts
     * the new value 15 ms later, so rapid moves collapse into one seek. Without a control bar in
     * the layout, neither the listener nor seekHandler is set.
     */
    private void setupControlBar() {
        if (controlBar != null) {
            countText = controlBar.findViewById(R.id.text_count);
            totalText = controlBar.findViewById(R.id.text_total);
            seekBar = controlBar.findViewById(R.id.control_seekbar);
            seekBar.setOnProgressChangeListener(new DiscreteSeekBar.OnProgressChangeListener() {
                @Override
                public void onStartTrackingTouch(DiscreteSeekBar bar) {}

                @Override
                public void onProgressChanged(DiscreteSeekBar bar, int value, boolean fromUser) {
                    // Changes not made by the user, such as setProgress in updateControlBar, are
                    // ignored, so setting the counter never seeks the GIF.
                    if (seekHandler != null && fromUser) {
                        seekHandler.removeCallbacksAndMessages(null);
                        seekHandler.sendEmptyMessageDelayed(value, 15L);
                    }
                }

                @Override
                public void onStopTrackingTouch(DiscreteSeekBar bar) {}

                @Override
                public void onTrackingCancelled(DiscreteSeekBar bar) {}
            });
            // The message code carries the selected frame number
            seekHandler = new Handler(message -> {
                countText.setText(String.valueOf(message.what));
                if (gifDrawable != null && !gifDrawable.isRecycled()) {
                    // The seek bar is 1-based and frameIndex is 0-based. Value 1 seeks to frame
                    // 0 and sets frameIndex to 0, and value 10 maps to 9.
                    gifDrawable.seekToFrame(message.what - 1);
                    frameIndex = message.what - 1;
                }
                return true;
            });
        }
    }

    /**
     * Wires the search banner. Done runs a query search (type 1) when text was entered, and cancel
     * clears the text and reloads the default list (type 0). The close icon acts like back, and
     * the keyboard's search action clicks done. Both buttons use GiphyClient in mode 1 and
     * TenorClient in any other mode.
     */
    private void setupSearchBanner() {
        ImageButton doneButton = searchBanner.findViewById(R.id.giphy_done);
        ImageButton cancelButton = searchBanner.findViewById(R.id.giphy_cancel);
        EditText searchText = searchBanner.findViewById(R.id.giphy_search_text);
        ImageView closeButton = searchBanner.findViewById(R.id.img_close);
        searchText.setEnabled(true);
        closeButton.setOnClickListener(view -> canHandleBack());
        int activeColor = getResources().getColor(R.color.active_color);
        int normalColor = getResources().getColor(R.color.bottom_normal_text);
        // Both buttons get state-dependent tints built from the active colour and the normal text
        // colour.
        doneButton.setImageDrawable(new TintStateDrawable(doneButton.getDrawable(), activeColor, normalColor));
        cancelButton.setImageDrawable(new TintStateDrawable(cancelButton.getDrawable(), activeColor, normalColor));
        cancelButton.setOnClickListener(view -> {
            searchQuery = "";
            searchText.setText("");
            searchText.setEnabled(true);
            if (screenMode == 1) {
                loadGiphy(0, "");
            } else {
                loadTenor(0, "");
            }
            hideKeyboard(searchText);
        });
        doneButton.setOnClickListener(view -> {
            searchQuery = searchText.getText().toString();
            // An empty query keeps the current results, and only the keyboard is hidden.
            if (!TextUtils.isEmpty(searchQuery)) {
                if (screenMode == 1) {
                    loadGiphy(1, searchQuery);
                } else {
                    loadTenor(1, searchQuery);
                }
            }
            hideKeyboard(searchText);
        });
        searchText.setOnEditorActionListener((view, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                doneButton.performClick();
            }
            // Returning false leaves the editor action unconsumed after done has been clicked.
            return false;
        });
    }

    /**
     * On a background thread, scans the app's GIF folder and, when it is a different path, the
     * save folder, creating either if it is missing. Non-empty .gif files become items carrying
     * their modification time and length, which go to showLocalItems on the UI thread.
     */
    private void loadSavedGifs() {
        ((StudioActivity) getActivity()).showMainToolbar(screenMode == 3 || screenMode == 0,
                recyclerView.canScrollVertically(-1));
        noInternet.setVisibility(View.GONE);
        noItemView.setVisibility(View.GONE);
        Thread thread = new Thread(() -> {
            File gifDir = new File(StudioUtils.GIF_DIR);
            if (!gifDir.exists() || gifDir.isFile()) {
                gifDir.mkdir();
            }
            File secondaryDir = new File(StudioUtils.savePath);
            // When both settings name the same folder, it is scanned once so no file is listed
            // twice.
            if (gifDir.getPath().equals(secondaryDir.getPath())) {
                secondaryDir = null;
            } else if (!secondaryDir.exists() || secondaryDir.isFile()) {
                secondaryDir.mkdir();
            }
            ArrayList<File> files = new ArrayList<>();
            // listFiles() returns null for a folder it cannot list, so each call is checked before
            // adding.
            if (secondaryDir != null && secondaryDir.listFiles() != null) {
                files.addAll(Arrays.asList(secondaryDir.listFiles()));
            }
            if (gifDir.listFiles() != null) {
                files.addAll(Arrays.asList(gifDir.listFiles()));
            }
            if (selectedItems == null) {
                selectedItems = new ArrayList<>();
            }
            selectedItems.clear();
            ArrayList<SavedItem> items = new ArrayList<>();
            for (File file : files) {
                if (file != null && file.isFile() && file.getAbsolutePath().endsWith(".gif") && file.length() > 0L) {
                    String absolutePath = file.getAbsolutePath();
                    String name = file.getName();
                    long lastModified = file.lastModified();
                    long length = file.length();
                    items.add(new SavedItem(absolutePath, name, lastModified, length));
                }
            }
            getActivity().runOnUiThread(() -> showLocalItems(items));
        });
        thread.setName("loading_gif");
        thread.setPriority(Thread.MAX_PRIORITY);
        thread.start();
    }

    /**
     * Builds the grid with number_of_row columns. The span lookup lets header rows (local modes)
     * or ad cells (search modes) fill the whole row. Once the grid is scrolled off its top, the
     * scroll listener adds a divider or elevation under the search banner in modes 1 and 2, and
     * elevates the activity toolbar in modes 0 and 3.
     */
    private void setupRecyclerView() {
        columns = getResources().getInteger(R.integer.number_of_row);
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), columns);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        // Header rows span the whole width
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                if (screenMode != 1 && screenMode != 2) {
                    return gifAdapter.isHeaderAt(position) ? layoutManager.getSpanCount() : 1;
                }
                return searchAdapter.isAdAt(position) ? layoutManager.getSpanCount() : 1;
            }
        });
        recyclerView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        recyclerView.getItemAnimator().setChangeDuration(StudioUtils.animationDuration);
        recyclerView.getItemAnimator().setMoveDuration(StudioUtils.animationDuration);
        recyclerView.getItemAnimator().setAddDuration(StudioUtils.animationDuration);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView view, int newState) {
                super.onScrollStateChanged(view, newState);
            }

            @Override
            public void onScrolled(RecyclerView view, int dx, int dy) {
                super.onScrolled(view, dx, dy);
                // Work is skipped while the activity is finishing or destroyed; isDestroyed exists
                // only from API 17, hence the version check.
                if (getActivity() != null && !getActivity().isFinishing()
                        && (Build.VERSION.SDK_INT < 17 || !getActivity().isDestroyed())
                        && getActivity() != null) {
                    if (screenMode != 3 && screenMode != 0) {
                        if ((screenMode == 1 || screenMode == 2) && searchBanner != null) {
                            // Before API 21 there is no view elevation, so the banner switches
                            // between a background with a divider and one without.
                            if (Build.VERSION.SDK_INT < 21) {
                                searchBanner.setBackgroundResource(view.canScrollVertically(-1)
                                        ? R.drawable.actionbar_bg_divider : R.drawable.actionbar_bg_no_divider);
                            } else {
                                searchBanner.setBackgroundColor(getResources().getColor(R.color.window_bg));
                                searchBanner.setElevation(view.canScrollVertically(-1)
                                        ? getResources().getDimensionPixelOffset(R.dimen.elevation) : 0.0F);
                                StudioUtils.setShadowColors(getActivity(), nightMode, searchBanner);
                            }
                        }
                    } else {
                        ((StudioActivity) getActivity()).setToolbarElevated(view.canScrollVertically(-1));
                    }
                }
            }
        });
    }

    /**
     * Pull-to-refresh reloads the current mode and keeps a typed search as a type 1 query; the
     * refresh spinner is stopped at once rather than tied to the load.
     */
    private void setupSwipeRefresh() {
        swipeRefresh.setColorSchemeColors(getResources().getColor(R.color.colorAccent));
        swipeRefresh.setOnRefreshListener(() -> {
            swipeRefresh.setRefreshing(false);
            if (screenMode == 0) {
                loadSavedGifs();
            } else if (screenMode == 1) {
                loadGiphy(!TextUtils.isEmpty(searchQuery) ? 1 : 0, searchQuery);
            } else if (screenMode == 2) {
                loadTenor(!TextUtils.isEmpty(searchQuery) ? 1 : 0, searchQuery);
            } else if (screenMode == 3) {
                loadGalleryGifs();
            }
        });
    }

    /**
     * Flips the GIF between running and paused and updates the control bar from the resulting
     * state; nothing happens without a live drawable.
     */
    private void togglePlayback() {
        if (gifDrawable != null && !gifDrawable.isRecycled()) {
            if (gifDrawable.isRunning()) {
                gifDrawable.pause();
            } else {
                gifDrawable.start();
            }
            updateControlBar(gifDrawable.isRunning());
        }
    }

    /**
     * Tears down any open preview. It hides the preview views, releases the attacher, recycles the
     * GifDrawable and rewinds the seek bar. It also drops closePreview and selectedIndex and
     * restores the main toolbar and spinner. Afterwards canHandleBack and deleteCurrent find no
     * preview to close.
     */
    final void resetPreview() {
        if (expandedImage != null) {
            expandedImage.setVisibility(View.GONE);
        }
        if (gifPreview != null) {
            gifPreview.setVisibility(View.GONE);
        }
        if (bottomBar != null) {
            bottomBar.setVisibility(View.GONE);
        }
        if (photoAttacher != null) {
            photoAttacher.cleanup();
        }
        photoAttacher = null;
        if (expandedImage != null) {
            expandedImage.setImageBitmap(null);
        }
        // Recycling frees the decoded frames, and nulling the field makes later checks treat the
        // preview as gone.
        if (gifDrawable != null && !gifDrawable.isRecycled()) {
            gifDrawable.recycle();
            gifDrawable = null;
        }
        if (seekBar != null) {
            seekBar.setProgress(1);
        }
        closePreview = null;
        ((StudioActivity) getActivity()).showMainToolbar(screenMode == 3 || screenMode == 0,
                recyclerView.canScrollVertically(-1));
        updateSpinner();
        animating = false;
        selectedIndex = -1;
        controlBar.setVisibility(View.GONE);
    }

    /**
     * Switches the data source. The activity's spinner is synced first; then nothing reloads if
     * the mode is unchanged and changed is false. Search modes reset the banner before loading
     * their default list, and only modes 0 and 3 set a title.
     */
    public void setScreen(int screenMode, boolean changed) {
        if (((StudioActivity) getActivity()).getSelectedSpinnerIndex() != screenMode) {
            ((StudioActivity) getActivity()).setSpinnerIndex(screenMode);
        }
        if (this.screenMode == screenMode && !changed) {
            return;
        }
        this.screenMode = screenMode;
        if (screenMode == 0) {
            loadSavedGifs();
            ((StudioActivity) getActivity()).setTitleText(getResources().getString(R.string.spinner_gif));
        } else if (screenMode == 1) {
            resetSearchBanner();
            loadGiphy(0, "");
        } else if (screenMode == 2) {
            resetSearchBanner();
            loadTenor(0, "");
        } else if (screenMode == 3) {
            loadGalleryGifs();
            ((StudioActivity) getActivity()).setTitleText(getResources().getString(R.string.spinner_other));
        }
        updateSpinner();
    }

    /**
     * Shows a downloaded search GIF as the local decode path does: paused on frame 0, seek range 1
     * to the frame count, frame counter installed and a new PhotoViewAttacher. Decoding runs on
     * the calling thread. If the file cannot be opened, the preview closes after 200 ms with an
     * error toast; animating is cleared either way.
     */
    public void showGif(File file) {
        try {
            gifDrawable = new GifDrawable(file);
            expandedImage.setVisibility(View.GONE);
            expandedImage.setImageDrawable(null);
            gifPreview.setVisibility(View.VISIBLE);
            if (gifDrawable != null && !gifDrawable.isRecycled()) {
                if (seekBar != null) {
                    seekBar.setMax(gifDrawable.getNumberOfFrames());
                    seekBar.setMin(1);
                    seekBar.setProgress(1);
                }
                gifPreview.setImageDrawable(gifDrawable);
                gifDrawable.setTransform(frameListener);
                gifDrawable.seekToFrame(0);
                frameIndex = -1;
                setPlaying(false);
                controlButton.setVisibility(View.VISIBLE);
                if (photoAttacher != null) {
                    photoAttacher.cleanup();
                }
                photoAttacher = null;
                photoAttacher = new PhotoViewAttacher(gifPreview);
                photoAttacher.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {
                    public void onOutsidePhotoTap() {
                        if (!animating) {
                            togglePlayback();
                        }
                    }

                    @Override
                    public void onPhotoTap(View view, float x, float y) {
                        if (!animating) {
                            togglePlayback();
                        }
                    }
                });
            }
        } catch (IOException e) {
            new Handler(getActivity().getMainLooper()).postDelayed(closePreview, 200L);
            Toast.makeText(getActivity(), R.string.error_pay, Toast.LENGTH_LONG).show();
        }
        animating = false;
    }

    @Override
    public void releaseResources() {}

    /**
     * Handles back in priority order. It ignores back during transitions, then closes the bottom
     * sheet, then clears a selection, then closes an open preview after rewinding and stopping the
     * GIF. Otherwise it asks the activity for fragment 0. Every path returns true, so this
     * fragment always consumes back.
     */
    @Override
    public boolean canHandleBack() {
        if (animating) {
            return true;
        }
        if (bottomSheet != null && bottomSheet.isSheetShowing()) {
            bottomSheet.dismissSheet();
            return true;
        }
        if (selectedItems != null && selectedItems.size() > 0) {
            ((StudioActivity) getActivity()).showMainToolbar(screenMode == 3 || screenMode == 0,
                    recyclerView.canScrollVertically(-1));
            updateSpinner();
            for (int index = 0; index < selectedItems.size(); index++) {
                selectedItems.get(index).setSelected(false);
            }
            selectedItems.clear();
            gifAdapter.notifyDataSetChanged();
            return true;
        }
        if (closePreview != null && gifPreview.getVisibility() != View.GONE) {
            if (gifDrawable != null && !gifDrawable.isRecycled()) {
                gifDrawable.seekToFrame(0);
                gifDrawable.stop();
            }
            // The control bar is hidden at once, and the close animation runs 200 ms later.
            controlBar.setVisibility(View.GONE);
            new Handler(getActivity().getMainLooper()).postDelayed(closePreview, 200L);
            return true;
        }
        ((StudioActivity) getActivity()).showFragment(0, null);
        return true;
    }

    @Override
    public void onActionBarClick(View view) {}

    /**
     * For request code 4370, the returned URI is resolved to a file path and opened in the video
     * trimmer; other results are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK && requestCode == 4370) {
            Uri uri = data.getData();
            String path = StudioUtils.getPathFromUri(getActivity(), uri);
            StudioUtils.openVideoTrimmer(getActivity(), this, path, true);
        }
    }

    /**
     * Runs a bottom-bar action on the previewed item. A search item first needs its full GIF in
     * the download cache; if it is missing, downloadGif fetches it. Then share, export to video,
     * delete (local items only, after confirmation), edit or quick edit act on the item's path.
     * They run only while a decoded GIF is showing and no transition is running.
     */
    @Override
    public void onBottomBarOnClick(View view) {
        try {
            SavedItem item;
            if (screenMode != 1 && screenMode != 2) {
                item = gifAdapter.getItem(selectedIndex);
            } else {
                item = searchAdapter.getItem(selectedIndex);
            }
            if (item == null) {
                return;
            }
            if (screenMode == 1 || screenMode == 2) {
                // Search results cannot be deleted, so that button does nothing here.
                if (view.getId() == R.id.bottom_delete) {
                    return;
                }
                File file = new File(StudioUtils.DOWNLOAD_CACHE_DIR, item.getSourcePath() + "_0_.gif");
                if (!file.exists() || !file.isFile() || file.length() <= 0L) {
                    // Share and download are finished inside downloadGif by opening ShareFragment;
                    // any other button has its click replayed once the file is saved.
                    downloadGif(view, item,
                            view.getId() == R.id.bottom_share || view.getId() == R.id.bottom_download);
                    return;
                }
                // An existing cached download is used directly, and the download button just
                // reports where the file is.
                item.setPath(file.getAbsolutePath());
                if (view.getId() == R.id.bottom_download) {
                    String message = getActivity().getString(R.string.saved_in_ps, file.getAbsolutePath());
                    Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                }
            }
            if (gifDrawable == null || gifDrawable.isRecycled() || animating) {
                return;
            }
            int id = view.getId();
            if (id == R.id.bottom_share) {
                setPlaying(false);
                File file = new File(item.getPath());
                Uri uri = StudioUtils.getImageUri(getActivity(), file);
                // From API 23 the system chooser is used with URI read and write grants; older
                // versions show an IntentPickerSheetView in the bottom sheet, sorted by app label.
                if (Build.VERSION.SDK_INT >= 23) {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_SEND);
                    intent.putExtra(Intent.EXTRA_STREAM, uri);
                    intent.setType("image/gif");
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    startActivity(Intent.createChooser(intent, getResources().getString(R.string.share_new)));
                } else {
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.putExtra(Intent.EXTRA_STREAM, uri);
                    intent.setType("image/gif");
                    IntentPickerSheetView pickerView = new IntentPickerSheetView(getActivity(), intent,
                            getResources().getString(R.string.share_new), activityInfo -> {
                        bottomSheet.dismissSheet();
                        startActivity(activityInfo.getConcreteIntent(intent));
                    });
                    pickerView.setSortMethod((first, second) -> first.label.compareTo(second.label));
                    bottomSheet.showWithSheetView(pickerView);
                }
            } else if (id != R.id.bottom_quick_edit && id != R.id.bottom_edit) {
                if (id == R.id.bottom_export_video) {
                    setPlaying(false);
                    // The export dialog gets the file, its duration and its pixel size; its
                    // confirm callback opens ExportImageActivity with the file's URI in
                    // selected_list.
                    dialogFactory.showExportDialog(item.getPath(), gifDrawable.getDuration(), () -> {
                        if (item.getPath() != null) {
                            Bundle bundle = new Bundle();
                            ArrayList<Uri> list = new ArrayList<>();
                            list.add(Uri.fromFile(new File(item.getPath())));
                            bundle.putParcelableArrayList("selected_list", list);
                            Intent intent = new Intent(getActivity(), ExportImageActivity.class);
                            intent.putExtras(bundle);
                            startActivity(intent);
                            getActivity().overridePendingTransition(R.anim.fade_in, 0);
                        }
                    }, gifDrawable.getIntrinsicWidth(), gifDrawable.getIntrinsicHeight());
                } else if (id == R.id.bottom_delete) {
                    // Confirming replaces the selection with this one item and clears
                    // selectedIndex before deleteCurrent, whose DeleteTask deletes the selection's
                    // files.
                    DialogInterface.OnClickListener listener = (dialogInterface, which) -> {
                        try {
                            if (selectedItems != null) {
                                selectedItems.clear();
                                selectedItems.add(item);
                                selectedIndex = -1;
                                deleteCurrent();
                            }
                        } catch (Exception e) {
                            StudioUtils.logError(e);
                        }
                    };
                    String message = getResources().getString(R.string.delete_selection_one);
                    AlertDialog confirmDialog = dialogFactory.createConfirmDialog(message, listener, null).create();
                    StudioUtils.styleDialog((Context) getActivity(), (Dialog) confirmDialog);
                }
            } else {
                // Edit needs a GIF taller than 10 px and at least 10 px wide; quick edit has no
                // size check.
                if (view.getId() == R.id.bottom_edit
                        && (gifDrawable.getIntrinsicHeight() <= 10 || gifDrawable.getIntrinsicWidth() < 10)) {
                    Toast.makeText(getActivity(), R.string.alert_dialog_minimum_size_image, Toast.LENGTH_LONG).show();
                    return;
                }
                dialogFactory.getProgressDialog().setMessage(getResources().getString(R.string.processing_msg));
                dialogFactory.getProgressDialog().setCancelable(false);
                // The bottom bar slides out. As it starts, the work folder is cleared and frame 0
                // is shown as a still preview. When it ends, the activity opens fragment 2 for
                // edit or 3 for quick edit with the file's URI.
                Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.down_out);
                animation.setInterpolator(StudioUtils.createInterpolator());
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationEnd(Animation anim) {
                        try {
                            bottomBar.setVisibility(View.GONE);
                            Bundle bundle = new Bundle();
                            ArrayList<Uri> list = new ArrayList<>();
                            list.add(Uri.fromFile(new File(item.getPath())));
                            bundle.putParcelableArrayList("selected_list", list);
                            bundle.putInt("input_type", 4361);
                            ((StudioActivity) getActivity()).showFragment(view.getId() == R.id.bottom_edit ? 2 : 3, bundle);
                        } catch (Exception e) {
                            StudioUtils.logError(e);
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animation anim) {}

                    @Override
                    public void onAnimationStart(Animation anim) {
                        WorkDirManager.clearWorkDir();
                        gifDrawable.stop();
                        Bitmap bitmap = gifDrawable.seekToFrameAndGet(0);
                        ((StudioActivity) getActivity()).showPreview(bitmap);
                    }
                });
                bottomBar.startAnimation(animation);
                ((StudioActivity) getActivity()).getSupportActionBar().hide();
            }
        } catch (Exception e) {
            StudioUtils.logError(e);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((StudioActivity) getActivity()).setFragmentTopMargin(true);
        setHasOptionsMenu(true);
    }

    /**
     * Finds the views, creates both adapters with the shared item listener and the progress
     * overlay, and runs the setup helpers. Only then does it load the screen named by the
     * current_screen argument. Every field is assigned before setScreen, because its loaders touch
     * the grid, banner, empty views and overlay.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        StudioUtils.logMessage("TAG", "onCreateView");
        dialogFactory = ((StudioActivity) getActivity()).getDialogController();
        rootView = inflater.inflate(R.layout.main_fragment, container, false);
        searchBanner = rootView.findViewById(R.id.giphy);
        bottomSheet = rootView.findViewById(R.id.bottomsheet);
        gifPreview = (GifImageView) rootView.findViewById(R.id.gif_preview);
        controlButton = rootView.findViewById(R.id.controlBtn);
        controlButton.setOnClickListener(playClickListener);
        gifPreview.setVisibility(View.GONE);
        gifPreview.setOnClickListener(playClickListener);
        swipeRefresh = rootView.findViewById(R.id.swiperefresh);
        noInternet = rootView.findViewById(R.id.no_internet);
        recyclerView = rootView.findViewById(R.id.recycler_view);
        gifAdapter = new MainGridAdapter(getActivity(), itemListener);
        searchAdapter = new AdGridAdapter(getActivity(), itemListener);
        controlBar = rootView.findViewById(R.id.control_bar);
        progressOverlay = dialogFactory.createProgressDialog(false, 1.1F);
        expandedImage = rootView.findViewById(R.id.expanded_image);
        expandedImage.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        bottomBar = rootView.findViewById(R.id.bottom_bar_container);
        boomMenu = rootView.findViewById(R.id.bmb);
        noItemView = rootView.findViewById(R.id.no_item);
        divider = rootView.findViewById(R.id.divider);
        setupRecyclerView();
        setupSwipeRefresh();
        setupSearchBanner();
        setupBoomMenu();
        tintBottomBarIcons();
        setupControlBar();
        Bundle arguments = getArguments();
        // screenMode already holds 0 by default, so changed=true forces the first load even when
        // the argument is missing or 0.
        setScreen(arguments == null ? 0 : arguments.getInt("current_screen"), true);
        ((StudioActivity) getActivity()).showMainToolbar(screenMode == 3 || screenMode == 0,
                recyclerView.canScrollVertically(-1));
        updateSpinner();
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Glide's memory cache is cleared when the fragment itself is destroyed.
        Glide.get(getActivity()).clearMemory();
    }

    /**
     * Releases view-bound state: recycles the GIF, clears and drops both adapters, nulls the view
     * fields and sets the selection list to null. The loaders recreate selectedItems when they run
     * again.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        StudioUtils.cleanUp(getActivity());
        if (searchBanner != null) {
            searchBanner.setVisibility(View.INVISIBLE);
        }
        TipDialogs.dismiss(getActivity());
        if (gifPreview.getVisibility() == View.VISIBLE) {
            gifPreview.setVisibility(View.GONE);
        }
        if (gifDrawable != null && !gifDrawable.isRecycled()) {
            gifDrawable.recycle();
        }
        recyclerView.setAdapter(null);
        gifDrawable = null;
        gifAdapter.clearItems();
        recyclerView = null;
        gifAdapter = null;
        gifPreview = null;
        searchAdapter.clearItems();
        searchAdapter = null;
        controlButton = null;
        rootView = null;
        expandedImage = null;
        if (selectedItems != null) {
            selectedItems.clear();
        }
        selectedItems = null;
        bottomBar = null;
    }

    /**
     * Returns true for every item; the menu actions work through the click listeners set on their
     * action views in onPrepareOptionsMenu.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_delete) {}
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Sets click listeners on the action views of three menu items. Delete confirms, then runs
     * DeleteTask on selectedItems after 500 ms. Detail shows the name, size, frame count, duration
     * and folder of the previewed local item. Cancel clears the selection and restores the main
     * toolbar.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        ((LinearLayout) menu.findItem(R.id.action_delete).getActionView()).setOnClickListener(view -> {
            DialogInterface.OnClickListener listener = (dialogInterface, which) -> {
                try {
                    new Handler(getActivity().getMainLooper()).postDelayed(() -> new DeleteTask().execute(), 500L);
                } catch (Exception e) {
                    StudioUtils.logError(e);
                }
            };
            String message = getResources()
                    .getString(selectedItems.size() > 1 ? R.string.delete_selection_other : R.string.delete_selection_one);
            AlertDialog confirmDialog = dialogFactory.createConfirmDialog(message, listener, null).create();
            StudioUtils.styleDialog((Context) getActivity(), (Dialog) confirmDialog);
        });
        ((LinearLayout) menu.findItem(R.id.action_detail).getActionView()).setOnClickListener(view -> {
            int index = selectedIndex;
            if (index > -1 && !animating) {
                SavedItem item = gifAdapter.getItem(index);
                if (item == null) {
                    return;
                }
                setPlaying(false);
                String name = item.getName();
                String size = Formatter.formatFileSize(getActivity(), item.getFileSize());
                String frames = String.valueOf(gifDrawable.getNumberOfFrames());
                String duration = TimeFormatter.formatDuration(gifDrawable.getDuration());
                // The folder is the item's path with the external storage root replaced by a
                // device label and the file name removed.
                String folder = item.getPath()
                        .replaceFirst(Environment.getExternalStorageDirectory().getAbsolutePath(),
                                getResources().getString(R.string.allshare_nearby_my_device)).replace(name, "");
                String info = item.toString();
                dialogFactory.showVideoDetailDialog(name, size, gifDrawable.getIntrinsicWidth(),
                        gifDrawable.getIntrinsicHeight(), frames, duration, folder, info, nightMode);
            }
        });
        ((LinearLayout) menu.findItem(R.id.action_cancel).getActionView()).setOnClickListener(view -> {
            for (int index = 0; index < selectedItems.size(); index++) {
                selectedItems.get(index).setSelected(false);
            }
            selectedItems.clear();
            gifAdapter.notifyDataSetChanged();
            ((StudioActivity) getActivity()).showMainToolbar(screenMode == 3 || screenMode == 0,
                    recyclerView.canScrollVertically(-1));
            updateSpinner();
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Glide requests for this activity resume whenever the fragment resumes.
        Glide.with(getActivity()).resumeRequests();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onSubMenuOnClick(View view) {}

    /**
     * Deletes every file in selectedItems off the UI thread, then removes those items from
     * gifAdapter, clears the selection and regroups the grid. onPreExecute creates a progress
     * dialog, which is dismissed with a done toast no sooner than 550 ms after it appeared.
     */
    public class DeleteTask extends AsyncTask<Void, Void, Void> {
        private LoadingDialog loadingDialog;
        /**
         * Set when the dialog is created; if dialogFactory was null it stays 0, so the elapsed
         * time is large and the toast runs at once.
         */
        private long startTime = 0L;

        @Override
        protected Void doInBackground(Void... params) {
            if (gifAdapter != null) {
                for (SavedItem item : selectedItems) {
                    // Each deleted path is then passed to scanMediaFile so the media store is told
                    // about the change.
                    new File(item.getPath()).delete();
                    StudioUtils.scanMediaFile(getActivity(), item.getPath());
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // The items leave the adapter first; refreshGrid then regroups what remains and drops
            // headers whose groups became empty.
            for (SavedItem item : selectedItems) {
                gifAdapter.removeItem(item);
            }
            if (selectedItems != null) {
                selectedItems.clear();
            }
            refreshGrid();
            String message = getResources().getString(R.string.done);
            Runnable runnable = () -> {
                LoadingDialog dialog = loadingDialog;
                if (dialog != null) {
                    dialog.dismiss();
                }
                Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
            };
            // Keep the progress dialog visible for at least 550 ms
            long currentTimeMillis = System.currentTimeMillis();
            if (currentTimeMillis - startTime < 550L) {
                // Example: finishing 200 ms after the start posts the dismissal 350 ms later, so
                // the dialog shows for 550 ms in all.
                new Handler().postDelayed(runnable, 550L - (currentTimeMillis - startTime));
            } else {
                runnable.run();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (dialogFactory != null) {
                loadingDialog = dialogFactory.createProgressDialog(true, 1.0F);
                loadingDialog.setMessage(getResources().getString(R.string.processing_msg));
                loadingDialog.setBackground(R.drawable.dialog_background);
                loadingDialog.setCancelable(false);
                startTime = System.currentTimeMillis();
                ((StudioActivity) getActivity())
                        .showMainToolbar(screenMode == 3 || screenMode == 0, recyclerView.canScrollVertically(-1));
                updateSpinner();
            }
        }
    }
}
