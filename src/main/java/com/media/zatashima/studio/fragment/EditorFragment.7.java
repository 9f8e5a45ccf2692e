package com.media.zatashima.studio.fragment;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import c.b.a.l;
import c.b.a.n;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.gson.Gson;
import com.media.zatashima.studio.StudioActivity;
import com.media.zatashima.studio.adapter.EditToolAdapter;
import com.media.zatashima.studio.adapter.EffectAdapter;
import com.media.zatashima.studio.adapter.FrameThumbAdapter;
import com.media.zatashima.studio.adapter.StickerPagerAdapter;
import com.media.zatashima.studio.adapter.TextStylePagerAdapter;
import com.media.zatashima.studio.adapter.TimeRangeAdapter;
import com.media.zatashima.studio.controller.BitmapLoader;
import com.media.zatashima.studio.controller.DialogHelper;
import com.media.zatashima.studio.decoration.StickerView;
import com.media.zatashima.studio.editmode.HistoryManager;
import com.media.zatashima.studio.history.model.HistoryRecord;
import com.media.zatashima.studio.model.BitmapInfo;
import com.media.zatashima.studio.model.SelectionState;
import com.media.zatashima.studio.utils.StudioUtils;
import com.media.zatashima.studio.utils.WorkDirManager;
import com.media.zatashima.studio.video.widget.RangeSeekBarView;
import com.media.zatashima.studio.view.AddTextView;
import com.media.zatashima.studio.view.CustomImageView;
import com.media.zatashima.studio.view.GLAnimateWidget;
import com.media.zatashima.studio.view.LoadingDialog;
import com.media.zatashima.studio.view.dialog.DialogListener;
import com.media.zatashima.studio.view.dialog.HintDialog;
import com.media.zatashima.studio.view.ruler.ManualControlsWheel;
import com.media.zatashima.studio.view.seekbar.widgets.CrystalRangeSeekbar;
import com.nightonke.boommenu.BoomMenuButton;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import pro.gif.videotogif.gifeditor.gifmaker.R;

public class EditorFragment extends MenuFragment implements View.OnClickListener,
                                                BitmapLoader.OnLoadFinishedListener,
                                                DialogHelper.ValueListener {

	private FrameLayout findSelectedEntryIndex;
	private TextView imageCountText;
	private FrameLayout bottomPanel;
	private TextView currentIndexText;
	private FrameLayout filterMenuContainer;
	private TextView totalCountText;
	private ScrollView decoMenu;
	private View rootView;
	View contentView;
	private TimeRangeAdapter rangeBarView;
	private RangeSeekBarView mRangeSeekBarView;
	private ManualControlsWheel controlsWheel;
	private int contentWidth;
	private EditToolAdapter adapter;
	private CrystalRangeSeekbar frameRangeBar;
	private RecyclerView recyclerView;
	private CrystalRangeSeekbar effectRangeBar;
	private LinearLayout defaultPanel;
	private CrystalRangeSeekbar drawingRangeBar;
	private LinearLayout adjustPanel;
	private CrystalRangeSeekbar eraserRangeSeekbar;
	private LinearLayout cropPanel;
	private LinearLayout toolButtonContainer;
	private LinearLayout drawingContainer;
	private LinearLayout textList;
	private LinearLayout emojiContainer;
	private HistoryManager historyManager;
	private LinearLayout bottomPanel3;
	private LinearLayout cropContainer;
	private Gson gson;
	private LinearLayout layoutBottom;
	private LinearLayout cropLayout;
	private LinearLayout cropListContainer;
	private HistoryRecord historyRecord;
	private ArrayList<Uri> selectedUris;
	private BitmapLoader bitmapLoader;
	private EffectAdapter effectAdapter;
	private ArrayList<BitmapInfo> bitmapInfos;
	private FrameThumbAdapter frameController;
	private int selectedPosition;
	private GLAnimateWidget animateWidget;
	private StickerView stickerView;
	private String currentPath;
	private ArrayList<Integer> selectedIndices;
	private ImageView directionIncreaseIcon;
	private StickerPagerAdapter emojiAdapter;
	private ImageView backwardButton;
	private ViewPager emojiPager;
	private ImageView bottomImage;
	private AddTextView mAddTextView;
	ImageView previewImage;
	private DialogHelper dialogHelper;
	private FrameLayout effectMenu;
	LoadingDialog loadingDialog;
	private FrameLayout directionMenu;
	private RelativeLayout controlBar;
	private FrameLayout speedContainer;
	private FrameLayout frameMenu;
	private FrameLayout brightnessLayout;
	private FrameLayout contrastLayout;
	BoomMenuButton boomMenuButton;
	private FrameLayout exposureLayout;
	private FrameLayout cropMenu;
	private TextView titleText;
	private boolean isBusyA = false;
	private boolean editPanelShown = false;
	private List<SelectionState> decoModels = null;
	private boolean animating = false;
	private boolean addTextShown = false;
	private ViewPager secondaryPager = null;
	private TextStylePagerAdapter addTextAdapter = null;
	private boolean isInteractionLocked = false;
	private int activeAdjustment = 8192;
	private final int[] adjustValues = new int[6];
	private int numColumns = 4;

	/**
	 * Decodes the frame resource off the main thread and hands it to the widget on the UI thread.
	 */
	private class FrameBitmapLoader extends AsyncTask<String, Integer, String> {
		private Bitmap frameBitmap;
		private final int resId;

		public FrameBitmapLoader(int resId){
			this.resId = resId;
		}
		@Override
		protected String doInBackground(String... strings) {
			frameBitmap = BitmapFactory.decodeResource(getResources(),
					resId);
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(String s) {
			super.onPostExecute(s);
			// Skipped when decoding returned null or the bitmap was recycled meanwhile.
			if(frameBitmap != null && !frameBitmap.isRecycled()) {
				animateWidget.setFrameBitmap(frameBitmap);
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
	}

	public interface ValueListener {
		void onIndexChanged(int index);
	}

	final void removeFrame(int index) {
		if (index >= 0 && index < bitmapInfos.size()) {
			// At least two frames must remain after removal, so a list of two or fewer is refused
			// with a toast.
			if (bitmapInfos.size() > 2) {
				if (historyManager != null) {
					Gson gson = this.gson;
					if (gson != null) {
						// Snapshot the list before removal so history can hold the state the user
						// would undo back to.
						this.currentPath = gson.toJson(bitmapInfos);
					}
				}
				BitmapInfo info = bitmapInfos.remove(index);
				RecyclerView.Adapter listAdapter = adapter;
				if (listAdapter != null) {
					listAdapter.notifyItemRemoved(index);
					// Renumber the items that followed the removed one
					recyclerView.postDelayed(() -> {
						try {
							if (adapter == null || bitmapInfos == null) {
								return;
							}
							int remaining = bitmapInfos.size() - index;
							// Only a range of more than one trailing item is refreshed; the posted
							// task rechecks adapter and list because they may be gone by then.
							if (remaining > 1) {
								adapter.notifyItemRangeChanged(index, remaining, "UPDATE_COUNT_PAYLOAD");
							}
						} catch (Exception e) {
							StudioUtils.logError(e);
						}
					}, StudioUtils.updateDelay);
				}
				if (recyclerView != null) {
					// Bottom padding depends on whether the last grid row is full. With 4 columns,
					// 8 frames take the big padding and 7 take the small one.
					int dimensionPixelOffset = getResources()
							.getDimensionPixelOffset(bitmapInfos.size() % numColumns == 0
							? R.dimen.sub_edit_list_big
							: R.dimen.sub_edit_list_small);
					recyclerView.setPadding(0, 0, 0, dimensionPixelOffset);
				}
				animateWidget.reloadFrames();
				refreshTimeline();
				resetEndSeekbar();
				resetDurationSeekbar();
				resetStartSeekbar();
				resetSpeedSeekbar();
				updateLayoutSize(1, bitmapInfos.size());
				if (rangeBarView != null) {
					rangeBarView.setMaxRange(bitmapInfos.size());
				}
				stickerView.post(() -> {
					try {
						if (stickerView != null) {
							stickerView.setDrawRect(animateWidget.getDrawRect());
							// The size passed here is taken after removal.
							stickerView.onFrameRemoved(index, bitmapInfos.size());
						}
					} catch (Exception e) {
						StudioUtils.logError(e);
					}
				});
				try {
					// The removed frame is released only after it has left the list and the
					// adapters have been notified.
					info.release();
					if (historyManager != null && gson != null && currentPath != null) {
						// Record the pre-removal snapshot only when the last history entry isn't
						// already a manage entry. The post-removal state is then always inserted
						// after it.
						if (historyManager.getCurrentType() != HistoryManager.HistoryType.MANAGE.getCode()) {
							historyManager.insertManage(currentPath);
						}
						String path = gson.toJson(bitmapInfos);
						historyManager.insertManage(path);
					}
				} catch (Exception e) {
					StudioUtils.logError(e);
				}
				// Cleared so a later history insert never reuses this snapshot.
				currentPath = null;
				String countText = bitmapInfos.size() + "/" + StudioUtils.maxImageCount + " "
						+ getString(R.string.images);
				imageCountText.setText(countText);
			} else {
				Toast.makeText(getActivity(),
						R.string.minimum_number_of_images_in_agif_burst_shot_input,
						Toast.LENGTH_LONG).show();
			}
		}
	}

	private void updateUndoButton() {
		StudioActivity activity = (StudioActivity) getActivity();
		HistoryManager manager = historyManager;
		// Undo is enabled only when a history manager and Gson both exist and there is something
		// to undo.
		activity.setUndoEnabled(manager != null && gson != null && manager.canUndo());
	}

	// Maps a frame index to a position along the timeline width
	private int indexToPosition(int index) {
		// Spreads indices evenly from 0 to contentWidth, so the last index lands exactly at
		// contentWidth. For example, with 5 frames and a width of 400, index 2 maps to 200. With
		// fewer than two frames it returns 0, which avoids dividing by zero.
		if (bitmapInfos != null && bitmapInfos.size() > 1) {
			return (int) ((float) index / (bitmapInfos.size() - 1) * contentWidth);
		}
		return 0;
	}

	private void showLongPressHint() {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// The hint keeps appearing until the user dismisses it with "don't show again". The boom
		// menu is hidden while it is on screen.
		if (!preferences.getBoolean("EDIT_LONG_PRESS", false)) {
			HintDialog.prepare(getActivity());
			HintDialog.show(getActivity(), R.string.long_press_reoder, R.string.ok, new DialogListener() {
				@Override
				public void onShow(Object dialog) {
					if (boomMenuButton != null) {
						boomMenuButton.setVisibility(View.GONE);
					}
				}

				@Override
				public void onDismiss(Object dialog, boolean dontShowAgain) {
					boomMenuButton.setVisibility(View.VISIBLE);
					if (dontShowAgain) {
						SharedPreferences.Editor editor = preferences.edit();
						editor.putBoolean("EDIT_LONG_PRESS", true);
						editor.apply();
					}
				}
			});
		}
	}

	private void showEmojiPanel(){
		animateWidget.stopAnimation();
		// saveGif reads this flag to know the emoji panel is open.
		animating = true;
		// Item clicks stay off until the slide-up animation ends.
		emojiAdapter.setItemClickEnabled(false);
		emojiContainer.setVisibility(View.VISIBLE);
		emojiAdapter.refreshIfLoaded();
		final RelativeLayout view = emojiContainer.findViewById(R.id.emoji_container);
		Animation translate = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_up);
		translate.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				if (emojiAdapter != null) {
					emojiAdapter.setItemClickEnabled(true);
				}
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}
		});
		view.startAnimation(translate);

		((StudioActivity)getActivity()).getBottomBarController().hide();
	}

	private void updateModeButtons() {
		// Each button matches one code from 8193 to 8198. The initial 8192 selects none of them.
		brightnessLayout.setSelected(activeAdjustment == 8193);
		contrastLayout.setSelected(activeAdjustment == 8194);
		exposureLayout.setSelected(activeAdjustment == 8195);
		cropMenu.setSelected(activeAdjustment == 8196);
		findSelectedEntryIndex.setSelected(activeAdjustment == 8197);
		bottomPanel.setSelected(activeAdjustment == 8198);
	}

	private void restoreToolbarBackground() {
		if (controlBar != null) {
			controlBar.setBackgroundResource(isBusyA ? R.drawable.control_bar_gray_bg : R.drawable.control_bar_bg);
        }
	}

    private void setupStickerList() {
        final ListView listView_ = decoMenu.findViewById(R.id.list_deco);
		rangeBarView = new TimeRangeAdapter(getActivity(), stickerView.getStickList(), () -> {
			if (stickerView != null) {
				stickerView.invalidate();
			}
		});
        stickerView.setOnStickDelListener((sticker, arg1, dia) -> {
            rangeBarView.notifyDataSetChanged();
            updateDecoMenu();
            if (dia && historyManager != null && arg1 != null) {
                // Store the pre-deletion sticker state first, unless the last history entry is
                // already a sticker or sticker-text one. Then store the state after deletion,
                // typed by whether the removed sticker carried text.
                if ((historyManager.getCurrentType() != HistoryManager.HistoryType.STICKER.getCode())
                        && (historyManager.getCurrentType() != HistoryManager.HistoryType.STICKER_TEXT.getCode())) {
                    historyManager.insertSticker(arg1);
                }
                String arg = stickerView.getStickersJson();
                if (sticker.getTextInfo() != null) {
                    historyManager.insertStickerText(arg);
                } else {
					historyManager.insertSticker(arg);
                }
            }
            // Released on every deletion, whether or not history was written.
            sticker.release();
        });
        rangeBarView.setMaxRange(bitmapInfos.size());
        listView_.setAdapter(rangeBarView);
		listView_.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView absListView, int i) {
				switch (i) {
					case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
						// hide keyboard
						View view = getActivity().getCurrentFocus();
						if (view != null) {
							view.clearFocus();
						}
						break;
				}
			}

			@Override
			public void onScroll(AbsListView absListView, int i, int i1, int i2) {

			}
		});
        updateDecoMenu();
    }

	private void resetStartSeekbar(){
		if(drawingRangeBar != null && bitmapInfos != null){
			// The range is one-based, from 1 to the frame count, and both thumbs are reset to
			// cover all frames.
			drawingRangeBar.setMinValue(1F).setMaxValue(bitmapInfos.size()).setMinStartValue(1F).setMaxStartValue(bitmapInfos.size()).apply();
		}
	}

	private void resetEndSeekbar(){
		if(effectRangeBar != null && bitmapInfos != null){
			effectRangeBar.setMinValue(1F).setMaxValue(bitmapInfos.size()).setMinStartValue(1F).setMaxStartValue(bitmapInfos.size()).apply();
		}
	}

	private void resetSpeedSeekbar(){
		if(eraserRangeSeekbar != null && bitmapInfos != null){
			eraserRangeSeekbar.setMinValue(1F).setMaxValue(bitmapInfos.size()).setMinStartValue(1F).setMaxStartValue(bitmapInfos.size()).apply();
		}
	}

	private void resetDurationSeekbar(){
		if(frameRangeBar != null && bitmapInfos != null){
			frameRangeBar.setMinValue(1F).setMaxValue(bitmapInfos.size()).setMinStartValue(1F).setMaxStartValue(bitmapInfos.size()).apply();
		}
	}

	/**
	 * Matches on the file handler and returns the first hit, or null if none matches.
	 */
	public BitmapInfo findBitmapInfoById(long selectedIndex) {
		for (BitmapInfo item : bitmapInfos) {
			if (item.getFileHandler() == selectedIndex) {
				return item;
			}
		}
		return null;
	}

	private void refreshTimeline() {
		if (mRangeSeekBarView != null && bitmapInfos != null) {
			// Each frame step counts as 1000 on the seek bar, so 5 frames give a range of 0 to
			// 4000.
			int duration = (bitmapInfos.size() - 1) * 1000;
			mRangeSeekBarView.setMaxValue((long) duration, (long) contentWidth);
			mRangeSeekBarView.setThumbValue(0, 0.0F);
			mRangeSeekBarView.setThumbValue(1, (float) indexToPosition(bitmapInfos.size() - 1));
			mRangeSeekBarView.refresh();
			mRangeSeekBarView.setSelectedRange(
					0L,
					(bitmapInfos.size() - 1) * 1000);
			loadThumbnailStrip();
			animateWidget.setIndexRange(0, bitmapInfos.size() - 1);
			totalCountText.setText(String.valueOf(bitmapInfos.size()));
			// Frame numbers shown to the user are one-based.
			currentIndexText.setText(String.valueOf(1));
		}
	}

	private void loadThumbnailStrip() {
		if (layoutBottom == null) {
			return;
		}
		layoutBottom.removeAllViews();
		boolean isLargeTablet = getResources().getConfiguration().smallestScreenWidthDp >= 599;
		int thumbCount = isLargeTablet ? 15 : 10;
		// Integer division. For example, a width of 1000 over 15 thumbs gives 66 px each, and the
		// remainder is left empty.
		int itemWidth = (contentWidth) / thumbCount;
		for (int i = 0; i < thumbCount; i++) {
			// Samples frames evenly across the strip, and i < thumbCount keeps the index below
			// size. With 4 frames and 10 thumbs, the indices are 0,0,0,1,1,2,2,2,3,3, so frames
			// repeat when there are fewer frames than thumbs. The list must hold at least one
			// frame.
			int index = (int)((float) bitmapInfos.size() / thumbCount * i);
			BitmapInfo info = bitmapInfos.get(index);
			String path = info != null ? info.getPath() : null;
			ImageView item = new CustomImageView(getActivity());
			item.setScaleType(ImageView.ScaleType.CENTER_CROP);
			c.b.a.b_2 builder = l.a(getActivity()).a(path).g();
			builder.b_5(R.drawable.empty_item_bg);
			builder.a_7(R.drawable.ic_error_outline_white);
			builder.a_14(DiskCacheStrategy.RESULT);
			builder.c(75);
			builder.d();
			builder.e();
			builder.a_9(n.NORMAL);
			int size = StudioUtils.gridItemSize;
			builder.a_8(size,size);
			builder.a(item);
			layoutBottom.addView(item, new LinearLayout.LayoutParams(itemWidth, LinearLayout.LayoutParams.MATCH_PARENT));
		}
	}

	// Checks that the work directory has room for the decoded frames
	private boolean hasEnoughStorage() {
		// The estimate is total frames × maxPixelArea × 2.25. It returns to the studio only when
		// no frames have been loaded yet.
		long size = (long)(bitmapLoader.getTotal() * StudioUtils.maxPixelArea * 2.25f);
		if (!StudioUtils.hasEnoughSpace(WorkDirManager.workDir,size)){
            Toast.makeText(getActivity(), R.string.Not_enough_space_in_device_storage_delete_some_files_and_try_again,
                    Toast.LENGTH_LONG).show();
			if(bitmapInfos == null || bitmapInfos.size() <=0){
				returnToStudio(false);
			}
			return false;
		}
		return true;
	}

	private void hideAllPanels() {
		if (toolButtonContainer != null) {
			for (int i = 0; i < toolButtonContainer.getChildCount(); i++) {
				View child = toolButtonContainer.getChildAt(i);
				if (child != null) {
					child.setSelected(false);
				}
			}
		}
		((StudioActivity) getActivity()).getBottomBarController().show();
		if (defaultPanel != null) {
			defaultPanel.setVisibility(View.VISIBLE);
		}
		if (directionMenu != null) {
			directionMenu.setVisibility(View.GONE);
		}
		if (effectMenu != null) {
			effectMenu.setVisibility(View.GONE);
		}
		if (decoMenu != null) {
			decoMenu.setVisibility(View.GONE);
		}
		if (drawingContainer != null) {
			drawingContainer.setVisibility(View.GONE);
		}
		if (textList != null) {
			textList.setVisibility(View.GONE);
		}
		if (speedContainer != null) {
			speedContainer.setVisibility(View.GONE);
		}
		if (cropListContainer != null) {
			cropListContainer.setVisibility(View.GONE);
		}
		if (frameMenu != null) {
			frameMenu.setVisibility(View.GONE);
		}
		if (adjustPanel != null) {
			adjustPanel.setVisibility(View.GONE);
		}
		if (cropPanel != null) {
			cropPanel.setVisibility(View.GONE);
		}
		if (cropContainer != null) {
			cropContainer.setVisibility(View.GONE);
		}
		if (cropLayout != null) {
			cropLayout.setVisibility(View.GONE);
		}
		// Resetting this flag makes restoreToolbarBackground pick the normal control bar
		// background.
		isBusyA = false;
	}

	private void saveGif() {
		pausePlayback();
		if (!isInteractionLocked && animateWidget != null && dialogHelper != null) {
			// An open emoji or text panel is closed before saving.
			if (animating) {
				hideEmojiPanel();
			} else if (addTextShown) {
				hideAddTextPanel();
			}
			// Requires a third of maxOutputSize, and never less than 100. For example, a
			// maxOutputSize of 3000 requires 1000.
			long requiredSpace = Math.max((long) (StudioUtils.maxOutputSize * 100L / 300.0F), 100L);
			if (!StudioUtils.hasEnoughSpace(StudioUtils.outputDir, requiredSpace)) {
				Toast.makeText(getActivity(),
						R.string.Not_enough_space_in_device_storage_delete_some_files_and_try_again,
						Toast.LENGTH_LONG).show();
				return;
			}
			// Disabled only after the space check passes, so an early return leaves the menu
			// usable. The dialog callback re-enables it.
			setSaveMenuEnabled(false);
			int[] outputSize = StudioUtils.computeOutputSize(bitmapInfos, animateWidget.getSurfaceWidth(),
					animateWidget.getSurfaceHeight(), true);
			// INCREASE maps to 1, DECREASE to -1, and anything else to 0.
			int direction = animateWidget.getDirection() == GLAnimateWidget.Direction.INCREASE ? 1
					: animateWidget.getDirection() == GLAnimateWidget.Direction.DECREASE ? -1 : 0;
			Bitmap drawingBitmap = StudioUtils.decodeBitmap(animateWidget.getDrawingBitmapInfo(), true);
			Bitmap removeBgBitmap = StudioUtils.decodeBitmap(animateWidget.getRemoveBgBitmapInfo(), true);
			if (stickerView != null) {
				stickerView.clearSelection();
			}
			// The order is brightness, contrast, exposure, hue, saturation, white balance.
			float[] adjustments = new float[6];
			adjustments[0] = animateWidget.getBrightnessRealValue();
			adjustments[1] = animateWidget.getContrastRealValue();
			adjustments[2] = animateWidget.getExposureRealValue();
			adjustments[3] = animateWidget.getHueRealValue();
			adjustments[4] = animateWidget.getSaturationRealValue();
			adjustments[5] = animateWidget.getWhiteBalanceRealValue();
			dialogHelper.startSave(getActivity(), (dialog, which) -> setSaveMenuEnabled(true), bitmapInfos,
					animateWidget.getStartIdx(), animateWidget.getEndIdx(), null, animateWidget.getFrameBitmap(),
					drawingBitmap, removeBgBitmap, getDrawingPosition(), getRemoveBgPosition(), getFramePosition(),
					getStickerPosition(), bitmapInfos, outputSize, controlsWheel.getCurrentProgress(), direction,
					adjustments, false);
		}
	}

	public void updateIcons(GLAnimateWidget.Direction direction) {
		if (direction == GLAnimateWidget.Direction.INCREASE) {
			directionIncreaseIcon.setSelected(true);
			backwardButton.setSelected(false);
		} else if (direction == GLAnimateWidget.Direction.DECREASE) {
			directionIncreaseIcon.setSelected(false);
			backwardButton.setSelected(true);
		} else {
			directionIncreaseIcon.setSelected(false);
			backwardButton.setSelected(false);
		}
		// Selected for any direction other than INCREASE or DECREASE, including null.
		bottomImage.setSelected(direction != GLAnimateWidget.Direction.INCREASE
				&& direction != GLAnimateWidget.Direction.DECREASE);
	}

	@Override
	public void onProgressChanged(float progress) {
		LoadingDialog dialog = this.loadingDialog;
		if (dialog != null && dialog.isShowing()) {
			// Progress is truncated to a whole percent.
			String message = (int) progress + "% "
					+ getResources().getString(R.string.processing_msg);
			this.loadingDialog.setMessage(message);
		}
	}

	@Override
	public void onFinished(ArrayList<Integer> recall) {
		StudioUtils.logMessage("TAG", "onDecodeCompleted");
		selectedIndices = recall;
		// The recalled indices belong to files that could not be decoded. They are dropped, and
		// the studio is left if nothing remains.
		if (!selectedIndices.isEmpty()) {
			Collections.sort(selectedIndices);
			for (int i = selectedIndices.size() - 1; i >= 0; i--) {
				// The explicit intValue() makes this call List.remove(int index), not
				// remove(Object), which would look for an equal Integer. Indices are removed from
				// highest to lowest so earlier removals don't shift the ones still pending. For
				// example, with sorted indices [1, 3], index 3 goes first and then 1.
				bitmapInfos.remove(selectedIndices.get(i).intValue());
			}
			if(bitmapInfos.size() <= 0){
				returnToStudio(false);
			}
			Toast.makeText(getActivity(), R.string.unsupported_files, Toast.LENGTH_LONG).show();
		}
		if(bitmapInfos.size() > 0) {
			// The editor is refreshed only when frames remain.
			refreshEditor(false);
		}
		if (historyManager != null && gson != null) {
			if(currentPath != null){
				if(historyManager.getCurrentType() != HistoryManager.HistoryType.MANAGE.getCode()){
					historyManager.insertManage(currentPath);
				}
			}
			String path = gson.toJson(bitmapInfos);
			historyManager.insertManage(path);
		}
		currentPath = null;

		// The loading dialog is dismissed here only when no widget listener is set.
		if(animateWidgetListener == null && loadingDialog != null) {
			loadingDialog.dismiss();
		}
	}

	@Override
	public void releaseResources() {
		((StudioActivity)getActivity()).getBottomBarController().hide();
		returnToStudio(true);
	}

	public Bitmap getStickerBitmap(int sourceX, int sourceY, int width) {
		// Returns null when there is no sticker view.
		return (stickerView == null) ? null : stickerView.createBitmap(sourceX, sourceY, width);
	}

}
