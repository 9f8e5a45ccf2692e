/*
 * Runs the editor screen that turns a list of frames into an animation. Frames arrive as arguments
 * or activity results: addItems appends BitmapInfo entries to bitmapInfos, BitmapLoader decodes
 * them and calls onFinished, and refreshEditor then resizes the widget, the timeline, the grid and
 * every range bar to the new count. bitmapInfos is one list object shared with BitmapLoader,
 * EditToolAdapter and GLAnimateWidget, so a change to it changes what all three see. Bottom-bar
 * clicks open one sub-panel at a time; hideAllPanels and subMenuShown keep the bar height and
 * background in step. Most edits write a before and an after state to HistoryManager, and
 * applyHistory replays those records on undo and redo.
 */
package com.media.zatashima.studio.fragment;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import co.uk.rushorm.core.RushSearch;
import com.bumptech.glide.BitmapRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.media.zatashima.studio.CropActivity;
import com.media.zatashima.studio.StudioActivity;
import com.media.zatashima.studio.adapter.EditToolAdapter;
import com.media.zatashima.studio.adapter.EffectThumbnailAdapter;
import com.media.zatashima.studio.adapter.FrameThumbAdapter;
import com.media.zatashima.studio.adapter.StickerPagerAdapter;
import com.media.zatashima.studio.adapter.TextStylePagerAdapter;
import com.media.zatashima.studio.adapter.TimeRangeAdapter;
import com.media.zatashima.studio.adapter.touch.DragSortCallback;
import com.media.zatashima.studio.controller.BitmapLoader;
import com.media.zatashima.studio.controller.DialogHelper;
import com.media.zatashima.studio.controller.FrameExtractor;
import com.media.zatashima.studio.controller.GifDownloader;
import com.media.zatashima.studio.controller.VideoExtractTask;
import com.media.zatashima.studio.decoration.BitmapSticker;
import com.media.zatashima.studio.decoration.StickerItem;
import com.media.zatashima.studio.decoration.StickerView;
import com.media.zatashima.studio.drawing.DrawingActivity;
import com.media.zatashima.studio.editmode.HistoryManager;
import com.media.zatashima.studio.history.model.HistoryInfo;
import com.media.zatashima.studio.history.model.HistoryRecord;
import com.media.zatashima.studio.history.model.StickerInfo;
import com.media.zatashima.studio.model.BitmapInfo;
import com.media.zatashima.studio.model.OptionItem;
import com.media.zatashima.studio.model.SelectionState;
import com.media.zatashima.studio.model.TextInfo;
import com.media.zatashima.studio.utils.FilterHelper.FilterType;
import com.media.zatashima.studio.utils.FilterHelper;
import com.media.zatashima.studio.utils.ImageUtils;
import com.media.zatashima.studio.utils.StudioUtils;
import com.media.zatashima.studio.utils.WorkDirManager;
import com.media.zatashima.studio.video.format.TimeFormatter;
import com.media.zatashima.studio.video.trim.OnRangeChangeListener;
import com.media.zatashima.studio.video.widget.RangeSeekBarView;
import com.media.zatashima.studio.view.AddTextView;
import com.media.zatashima.studio.view.CusHorizontalScrollView;
import com.media.zatashima.studio.view.NonCrashImageView;
import com.media.zatashima.studio.view.ExpandedImageView;
import com.media.zatashima.studio.view.GLAnimateWidget;
import com.media.zatashima.studio.view.LoadingDialog;
import com.media.zatashima.studio.view.TintStateDrawable;
import com.media.zatashima.studio.view.TintedDrawable;
import com.media.zatashima.studio.view.dialog.DialogListener;
import com.media.zatashima.studio.view.dialog.TipDialogs;
import com.media.zatashima.studio.view.ruler.ManualControlsWheel;
import com.media.zatashima.studio.view.seekbar.control.DiscreteSeekBar;
import com.media.zatashima.studio.view.seekbar.widgets.CrystalRangeSeekbar;
import com.nightonke.boommenu.BoomButtons.BoomButton;
import com.nightonke.boommenu.BoomButtons.ButtonPlaceEnum;
import com.nightonke.boommenu.BoomButtons.HamButton;
import com.nightonke.boommenu.BoomMenuButton;
import com.nightonke.boommenu.ButtonEnum;
import com.nightonke.boommenu.OnBoomListener;
import com.nightonke.boommenu.Piece.PiecePlaceEnum;
import pl.droidsonroids.gif.GifDrawable;
import uk.co.senab.photoview.PhotoViewAttacher;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import pro.gif.videotogif.gifeditor.gifmaker.R;

/**
 * Editing screen for the loaded frames. It handles clicks, bitmap load results and dialog values
 * itself.
 * <p>
 * Editor screen that plays the loaded frames in a GL widget and drives the bottom toolbar panels,
 * stickers, text overlay and undo/redo history. One shared frame list backs the loader, the tool
 * adapter and the widget.
 */
public class EditorFragment extends MenuFragment implements View.OnClickListener, BitmapLoader.OnLoadFinishedListener, DialogHelper.ValueListener
{

    /**
     * Request codes for startActivityForResult, matched again in onActivityResult. Some calls pass
     * the same values as decimal literals: 4097 equals REQUEST_ADJUST, 4103 equals
     * REQUEST_EDIT_DRAWING, 4119 equals REQUEST_ERASER and 4368 equals REQUEST_CODE_IMPORT.
     * Changing a constant here without changing those literals would leave the results of those
     * screens unhandled.
     */
    private static final int REQUEST_ADJUST = 0x1001;
    private static final int REQUEST_CODE_SELECT_PICTURE = 0x1005;
    private static final int REQUEST_PICK_VIDEO = 0x1006;
    private static final int REQUEST_EDIT_DRAWING = 0x1007;
    private static final int REQUEST_ERASER = 0x1017;
    private static final int REQUEST_CODE_IMPORT = 0x1110;
    private static final int REQUEST_CAMERA_CAPTURE = 0x1111;
    private static final int REQUEST_SELECT_VIDEO = 0x1112;

  private TextView imageCountText;
  private TextView totalCountText;
  private TextView adjustLabel;
  private View rootView;
  private TextView effectStartText;
  private TextView effectEndText;
  private TextView frameStartText;
  private TextView frameEndText;
  private TextView durationText;
  /**
   * Scroll container around mainButtons. adjustToolbarItemWidths sets its scroll range. The
   * toolbar animator listeners switch its background between the divider drawable and the plain
   * window colour as the bottom bar shrinks or grows.
   */
  private CusHorizontalScrollView mainButtonScroll;
  /**
   * Frame-position seekbar in the control bar. Its min and max are 1-based and follow the trim
   * range. Drags by the user go through handler, which turns the value into a 0-based widget
   * index.
   */
  private DiscreteSeekBar controlSeekbar;
  private RangeSeekBarView rangeSeekBarView;
  /**
   * Speed wheel. Its current progress times 10 is the per-frame duration in milliseconds given to
   * the widget: onProgressChanged, refreshEditor and saveGif all read it this way.
   */
  private ManualControlsWheel controlsWheel;
  /**
   * Widget duration captured when a speed-wheel drag starts. onProgressStopped records it as the
   * earlier SPEED state before recording the new one.
   */
  private int currentMode;
  private RecyclerView recyclerView;
  private RecyclerView frameList;
  private CrystalRangeSeekbar effectRangeBar;
  private RecyclerView effectList;
  private CrystalRangeSeekbar frameRangeBar;
  private CrystalRangeSeekbar drawingRangeBar;
  /**
   * JSON of bitmapInfos taken before a change to the frame list, in addItems and removeFrame.
   * onFinished and removeFrame write it as the earlier MANAGE record and then set it back to null.
   * bottom_reset also clears it, so an old snapshot is never written after a reset.
   */
  private String currentPath;
  private LinearLayout mainBottomContainer;
  /**
   * Zoom view that animates from a grid thumbnail to the full container. Its contentX, contentY,
   * contentWidth and contentHeight properties are driven by ObjectAnimator in
   * animateFromThumbnail.
   */
  ExpandedImageView expandedImage;
  private LinearLayout addTextRoot;
  private LinearLayout emojiContainer;
  private LinearLayout drawingContainer;
  private Gson gson;
  /**
   * Per-frame duration read from the widget after the first frame is drawn. resetEditor restores
   * the speed wheel and the widget to this value.
   */
  private int currentDuration;
  private LinearLayout trimPanel;
  /**
   * Playback direction read from the widget after the first frame is drawn. resetEditor restores
   * it and the direction icons.
   */
  private GLAnimateWidget.Direction direction;
  /**
   * Crop rect, flips and rotation of the current frame, saved when CropActivity is opened. When a
   * REQUEST_ADJUST result arrives, it becomes the earlier ADJUSTMENT record and is then cleared.
   */
  private HistoryRecord historyRecord;
  /**
   * URIs of the items being added. It is reassigned by arguments, extraction callbacks and picker
   * results, and addItems reads it.
   */
  private ArrayList<Uri> selectedUris;
  private BitmapLoader bitmapLoader;
  /**
   * The one frame list. The same object is given to BitmapLoader, EditToolAdapter and
   * GLAnimateWidget in onCreateView. After adding, removing or reordering entries, callers notify
   * the adapter and reload the widget, because none of them copies the list.
   */
  private ArrayList<BitmapInfo> bitmapInfos;
  private EffectThumbnailAdapter effectAdapter;
  /**
   * Trim end index captured in onTouchStart. onTouchEnd records it, with cachedCount, as the
   * earlier TRIM range.
   */
  private int endOffset;
  private GLAnimateWidget animateWidget;
  private StickerView stickerView;
  /**
   * File path returned by captureImageFromCamera. A REQUEST_CAMERA_CAPTURE result reads it on API
   * 21 and above and then clears it.
   */
  private String cameraImagePath;
  /**
   * Indices reported by BitmapLoader in onFinished. Those entries are removed from bitmapInfos.
   */
  private ArrayList<Integer> selectedIndices;
  private ImageView controlButton;
  private StickerPagerAdapter emojiAdapter;
  private ViewPager emojiPager;
  ImageView backwardButton;
  ImageView forwardButton;
  private AddTextView addTextView;
  ImageView undoButton;
  ImageView redoButton;
  private DialogHelper dialogHelper;
  LoadingDialog loadingDialog;
  private RelativeLayout controlBar;
  /**
   * Row holding adjustSeekBar. It is visible only while activeAdjustment is one of 8193 to 8198;
   * choosing reset (8192) hides it again.
   */
  private RelativeLayout colorControlBar;
  private EditText addTextEditText;
  /**
   * Debounces frame-seekbar drags. Each change drops any pending message and posts a new one 15 ms
   * later, so only the last position of a fast drag reaches the widget.
   */
  private Handler handler;
  BoomMenuButton boomMenu;
  /**
   * Filter options shown in the effect strip. The checked item marks the active filter, and
   * findCheckedEffectIndex returns the first checked one. The list is cleared and set to null in
   * onDestroyView.
   */
  private List<OptionItem> effectItems = null;
  /**
   * True from showEmojiPanel until the slide-down animation ends. While it is set, onClick and
   * canHandleBack close the panel instead of toggling playback.
   */
  private boolean emojiPanelShown = false;
  /**
   * True while the add-text panel is open. onClick ignores taps, and canHandleBack and saveGif
   * close the panel first.
   */
  private boolean addTextShown = false;
  private ViewPager secondaryPager = null;
  private TextStylePagerAdapter addTextAdapter = null;
  /**
   * Set while the add-text or emoji panel slides down. canHandleBack does nothing and saveGif
   * skips its work until the animation's finally block clears it.
   */
  private boolean isInteractionLocked = false;
  // Current selected sticker
  private StickerItem selectedSticker = null;
  // Color values captured when the user starts dragging the color seekbar, or just before a reset
  private final int[] adjustValues = new int[6];
    /**
     * Column count of the manage grid; setupBoomMenuAndGrid replaces it with number_of_row plus
     * one. Whether the frame count is an exact multiple of it decides the grid's bottom padding in
     * refreshEditor and removeFrame.
     */
    private int columnCount = 4;

    private LinearLayout managePanel;
    private LinearLayout adjustMenu;
    private FrameLayout speedContainer;
    private FrameLayout directionMenu;
    private FrameLayout editMenu;
    private FrameLayout colorMenu;
    private ScrollView decoMenu;
    /**
     * Time of the last accepted undo or redo. A new one is taken only when 500 ms or more have
     * passed, so a burst of taps replays a single history step.
     */
    private long lastActionTime = 0L;
    /**
     * True while a thumbnail zoom animation runs. canHandleBack returns early, and the preview
     * loader does not swap images until it is cleared.
     */
    boolean isBlocked = false;
    private EditToolAdapter adapter;
    private LinearLayout layoutBottom;
    private ImageView loopButton;
    private HistoryManager historyManager;
    /**
     * True while any sub-panel is revealed. It decides whether opening a panel shrinks the bar,
     * whether closing one grows it back, and which control-bar background restoreToolbarBackground
     * picks.
     */
    private boolean subMenuShown = false;
    /**
     * Frame overlay options, of which the enabled entry is active. Choosing index 0 clears the
     * frame bitmap, and any other index loads the drawable given by that entry's getPosition
     * value.
     */
    private List<SelectionState> decoModels = null;
    private LinearLayout eraserPanel;
    private LinearLayout effectPanel;
    private LinearLayout framePanel;
    private LinearLayout mainButtons;
    private TextView historyText;
    private FrameThumbAdapter frameController;
    /**
     * Screen width minus 48dp, computed in onCreateView. The trim timeline spans this width, and
     * getItemWidthForIndex and indexToPosition convert between pixels on it and frame indices.
     */
    private int contentWidth;

    private FrameLayout saturationLayout;
    private FrameLayout whiteBalanceLayout;
    private FrameLayout containerLayout;
    View zoomBackgroundView;
    private DiscreteSeekBar adjustSeekBar;
    private CrystalRangeSeekbar eraserRangeSeekbar;
    /**
     * Colour-panel container. Its height shrinks by color_control_bar_height while the colour
     * seekbar row is shown and grows back when it is hidden.
     */
    private LinearLayout bottomPanel2;
    ImageView previewImage;
    ImageView removeItemButton;
    private FrameLayout brightnessLayout;
    private FrameLayout contrastLayout;
    private FrameLayout exposureLayout;
    private TextView totalText;
    private FrameLayout hueLayout;
    private TextView countText;
    /**
     * Whether playback was running when a drag began on the colour seekbar, speed wheel, trim bar
     * or a sticker. The matching end callback restarts playback only when it was.
     */
    private boolean colorAdjusting = false;
    /**
     * Set when a zoom animation starts and cleared when the full-size preview finishes loading.
     * onAnimationEnd swaps to previewImage only if loading already finished; otherwise the loader
     * swaps once isBlocked is false. Either way the swap happens once both are done.
     */
    private boolean changed = false;
    // 8193..8198 select brightness, contrast, exposure, hue, saturation and white balance
    private int activeAdjustment = 8192;
    private TextView currentIndexText;
    /**
     * Trim start index captured in onTouchStart. onTouchEnd writes it as the start of the earlier
     * TRIM range.
     */
    private int cachedCount;
    /**
     * Adapter of the sticker list in the decoration panel. setupStickerList builds a new one on
     * each call, and sticker edits notify it.
     */
    private TimeRangeAdapter rangeBarView;
    /**
     * PhotoViewAttacher on previewImage, giving the zoomed frame pinch and pan. The old attacher
     * is cleaned up before a new one replaces it.
     */
    PhotoViewAttacher lastDecodedInfo;
    /**
     * Full-size bitmap last shown in previewImage.
     */
    Bitmap cachedBitmap;
    /**
     * Zoom-out animation built by animateFromThumbnail. canHandleBack posts it, and the
     * remove-item button runs it directly.
     */
    Runnable pendingAction;
    boolean destroyed = false;
    private boolean stickerListShown = false;

  /**
   * Runs while the bottom container shrinks to the small bar height as a sub-panel opens. The main
   * buttons are disabled for its duration, so a second tap cannot start a competing height
   * animation.
   */
  private final Animator.AnimatorListener hideToolbarListener = new Animator.AnimatorListener()
  {
    @Override
    public void onAnimationStart(Animator animation)
    {
      setToolbarEnabled(false);
    }

    @Override
    public void onAnimationEnd(Animator animation)
    {
      // Once the bar has shrunk, the scroller gets the divider background that separates it from
      // the panel above.
      if (mainButtonScroll != null)
        mainButtonScroll.setBackgroundResource(R.drawable.bottom_bar_divider_bg);

      setToolbarEnabled(true);
    }

    @Override
    public void onAnimationCancel(Animator animation)
    {
    }

    @Override
    public void onAnimationRepeat(Animator animation)
    {
    }
  };

  /**
   * Runs while the bottom container grows back to the main edit height. The panels are hidden only
   * at the end, so they stay in view while the bar grows.
   */
  private final Animator.AnimatorListener showToolbarListener = new Animator.AnimatorListener()
  {
    @Override
    public void onAnimationStart(Animator animation)
    {
      // The plain window colour replaces the divider while the bar grows.
      if (mainButtonScroll != null)
        mainButtonScroll.setBackgroundColor(getResources().getColor(R.color.window_bg));

      setToolbarEnabled(false);
    }

    @Override
    public void onAnimationEnd(Animator animation)
    {
      // Hiding here also clears subMenuShown and deselects every main button, so the next tap
      // starts from the closed state.
      hideAllPanels();
      restoreToolbarBackground();
      setToolbarEnabled(true);
    }

    @Override
    public void onAnimationCancel(Animator animation)
    {
    }

    @Override
    public void onAnimationRepeat(Animator animation)
    {
    }
  };

  /**
   * Keeps the sticker area matched to the rectangle the widget draws the frame into after each
   * size change. It is skipped while no frames are loaded.
   */
  private final GLAnimateWidget.OnSizeChangeListener drawRectListener = new GLAnimateWidget.OnSizeChangeListener()
  {
    @Override
    public void onSizeChanged() {
      if (stickerView != null && bitmapInfos.size() > 0)
        stickerView.setDrawRect(animateWidget.getDrawRect());
    }
  };

  /**
   * Handed to the widget as its first-frame callback. It is set to null once that frame is drawn,
   * and onFinished dismisses the loading dialog only after that has happened.
   */
  private GLAnimateWidget.OnDrawFinishListener animateWidgetListener = new PreviewHolder();

  /**
   * Runs once, on the first frame the widget draws. PreviewAnimationListener reaches the fragment
   * through editor.
   */
  class PreviewHolder implements GLAnimateWidget.OnDrawFinishListener
  {
    final EditorFragment editor = EditorFragment.this;

    @Override
    public void onDrawFinished()
    {
      // The work touches views, so it is moved onto the UI thread before the preview is hidden and
      // the timeline is shown.
      getActivity().runOnUiThread(() -> {
        ((StudioActivity) getActivity()).hidePreview(0, false);
        // The argument is true while playing, so a paused widget gets the timeline and play button
        // and a running one hides them.
        setToolbarVisibility(animateWidget.isRunning(), true);

        // Clearing the listener marks the first frame as drawn; onFinished reads this to decide
        // whether to dismiss the loading dialog.
        animateWidgetListener = null;
        // Duration and direction are taken after the first draw. resetEditor goes back to these
        // values, not to built-in defaults.
        EditorFragment.this.currentDuration = animateWidget.getDuration();
        EditorFragment.this.direction = animateWidget.getDirection();

        showEditPanelAfterAnimation();

        if (EditorFragment.this.mainBottomContainer != null)
        {
          Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.scale_up);
          animation.setInterpolator(StudioUtils.createInterpolator());
          animation.setAnimationListener(new PreviewAnimationListener(this));
          EditorFragment.this.mainBottomContainer.startAnimation(animation);
        }
      });
    }
  }

  /**
   * Shows the bottom edit bar, which the scale-up animation started after the first frame brings
   * in.
   */
  private void showEditPanelAfterAnimation()
  {
    if (mainBottomContainer != null)
      mainBottomContainer.setVisibility(View.VISIBLE);
  }

    /**
     * Callback for the effect strip; the index is the tapped position in effectItems.
     */
    public interface PositionListener {
        void onIndexChanged(int position);
    }

    /**
     * Callback for the frame-overlay strip; the index is the tapped position in decoModels. It is
     * separate from DialogHelper.ValueListener, which the fragment itself implements.
     */
    public interface ValueListener {
        void onIndexChanged(int position);
    }

  /**
   * Returns the index of the first checked effect option. When none is checked or the list is
   * empty it returns 0, the same as the first item, so callers cannot tell those cases apart.
   * effectItems must not be null, which holds from onCreateView until onDestroyView.
   */
  private int findCheckedEffectIndex()
  {
    for (int i = 0; i < effectItems.size(); i++)
    {
      if (effectItems.get(i).isChecked())
        return i;
    }
    return 0;
  }

  /**
   * Same rule as above: 0 is returned when nothing is enabled or decoModels is empty, and the list
   * must be assigned first.
   */
  private int findEnabledDecoIndex()
  {
    for (int i = 0; i < decoModels.size(); i++)
    {
      if (decoModels.get(i).isEnabled())
        return i;
    }
    return 0;
  }

  /**
   * Current drawing-overlay range from the widget: x is the start and y is the end, both 0-based.
   * saveGif passes it on to the save dialog.
   */
  private Point getDrawingRange()
  {
    return new Point(animateWidget.getStartDrawingId(), animateWidget.getEndDrawingId());
  }

  /**
   * Current effect range from the widget, 0-based start in x and end in y.
   */
  private Point getEffectRange()
  {
    return new Point(animateWidget.getStartEffectIdx(), animateWidget.getEndEffectIdx());
  }

  /**
   * Current frame-overlay range from the widget, 0-based start in x and end in y.
   */
  private Point getFrameRange()
  {
    return new Point(animateWidget.getStartFrameIdx(), animateWidget.getEndFrameIdx());
  }

  /**
   * Current background-removal overlay range from the widget, 0-based start in x and end in y.
   */
  private Point getRemoveBgRange()
  {
    return new Point(animateWidget.getStartRemoveBgId(), animateWidget.getEndRemoveBgId());
  }

  /**
   * Slides the add-text panel down. When the animation ends it hides the panel, returns the pager
   * to its first page and resets the style adapter. The keyboard is hidden as the animation
   * starts. isInteractionLocked covers the whole slide, and the finally block clears it and
   * addTextShown even when the reset throws, so the screen does not stay locked.
   */
  private void hideAddTextPanel()
  {
    ((StudioActivity) getActivity()).setAdsVisible(StudioUtils.adsAllowed);

    RelativeLayout mainLayout = (RelativeLayout) addTextRoot.findViewById(R.id.add_text_container);
    Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_down);
    animation.setAnimationListener(new Animation.AnimationListener()
    {
      @Override
      public void onAnimationStart(Animation animation)
      {
        isInteractionLocked = true;
        TextStylePagerAdapter adapter = (TextStylePagerAdapter) secondaryPager.getAdapter();
        adapter.hideKeyboard();
      }

      @Override
      public void onAnimationEnd(Animation animation)
      {
        try
        {
          addTextRoot.setVisibility(View.GONE);
          secondaryPager.setCurrentItem(0);

          TextStylePagerAdapter adapter = (TextStylePagerAdapter) secondaryPager.getAdapter();
          adapter.resetToDefaults();
        } 
        catch (Exception e)
        {
          StudioUtils.logError(e);
        } 
        finally
        {
          isInteractionLocked = false;
          addTextShown = false;
        }
      }

      @Override
      public void onAnimationRepeat(Animation animation)
      {
      }
    });

    mainLayout.startAnimation(animation);
  }

  private void hideEmojiPanel()
  {
    ((StudioActivity) getActivity()).setAdsVisible(StudioUtils.adsAllowed);

    final RelativeLayout layout = (RelativeLayout) emojiContainer.findViewById(R.id.emoji_container);

    // Item taps are turned off first, so no sticker can be chosen while the pager is sliding away.
    emojiAdapter.setItemClickEnabled(false);

    Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_down);
    animation.setAnimationListener(new Animation.AnimationListener()
    {
      @Override
      public void onAnimationStart(Animation animation)
      {
        isInteractionLocked = true;
      }

      @Override
      public void onAnimationEnd(Animation animation)
      {
        try
        {
          emojiContainer.setVisibility(View.GONE);
          emojiPager.setCurrentItem(0);
          emojiAdapter.reset();
          // After the pages are reset, Glide is asked to trim its memory, which frees the sticker
          // thumbnails it held.
          Glide.with(getActivity()).onTrimMemory(80);
        } 
        catch (Exception e)
        {
          StudioUtils.logError(e);
        } 
        finally
        {
          emojiPanelShown = false;
          isInteractionLocked = false;
        }
      }

      @Override
      public void onAnimationRepeat(Animation animation)
      {
      }
    });

    layout.startAnimation(animation);
  }

  /**
   * Builds the add-text panel. addTextEditText is the same AddTextView object as addTextView, so
   * text edits and style changes reach one view. The style adapter's callback applies the chosen
   * TextInfo and picks a light or dark backdrop to contrast with the text colour.
   */
  private void setupAddTextPanel()
  {
    RelativeLayout mainLayout = (RelativeLayout) addTextRoot.findViewById(R.id.add_text_container);
    secondaryPager = (ViewPager) mainLayout.findViewById(R.id.add_text_viewpager);

    addTextEditText = addTextView;
    addTextView.setHandleTouchEvent(true);

    addTextAdapter = new TextStylePagerAdapter(getActivity(), info -> {
      addTextView.applyTextInfo(info);

      // Unpacks the red, green and blue channels of the ARGB colour. Shifts bind tighter than &,
      // so each line reads as (color >> n) & 255.
      int red = info.getTextColor() >> 16 & 255;
      int green = info.getTextColor() >> 8 & 255;
      int blue = info.getTextColor() & 255;

      // Light background for bright text colours, dark one otherwise
      double brightness = (red * 0.299D) + (green * 0.587D) + (blue * 0.114D);
      // Adding 0.5 rounds the weighted brightness. For white, 255 in each channel gives 255, so
      // the light backdrop is used. Pure red gives 76.245 and rounds to 76, so it gets the dark
      // one. Yellow gives about 226 and gets the light one.
      boolean useLightBg = (int) (0.5D + brightness) > 127;
      addTextView.setBackgroundResource(useLightBg ? R.drawable.add_text_bg_light : R.drawable.add_text_bg_dark);
    }, addTextEditText, nightMode);

    secondaryPager.setAdapter(addTextAdapter);
    // Keeps three pages on each side of the current one alive, so switching tabs does not rebuild
    // them.
    secondaryPager.setOffscreenPageLimit(3);

    TabLayout tabLayout = (TabLayout) mainLayout.findViewById(R.id.add_text_tab_layout);
    tabLayout.setupWithViewPager(secondaryPager);

    Drawable recentIcon = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_recent, null);
    // In night mode the recent-texts tab icon is wrapped so it follows the normal bottom-text
    // colour.
    if (nightMode)
    {
      int tintColor = getActivity().getResources().getColor(R.color.bottom_normal_text);
      recentIcon = new TintStateDrawable(recentIcon, 0, tintColor);
    }
    tabLayout.getTabAt(0).setIcon(recentIcon);

    secondaryPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
    {
      @Override
      public void onPageScrollStateChanged(int position)
      {
      }

      @Override
      public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
      {
      }

      @Override
      public void onPageSelected(int position)
      {
        // Page 0 lists the saved recent styles and is reloaded each time it is selected. The
        // keyboard is hidden on every page change.
        if (position == 0)
          addTextAdapter.loadRecentTexts();

        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(addTextEditText.getWindowToken(), 0);
      }
    });
  }

  /**
   * Configures the add-media boom menu. The piece and button layouts are chosen as 4 or 5 to match
   * the number of buttons added below. The camera button is added only when
   * isFinishActivitiesEnabled is false, so both checks must stay in step.
   */
  private void setupBoomMenu()
  {
    boomMenu.setButtonEnum(ButtonEnum.Ham);

    int radius = getResources().getDimensionPixelSize(R.dimen.boom_menu_radius);
    int shadow = getResources().getDimensionPixelSize(R.dimen.boom_menu_shadow);
    // The button radius is 90% of the dimension resource.
    boomMenu.setButtonRadius((int)(radius * 0.9));

    int normalColor = getResources().getColor(R.color.colorAccent);
    int highlightColor = getResources().getColor(R.color.md_indigo_A400);

    if (StudioUtils.isFinishActivitiesEnabled(getActivity()))
    {
      boomMenu.setPiecePlaceEnum(PiecePlaceEnum.HAM_4);
      boomMenu.setButtonPlaceEnum(ButtonPlaceEnum.HAM_4);
    } 
    else
    {
      boomMenu.setPiecePlaceEnum(PiecePlaceEnum.HAM_5);
      boomMenu.setButtonPlaceEnum(ButtonPlaceEnum.HAM_5);
    }

    boomMenu.addBuilder(createBoomButton(getString(R.string.setting_gif), R.drawable.ic_gif, normalColor, highlightColor));
    boomMenu.addBuilder(createBoomButton(getString(R.string.images), R.drawable.ic_image, normalColor, highlightColor));
    boomMenu.addBuilder(createBoomButton(getString(R.string.motion_photo), R.drawable.ic_live_to_gif, normalColor, highlightColor));
    boomMenu.addBuilder(createBoomButton(getString(R.string.video), R.drawable.ic_video, normalColor, highlightColor));

    if (!StudioUtils.isFinishActivitiesEnabled(getActivity()))
      boomMenu.addBuilder(createBoomButton(getString(R.string.camera), R.drawable.ic_camera, normalColor, highlightColor));

    boomMenu.setNormalColor(normalColor);
    boomMenu.setHighlightedColor(highlightColor);
    boomMenu.setHideDelay(0);
    boomMenu.setHideDuration(250L);
    boomMenu.setShadowRadius(shadow);

    boomMenu.setOnBoomListener(new OnBoomListener()
    {
      @Override
      public void onBackgroundClick()
      {
      }

      @Override
      public void onClicked(int index, BoomButton boomButton)
      {
        // The action is delayed by 250 ms, the same as setHideDuration, so the picker opens after
        // the menu has finished hiding. getActivity is checked again because the fragment may have
        // been detached during the delay.
        boomMenu.postDelayed(() -> {

          if (getActivity() == null)
            return;

          // A non-positive difference means the list already holds frameSize frames, so nothing
          // can be added and a toast is shown instead.
          if (StudioUtils.frameSize - bitmapInfos.size() <= 0)
          {
            String message = getResources().getString(R.string.unable_to_add_maximum_number_of_items_n_reached, StudioUtils.frameSize);
            Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
            return;
          }

          // The indices follow the order of addBuilder calls: 0 GIF, 1 images, 2 motion photo, 3
          // video and 4 camera. The image picker (index 1) gets the number of free slots as its
          // limit; the other image pickers get 1.
          switch (index)
          {
            case 0:
              StudioUtils.openImageSelectorDefault(getActivity(), EditorFragment.this, 1, 2, true, false, false, 1, false);
              break;

            case 1:
              StudioUtils.openImageSelectorDefault(getActivity(), EditorFragment.this, StudioUtils.frameSize - bitmapInfos.size(),
                      1, true, true, false, 0, false);
              break;

            case 2:
              StudioUtils.openImageSelectorDefault(getActivity(), EditorFragment.this, 1, 2, true, true, false, 2, false);
              break;

            case 3:
              StudioUtils.openVideoSelector(getActivity(), EditorFragment.this);
              break;

            case 4:
              StudioUtils.captureVideo(getActivity(), EditorFragment.this);
              break;
          }

        }, 250L);
      }

      @Override
      public void onBoomWillHide()
      {
      }

      @Override
      public void onBoomDidHide()
      {
      }

      @Override
      public void onBoomWillShow()
      {
      }

      @Override
      public void onBoomDidShow()
      {
      }
    });
  }

  /**
   * Sizes the main toolbar buttons as a fraction of the screen width, chosen by the width in dp.
   * The scroll range is computed as if the bar holds 12 buttons. Example: a 1080 px phone under
   * 599dp gives buttons of 1080 / 4.5 = 240 px and a range of 12 × 240 − 1080 = 1800 px. At 990dp
   * or more each button is a twelfth of the width, so all of them fit and the range is the screen
   * width.
   */
  private void adjustToolbarItemWidths()
  {
    int screenWidth = getResources().getDisplayMetrics().widthPixels;
    int buttonWidth = 0;

    // Size the bottom buttons by screen width; the bar scrolls over the part that does not fit
    int screenWidthDp = getResources().getConfiguration().screenWidthDp;
    if (screenWidthDp >= 990)
    {
      buttonWidth = (int) (screenWidth / 12f);
      mainButtonScroll.setScrollRange(true, false, screenWidth);  
    } 
    else if (screenWidthDp >= 768)
    {
      buttonWidth = (int) (screenWidth / 7.5f);
      int diff = buttonWidth * 12 - screenWidth;
      mainButtonScroll.setScrollRange(true, true, diff);
    }
    else if (screenWidthDp >= 599)
    {
      buttonWidth = (int) (screenWidth / 6.5f);
      int diff = buttonWidth * 12 - screenWidth;
      mainButtonScroll.setScrollRange(true, true, diff);
    } 
    else
    {
      buttonWidth = (int) (screenWidth / 4.5f);
      int diff = buttonWidth * 12 - screenWidth;
      mainButtonScroll.setScrollRange(true, true, diff);
    }

    // A hardware layer for the scroller, which is animated and scrolled often.
    mainButtonScroll.setLayerType(View.LAYER_TYPE_HARDWARE, null);

    // Every child gets the same width. The layout params must be set again for the change to take
    // effect.
    for (int i = 0; i < mainButtons.getChildCount(); i++)
    {
      LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mainButtons.getChildAt(i).getLayoutParams();
      params.width = buttonWidth;
      mainButtons.getChildAt(i).setLayoutParams(params);
    }
  }

    /**
     * Handles the main toolbar buttons. Every panel branch follows the same toggle. A second tap
     * on an open panel closes it: the bar grows back and hides the panels when done, or they are
     * hidden at once if no sub-panel flag is set. Otherwise the bar shrinks (only if nothing was
     * open), the other panels are hidden, and this panel is revealed centred on the tapped button.
     */
    @Override
    public void onBottomBarOnClick(View view) {
        try {
            int mainEditBarHeight = getResources().getDimensionPixelSize(R.dimen.bottom_bar_height_main_edit);
            int bottomBarHeight = getResources().getDimensionPixelSize(R.dimen.bottom_bar_height);

            if (view.getId() == R.id.bottom_main_edit) {
                if (managePanel.getVisibility() == View.VISIBLE) {
                    // With a sub-panel shown, the bar grows back to the main edit height and
                    // showToolbarListener hides the panels when it finishes; without one the
                    // panels are hidden at once.
                    if (subMenuShown) {
                        StudioUtils.animateHeightWithListener(mainBottomContainer, bottomBarHeight, mainEditBarHeight, showToolbarListener);
                    } else {
                        hideAllPanels();
                    }
                    view.setSelected(false);
                } else {
                    // The bar shrinks only when no sub-panel is open. Moving straight from one
                    // panel to another keeps the small height and skips the second animation.
                    if (!subMenuShown) {
                        StudioUtils.animateHeightWithListener(mainBottomContainer, mainEditBarHeight, bottomBarHeight, hideToolbarListener);
                    }
                    hideAllPanels();
                    int[] coords = new int[2];
                    view.getLocationOnScreen(coords);
                    // The reveal starts from the horizontal centre of the tapped button, in screen
                    // coordinates.
                    StudioUtils.revealViewAt(managePanel, coords[0] + view.getWidth() / 2);
                    view.setSelected(true);
                    subMenuShown = true;
                }
            } else if (view.getId() == R.id.bottom_adjustment) {
                if (adjustMenu.getVisibility() == View.VISIBLE) {
                    if (subMenuShown) {
                        StudioUtils.animateHeightWithListener(mainBottomContainer, bottomBarHeight, mainEditBarHeight, showToolbarListener);
                    } else {
                        hideAllPanels();
                    }
                    view.setSelected(false);
                } else {
                    if (!subMenuShown) {
                        StudioUtils.animateHeightWithListener(mainBottomContainer, mainEditBarHeight, bottomBarHeight, hideToolbarListener);
                    }
                    hideAllPanels();
                    int[] coords = new int[2];
                    view.getLocationOnScreen(coords);
                    StudioUtils.revealViewAt(adjustMenu, coords[0] + view.getWidth() / 2);
                    view.setSelected(true);
                    subMenuShown = true;
                }
            } else if (view.getId() == R.id.bottom_trim) {
                if (trimPanel.getVisibility() == View.VISIBLE) {
                    if (subMenuShown) {
                        StudioUtils.animateHeightWithListener(mainBottomContainer, bottomBarHeight, mainEditBarHeight, showToolbarListener);
                    } else {
                        hideAllPanels();
                    }
                    view.setSelected(false);
                } else {
                    if (!subMenuShown) {
                        StudioUtils.animateHeightWithListener(mainBottomContainer, mainEditBarHeight, bottomBarHeight, hideToolbarListener);
                    }
                    hideAllPanels();
                    int[] coords = new int[2];
                    view.getLocationOnScreen(coords);
                    StudioUtils.revealViewAt(trimPanel, coords[0] + view.getWidth() / 2);
                    view.setSelected(true);
                    subMenuShown = true;
                }
            } else if (view.getId() == R.id.bottom_speed) {
                if (speedContainer.getVisibility() == View.VISIBLE) {
                    if (subMenuShown) {
                        StudioUtils.animateHeightWithListener(mainBottomContainer, bottomBarHeight, mainEditBarHeight, showToolbarListener);
                    } else {
                        hideAllPanels();
                    }
                    view.setSelected(false);
                } else {
                    if (!subMenuShown) {
                        StudioUtils.animateHeightWithListener(mainBottomContainer, mainEditBarHeight, bottomBarHeight, hideToolbarListener);
                    }
                    hideAllPanels();
                    // The wheel holds duration / 10: a 100 ms frame duration looks up 10.0 among
                    // the speed values, and the nearest index is selected.
                    int step = StudioUtils.findSpeedIndex(animateWidget.getDuration() / 10.0f);
                    controlsWheel.setSelectedItem(step);
                    if (controlsWheel != null) {
                        // The wheel is redrawn 150 ms later, after the reveal has laid it out; the
                        // null check covers a view destroyed in the meantime.
                        controlsWheel.postDelayed(() -> {
                            if (controlsWheel != null) {
                                controlsWheel.invalidate();
                            }
                        }, 150L);
                    }
                    int[] coords = new int[2];
                    view.getLocationOnScreen(coords);
                    StudioUtils.revealViewAt(speedContainer, coords[0] + view.getWidth() / 2);
                    view.setSelected(true);

                    // Update duration; a loop plays every frame twice
                    int endIdx = animateWidget.getEndIdx();
                    int startIdx = animateWidget.getStartIdx();
                    String durationStr = TimeFormatter.formatDuration(animateWidget.getDuration()
                            * (animateWidget.getDirection() != GLAnimateWidget.Direction.LOOP ? 1 : 2) * (endIdx - startIdx));
                    durationText.setText(getString(R.string.duration) + " " + durationStr + " - " + animateWidget.getDuration() + "ms(" + String.format("%.2f", 100.0f / controlsWheel.getCurrentProgress()) + "f/s)");
                    subMenuShown = true;
                }
            } else if (view.getId() == R.id.bottom_direction) {
                if (directionMenu.getVisibility() == View.VISIBLE) {
                    if (subMenuShown) {
                        StudioUtils.animateHeightWithListener(mainBottomContainer, bottomBarHeight, mainEditBarHeight, showToolbarListener);
                    } else {
                        hideAllPanels();
                    }
                    view.setSelected(false);
                } else {
                    if (!subMenuShown) {
                        StudioUtils.animateHeightWithListener(mainBottomContainer, mainEditBarHeight, bottomBarHeight, hideToolbarListener);
                    }
                    hideAllPanels();
                    // The direction icons are synced to the widget before the panel is revealed,
                    // so the selected icon matches the playback already in use.
                    updateDirectionIcons(animateWidget.getDirection());
                    int[] coords = new int[2];
                    view.getLocationOnScreen(coords);
                    StudioUtils.revealViewAt(directionMenu, coords[0] + view.getWidth() / 2);
                    view.setSelected(true);
                    subMenuShown = true;
                }
            } else if (view.getId() == R.id.bottom_color) {
                if (colorMenu.getVisibility() == View.VISIBLE) {
                    if (subMenuShown) {
                        StudioUtils.animateHeightWithListener(mainBottomContainer, bottomBarHeight, mainEditBarHeight, showToolbarListener);
                    } else {
                        hideAllPanels();
                    }
                    view.setSelected(false);
                } else {
                    if (!subMenuShown) {
                        StudioUtils.animateHeightWithListener(mainBottomContainer, mainEditBarHeight, bottomBarHeight, hideToolbarListener);
                    }
                    hideAllPanels();
                    // The colour-mode buttons are reselected from activeAdjustment before the
                    // panel is shown.
                    updateModeButtons();
                    int[] coords = new int[2];
                    view.getLocationOnScreen(coords);
                    StudioUtils.revealViewAt(colorMenu, coords[0] + view.getWidth() / 2);
                    view.setSelected(true);
                    subMenuShown = true;
                }
            } else if (view.getId() == R.id.bottom_decoration) {
                if (decoMenu.getVisibility() == View.VISIBLE) {
                    if (subMenuShown) {
                        StudioUtils.animateHeightWithListener(mainBottomContainer, bottomBarHeight, mainEditBarHeight, showToolbarListener);
                    } else {
                        hideAllPanels();
                    }
                    view.setSelected(false);
                } else {
                    if (!subMenuShown) {
                        StudioUtils.animateHeightWithListener(mainBottomContainer, mainEditBarHeight, bottomBarHeight, hideToolbarListener);
                    }
                    hideAllPanels();
                    int[] coords = new int[2];
                    view.getLocationOnScreen(coords);
                    StudioUtils.revealViewAt(decoMenu, coords[0] + view.getWidth() / 2);
                    // The sticker list is rebuilt each time the panel opens, so it reflects the
                    // stickers now on the frame.
                    setupStickerList();
                    view.setSelected(true);
                    subMenuShown = true;
                }
            } else if (view.getId() == R.id.decoration_draw) {
                if (drawingContainer.getVisibility() == View.VISIBLE) {
                    if (subMenuShown) {
                        StudioUtils.animateHeightWithListener(mainBottomContainer, bottomBarHeight, mainEditBarHeight, showToolbarListener);
                    } else {
                        hideAllPanels();
                    }
                    view.setSelected(false);
                } else {
                    if (!subMenuShown) {
                        StudioUtils.animateHeightWithListener(mainBottomContainer, mainEditBarHeight, bottomBarHeight, hideToolbarListener);
                    }
                    hideAllPanels();
                    int[] coords = new int[2];
                    view.getLocationOnScreen(coords);
                    StudioUtils.revealViewAt(drawingContainer, coords[0] + view.getWidth() / 2);
                    animateWidget.getDrawingBitmapInfo();
                    view.setSelected(true);
                    subMenuShown = true;
                }
            } else if (view.getId() == R.id.edit_remove_bg) {
                if (eraserPanel.getVisibility() == View.VISIBLE) {
                    if (subMenuShown) {
                        StudioUtils.animateHeightWithListener(mainBottomContainer, bottomBarHeight, mainEditBarHeight, showToolbarListener);
                    } else {
                        hideAllPanels();
                    }
                    view.setSelected(false);
                } else {
                    if (!subMenuShown) {
                        StudioUtils.animateHeightWithListener(mainBottomContainer, mainEditBarHeight, bottomBarHeight, hideToolbarListener);
                    }
                    hideAllPanels();
                    int[] coords = new int[2];
                    view.getLocationOnScreen(coords);
                    StudioUtils.revealViewAt(eraserPanel, coords[0] + view.getWidth() / 2);
                    view.setSelected(true);
                    subMenuShown = true;
                }
            } else if (view.getId() == R.id.bottom_effect) {
                if (effectPanel.getVisibility() == View.VISIBLE) {
                    if (subMenuShown) {
                        StudioUtils.animateHeightWithListener(mainBottomContainer, bottomBarHeight, mainEditBarHeight, showToolbarListener);
                    } else {
                        hideAllPanels();
                    }
                    view.setSelected(false);
                } else {
                    if (!subMenuShown) {
                        StudioUtils.animateHeightWithListener(mainBottomContainer, mainEditBarHeight, bottomBarHeight, hideToolbarListener);
                    }
                    hideAllPanels();
                    int[] coords = new int[2];
                    view.getLocationOnScreen(coords);
                    StudioUtils.revealViewAt(effectPanel, coords[0] + view.getWidth() / 2);
                    // The effect strip scrolls to the checked filter, or to the first item when
                    // none is checked.
                    int scrollTo = findCheckedEffectIndex();
                    effectList.scrollToPosition(scrollTo);
                    subMenuShown = true;
                    view.setSelected(true);
                }
            } else if (view.getId() == R.id.bottom_frame) {
                if (framePanel.getVisibility() == View.VISIBLE) {
                    if (subMenuShown) {
                        StudioUtils.animateHeightWithListener(mainBottomContainer, bottomBarHeight, mainEditBarHeight, showToolbarListener);
                    } else {
                        hideAllPanels();
                    }
                    view.setSelected(false);
                } else {
                    if (!subMenuShown) {
                        StudioUtils.animateHeightWithListener(mainBottomContainer, mainEditBarHeight, bottomBarHeight, hideToolbarListener);
                    }
                    hideAllPanels();
                    int[] coords = new int[2];
                    view.getLocationOnScreen(coords);
                    StudioUtils.revealViewAt(framePanel, coords[0] + view.getWidth() / 2);
                    // The frame strip scrolls to the enabled overlay, or to the first item when
                    // none is enabled.
                    frameList.scrollToPosition(findEnabledDecoIndex());
                    subMenuShown = true;
                    view.setSelected(true);
                }
            } else if (view.getId() == R.id.bottom_reset) {
                // A full reset clears the history and then writes the current frame list as the
                // first MANAGE record, so later frame-list changes have a starting state to return
                // to.
                if (historyManager != null) {
                    historyManager.reset();
                }
                if (historyManager != null && gson != null) {
                    String json = gson.toJson(bitmapInfos);
                    historyManager.insertManage(json);
                    showFadingMessage(getString(R.string.reset_new));
                }
                // Dropped so that no snapshot taken before the reset can be written as an earlier
                // MANAGE state.
                this.currentPath = null;
                resetEditor();
            }
            // Runs after every branch, so the control-bar background matches the final value of
            // subMenuShown.
            restoreToolbarBackground();
        } catch (Exception e) {
            StudioUtils.logError(e);
        }
    }

    /**
     * Shared by the play button and the widget. Taps are ignored while the add-text panel is open.
     * When the manage menu or emoji panel is open, a tap closes it as Back would; otherwise it
     * toggles playback.
     */
    @Override
    public void onClick(View view) {
        if (addTextShown) {
            return;
        }
        if ((editMenu != null && editMenu.getVisibility() == View.VISIBLE) || emojiPanelShown) {
            canHandleBack();
        } else {
            togglePlayback();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((StudioActivity) getActivity()).setAdsVisible(StudioUtils.adsAllowed);
        // Enables onCreateOptionsMenu and onPrepareOptionsMenu, where the save, undo and redo
        // action views get their listeners.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        ((StudioActivity) getActivity()).showEditToolbar(historyManager != null && gson != null);
    }

    /**
     * Builds the screen. bitmapInfos is created first so the loader, the tool adapter and the
     * widget all get the same list object. The setup calls come after every findViewById because
     * they read those fields. tintBottomIcons needs undoButton and redoButton, which
     * setupBoomMenuAndGrid assigns, and the direction buttons assigned earlier in this method.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        dialogHelper = ((StudioActivity) getActivity()).getDialogController();
        bitmapInfos = new ArrayList<>();
        bitmapLoader = new BitmapLoader(getActivity(), bitmapInfos);
        // The loader reports decode progress through onValueChanged, which updates the loading
        // dialog message.
        bitmapLoader.setProgressListener((DialogHelper.ValueListener) this);
        adapter = new EditToolAdapter(getActivity(), bitmapInfos);
        effectItems = FilterHelper.buildFilterList(getActivity());
        decoModels = StudioUtils.buildFrameItems();
        rootView = inflater.inflate(R.layout.edit_fragment, null);
        controlButton = (ImageView) rootView.findViewById(R.id.controlBtn);
        controlButton.setOnClickListener(this);
        animateWidget = (GLAnimateWidget) rootView.findViewById(R.id.gl_animate);
        // The first-frame callback hides the preview and starts the bottom-bar animation.
        animateWidget.setOnDrawFinishFirstFrame(animateWidgetListener);
        animateWidget.setOnClickListener(this);
        // Drawing stays off until refreshEditor turns it on after the frames are decoded.
        animateWidget.setAllowDraw(false);
        animateWidget.setAdapter(bitmapInfos);
        speedContainer = (FrameLayout) rootView.findViewById(R.id.sub_menu_speed);
        directionMenu = (FrameLayout) rootView.findViewById(R.id.sub_menu_direction);
        editMenu = (FrameLayout) rootView.findViewById(R.id.sub_menu_edit);
        decoMenu = (ScrollView) rootView.findViewById(R.id.sub_menu_deco);
        forwardButton = (ImageView) rootView.findViewById(R.id.direction_forward);
        backwardButton = (ImageView) rootView.findViewById(R.id.direction_backward);
        loopButton = (ImageView) rootView.findViewById(R.id.direction_loop);
        effectPanel = (LinearLayout) rootView.findViewById(R.id.sub_menu_effect);
        framePanel = (LinearLayout) rootView.findViewById(R.id.sub_menu_frame);
        mainButtons = (LinearLayout) rootView.findViewById(R.id.main_buttons);
        mainButtonScroll = (CusHorizontalScrollView) rootView.findViewById(R.id.main_btn_scroll);
        mainBottomContainer = (LinearLayout) rootView.findViewById(R.id.main_bottom_container);
        stickerView = (StickerView) rootView.findViewById(R.id.sticker_container);
        emojiContainer = (LinearLayout) rootView.findViewById(R.id.emoji_root);
        addTextRoot = (LinearLayout) rootView.findViewById(R.id.add_text_root);
        addTextView = (AddTextView) rootView.findViewById(R.id.add_text_overlay);
        controlBar = (RelativeLayout) rootView.findViewById(R.id.control_bar);
        trimPanel = (LinearLayout) rootView.findViewById(R.id.sub_menu_trim);
        colorMenu = (FrameLayout) rootView.findViewById(R.id.sub_menu_color);
        drawingContainer = (LinearLayout) rootView.findViewById(R.id.sub_drawing_menu);
        adjustMenu = (LinearLayout) rootView.findViewById(R.id.sub_adjust_menu);
        eraserPanel = (LinearLayout) rootView.findViewById(R.id.sub_eraser_menu);
        managePanel = (LinearLayout) rootView.findViewById(R.id.sub_manage_menu);
        // The progress dialog comes from the activity's DialogHelper and is shared;
        // handleArguments and the picker results show it, and onFinished or returnToStudio dismiss
        // it.
        loadingDialog = dialogHelper.getProgressDialog();
        loadingDialog.setMessage(getResources().getString(R.string.processing_msg));
        animateWidget.setOnSizeChange(drawRectListener);
        // Content width: screen width minus 48dp
        float density = getActivity().getResources().getDisplayMetrics().density;
        int padding = (int) (density * 48.0f);
        contentWidth = getActivity().getResources().getDisplayMetrics().widthPixels - padding;
        // History is created before the setup calls, whose listeners check it for null.
        historyManager = new HistoryManager();
        gson = new Gson();
        historyText = (TextView) rootView.findViewById(R.id.history_txt);
        // The setup methods each wire one panel. Their order matters only where one reads a field
        // another assigns, such as tintBottomIcons after setupBoomMenuAndGrid.
        adjustToolbarItemWidths();
        setupBoomMenuAndGrid();
        updateCameraVisibility();
        initSpeedWheel();
        initStickerListeners();
        setupEffectList();
        initFrameStrip();
        setupFrameControls();
        setupAddTextPanel();
        setupEmojiPanel();
        initTrimBar();
        setupColorControls();
        setupDrawingRange();
        setupEraserRange();
        refreshCameraDecoration();
        tintBottomIcons();
        StudioUtils.logMessage("TAG", "Edit-CreateView");
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Tears down the screen. The selected sticker and all stickers are released, the adapters are
     * detached from their lists, the loader is shut down and the widget is released. Every
     * BitmapInfo is released before the list is cleared. Later callbacks must null-check these
     * fields, because most are set to null here.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        TipDialogs.dismiss(getActivity());

        if (selectedSticker != null) {
            selectedSticker.release();
        }
        selectedSticker = null;
        stickerView.removeAllStickers();
        emojiPager.setAdapter(null);
        emojiAdapter.release();
        effectList.setAdapter(null);
        recyclerView.setAdapter(null);
        frameList.setAdapter(null);
        layoutBottom.removeAllViews();
        bitmapLoader.shutdown();
        bitmapLoader = null;
        decoModels.clear();
        decoModels = null;
        effectItems.clear();
        effectItems = null;
        animateWidget.setVisibility(View.GONE);
        animateWidget.release();
        animateWidget = null;
        if (adapter != null) {
            adapter.release();
            adapter.clear();
            adapter = null;
        }
        // Each frame's resources are released before the list is cleared and dropped.
        for (BitmapInfo bi : bitmapInfos) {
            if (bi != null) {
                bi.release();
            }
        }
        bitmapInfos.clear();
        bitmapInfos = null;
        if(selectedUris != null){
            selectedUris.clear();
        }
        selectedUris = null;
        if(selectedIndices != null){
            selectedIndices.clear();
        }
        selectedIndices = null;
        controlButton = null;
        directionMenu = null;
        speedContainer = null;
        editMenu = null;
        rootView = null;
        forwardButton = null;
        backwardButton = null;
        loopButton = null;
        controlsWheel = null;
        if (adapter != null) {
            adapter = null;
        }

        // History release and the deletion of thumbnail and work-directory files run on a new
        // thread, off the UI thread. historyManager is read into a local before use.
        new Thread(() -> {
            HistoryManager manager = historyManager;
            if (manager != null) manager.release();
            StudioUtils.clearThumbnailCache();
            WorkDirManager.clearWorkDir();
        }).start();

        Glide.get(getActivity()).clearMemory();

    }

    /**
     * Returns true for every item; the save, undo and redo clicks are handled by listeners on
     * their action views in onPrepareOptionsMenu.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // These menu items use custom action layouts, so the listeners go on the layouts
        // themselves.
        MenuItem saveItem = menu.findItem(R.id.action_save);
        LinearLayout saveLayout = (LinearLayout) saveItem.getActionView();
        saveLayout.setOnClickListener(view -> saveGif());
        MenuItem undoItem = menu.findItem(R.id.action_undo);
        LinearLayout undoLayout = (LinearLayout) undoItem.getActionView();
        undoLayout.setOnClickListener(view -> {
            // Undo and redo share lastActionTime with the in-panel buttons, so taps less than 500
            // ms apart are dropped wherever they come from.
            if (historyManager != null && System.currentTimeMillis() - lastActionTime >= 500L) {
                applyHistory(historyManager.getUndoInfo(), false);
                lastActionTime = System.currentTimeMillis();
            }
        });
        MenuItem redoItem = menu.findItem(R.id.action_redo);
        LinearLayout redoLayout = (LinearLayout) redoItem.getActionView();
        redoLayout.setOnClickListener(view -> {
            if (historyManager != null && System.currentTimeMillis() - lastActionTime >= 500L) {
                applyHistory(historyManager.getRedoInfo(), true);
                lastActionTime = System.currentTimeMillis();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redrawn on resume, so the surface shows the current frame after returning from another
        // screen.
        animateWidget.redraw();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The widget's rendering is resumed and paused with the fragment's start and stop, not
        // with resume and pause.
        animateWidget.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
        animateWidget.onPause();
    }

    /**
     * Decodes the frame-overlay drawable named by resId on a background thread and hands it to the
     * widget on the UI thread. The result is dropped if decoding failed or the bitmap was
     * recycled.
     */
    private class FrameBitmapLoader extends AsyncTask<String, Integer, String> {
        private Bitmap frameBitmap;
        private final int resId;

        public FrameBitmapLoader(int resId) {
            this.resId = resId;
        }

        @Override
        protected String doInBackground(String... params) {
            frameBitmap = BitmapFactory.decodeResource(EditorFragment.this.getResources(), resId);
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (frameBitmap != null && !frameBitmap.isRecycled()) {
                EditorFragment.this.animateWidget.setFrameBitmap(frameBitmap);
            }
        }

        @Override // android.os.AsyncTask
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
        }

        @Override // android.os.AsyncTask
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // Start time for the delay below, taken before cleanup begins.
    long startTime = System.currentTimeMillis();
    // Work directory, video, thumbnail and temp caches are cleared off the UI thread before any
    // input is read.
    new Thread(() -> {
      try {
        WorkDirManager.clearWorkDir();
        StudioUtils.clearVideoCache();
        StudioUtils.clearThumbnailCache();
        StudioUtils.clearHiddenTempCache();
        StudioUtils.clearTempFolder();
      } catch (Exception e) {
        StudioUtils.logError(e);
      } finally {
        // keep the startup delay at 450 ms in total
        new Handler(Looper.getMainLooper()).postDelayed(() -> { if (isAdded()) handleArguments(); },
            450L - (System.currentTimeMillis() - startTime));
      }
    }).start();

  }

  /**
   * Sizes the decoration panel to the number of stickers. With none, only the top bar shows, at
   * main bar height and centred. With one or more, the top bar takes item height and the list is
   * shown. Only for two or more is the list height set to count × item height and the scrollbar
   * kept visible. Example: if decoration_item_height is 60 px, three stickers give a 180 px list.
   */
  public void updateDecoMenu() {
    ListView menuView = decoMenu.findViewById(R.id.list_deco);
    LinearLayout topBar = decoMenu.findViewById(R.id.top_bar);
    LinearLayout decoMain = decoMenu.findViewById(R.id.deco_main);
    LinearLayout.LayoutParams menuLayoutParams = (LinearLayout.LayoutParams) menuView.getLayoutParams();
    LinearLayout.LayoutParams topBarLp = (LinearLayout.LayoutParams) topBar.getLayoutParams();
    FrameLayout.LayoutParams decoMainLp = (FrameLayout.LayoutParams) decoMain.getLayoutParams();
    int itemSize = this.stickerView.getStickList().size();
    decoMenu.setScrollbarFadingEnabled(true);
    if (itemSize == 0) {
      topBarLp.height = getResources().getDimensionPixelSize(R.dimen.bottom_bar_height_main);
      topBar.setLayoutParams(topBarLp);
      topBar.setBackgroundResource(0);
      menuView.setVisibility(View.GONE);
      decoMainLp.gravity = Gravity.CENTER_VERTICAL;
      decoMain.setLayoutParams(decoMainLp);
      return;
    }

    int itemHeight = getResources().getDimensionPixelOffset(R.dimen.decoration_item_height);
    topBarLp.height = itemHeight;
    topBar.setBackgroundResource(R.drawable.decoration_sub_menu_bg);
    topBar.setLayoutParams(topBarLp);
    menuView.setVisibility(View.VISIBLE);
    decoMainLp.gravity = 0;
    decoMain.setLayoutParams(decoMainLp);
    if (itemSize > 1) {
      menuLayoutParams.height = itemSize * itemHeight;
      decoMenu.setScrollbarFadingEnabled(false);
    }
    menuView.setLayoutParams(menuLayoutParams);
    menuView.setFocusable(false);
  }

  /**
   * Loads a sticker image off the UI thread and adds it on the UI thread. Asset paths go through
   * loadAssetBitmap; other paths are decoded downsampled to thumbPixelArea. The new sticker spans
   * frames 0 to size − 1. A startTime other than −1 (passed by history replay) becomes the
   * sticker's handler, so a restored sticker keeps its id. addToHistory is false for replays, so
   * undo does not write new records.
   */
  private class ImageLoadTask
      extends AsyncTask<String, Integer, StickerItem> {
    private String path = null;
    private Bitmap bitmap = null;
    private LoadingDialog loader;
    private float scale = 1.0f;
    private long startTime = -1;
    private boolean addToHistory = true;

    public ImageLoadTask(String path, long startTime, boolean addToHistory) {
      this.path = path;
      this.startTime = startTime;
      this.addToHistory = addToHistory;
    }

    @Override protected StickerItem doInBackground(String... strings) {
      if (bitmap == null && path != null) {
        // Paths containing /android_asset/ are read from the app's assets, not from the file
        // system.
        if (path.contains("/android_asset/")) {
          bitmap = ImageUtils.loadAssetBitmap(getActivity(), path);
        } else {
          bitmap =
              ImageUtils.decodeSampledBitmap(path, StudioUtils.thumbPixelArea, false);
        }
      }
      StickerItem newItem = null;
      if (bitmap != null && !bitmap.isRecycled() && path != null) {
        // The sticker covers every frame from 0 to the last index at the time of loading.
        newItem = new BitmapSticker(bitmap, path, 0,
            bitmapInfos.size() - 1);
      }

      if (newItem != null && startTime != -1) {
        newItem.handler = startTime;
      }

      return newItem;
    }

    @Override protected void onProgressUpdate(Integer... values) {
      super.onProgressUpdate(values);
    }

    @Override protected void onPreExecute() {
      super.onPreExecute();
      if (dialogHelper != null) {
        loader = dialogHelper.createProgressDialog(false, 1.0f);
        if (loader != null && !loader.isShowing()) {
          loader.show(false);
        }
      }
    }

    @Override protected void onPostExecute(StickerItem newItem) {
      super.onPostExecute(newItem);
      if (newItem != null && stickerView != null) {
        // The sticker view gets the current surface size before adding, so the new sticker is
        // placed and scaled on the right area.
        stickerView.setSurfaceSize(animateWidget.getSurfaceWidth(),
            animateWidget.getSurfaceHeight());
        // The sticker state is captured as JSON before the add, so it can serve as the earlier
        // history state.
        String oldState = stickerView.getStickersJson();
        stickerView.addSticker(newItem, scale, false);
        if (addToHistory && historyManager != null) {
          // The earlier state is written only when the latest record is not a sticker or
          // sticker-text record. After a sticker edit, the latest record already holds this state.
          // The new state is written in both cases.
          if (historyManager.getCurrentType() != HistoryManager.HistoryType.STICKER.getCode()
              && historyManager.getCurrentType() != HistoryManager.HistoryType.STICKER_TEXT.getCode() ) {
            historyManager.insertSticker(oldState);
          }

          String newState = stickerView.getStickersJson();
          historyManager.insertSticker(newState);
        }
      }
      if (loader != null && loader.isShowing()) {
        loader.dismiss();
      }
      // The sticker list and the decoration panel size are refreshed even when loading failed.
      refreshFrames();
    }
  }

    /**
     * Finds the colour panel views and wires the adjustment seekbar. On screens with a smallest
     * width of 599dp or more the control row is padded by 12.5% of the width on each side; for
     * example 1600 px gives 200 px. Otherwise it has no padding.
     */
    private void setupColorControls(){
        if(colorMenu != null) {
            adjustLabel = colorMenu.findViewById(pro.gif.videotogif.gifeditor.gifmaker.R.id.color_name);
            colorControlBar = colorMenu.findViewById(pro.gif.videotogif.gifeditor.gifmaker.R.id.color_controlbar);
            bottomPanel2 = colorMenu.findViewById(pro.gif.videotogif.gifeditor.gifmaker.R.id.color_main_containter);

            if (getResources().getConfiguration().smallestScreenWidthDp >= 599) {
                int padding = (int) (getResources().getDisplayMetrics().widthPixels * 0.125f);
                colorControlBar.setPadding(padding, 0, padding, 0);
            } else {
                colorControlBar.setPadding(0, 0, 0, 0);
            }

            brightnessLayout = colorMenu.findViewById(pro.gif.videotogif.gifeditor.gifmaker.R.id.bottom_color_brightness);
            contrastLayout = colorMenu.findViewById(pro.gif.videotogif.gifeditor.gifmaker.R.id.bottom_color_contrast);
            exposureLayout = colorMenu.findViewById(pro.gif.videotogif.gifeditor.gifmaker.R.id.bottom_color_exposure);
            hueLayout = colorMenu.findViewById(pro.gif.videotogif.gifeditor.gifmaker.R.id.bottom_color_hue);
            saturationLayout = colorMenu.findViewById(pro.gif.videotogif.gifeditor.gifmaker.R.id.bottom_color_saturation);
            whiteBalanceLayout = colorMenu.findViewById(pro.gif.videotogif.gifeditor.gifmaker.R.id.bottom_color_white_b);
            adjustSeekBar = colorMenu.findViewById(pro.gif.videotogif.gifeditor.gifmaker.R.id.color_seekbar);
            adjustSeekBar.setOnProgressChangeListener(new DiscreteSeekBar.OnProgressChangeListener() {
                @Override
                public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
                    // Only user drags change the widget. setProgress calls from mode switches and
                    // history replay fire this callback too, but must not apply a value again.
                    if(fromUser){
                        // activeAdjustment picks the widget setter; 8192 matches no case, so a
                        // drag with no mode chosen changes nothing.
                        switch(activeAdjustment) {
                            case 8193: animateWidget.setBrightnessValue(value);
                                break;
                            case 8194: animateWidget.setContrastValue(value);
                                break;
                            case 8195: animateWidget.setExposureValue(value);
                                break;
                            case 8196: animateWidget.setHueValue(value);
                                break;
                            case 8197: animateWidget.setSaturationValue(value);
                                break;
                            case 8198: animateWidget.setWhiteBalanceValue(value);
                                break;
                            default:
                                break;
                        }
                    }
                }
                @Override public void onStopTrackingTouch(DiscreteSeekBar seekBar) {
                    // Playback restarts only if it was running when the drag began.
                    if(colorAdjusting)
                        animateWidget.startAnimation();

                    if(historyManager != null && animateWidget != null){
                        // The six values captured at drag start are written as the earlier COLOR
                        // state only when the latest record is not a COLOR one. Then the widget's
                        // values after the drag are written.
                        if(historyManager.getCurrentType() != HistoryManager.HistoryType.COLOR.getCode()){
                            historyManager.insertColor(new int[]{  adjustValues[0], adjustValues[1], adjustValues[2], adjustValues[3], adjustValues[4], adjustValues[5]    });
                        }
                        historyManager.insertColor(new int[]{  animateWidget.getBrightnessValue(), animateWidget.getContrastValue(), animateWidget.getExposureValue(),
                                animateWidget.getHueValue(), animateWidget.getSaturationValue(), animateWidget.getWhiteBalanceValue()    });
                    }
                }
                @Override
                public void onStartTrackingTouch(DiscreteSeekBar seekBar) {
                    // Playback is stopped during the drag, and all six values are saved first as
                    // the state before this change.
                    colorAdjusting = animateWidget.isRunning();
                    animateWidget.stopAnimation();

                    adjustValues[0] = animateWidget.getBrightnessValue();
                    adjustValues[1] =  animateWidget.getContrastValue();
                    adjustValues[2] =  animateWidget.getExposureValue();
                    adjustValues[3] =  animateWidget.getHueValue();
                    adjustValues[4] =  animateWidget.getSaturationValue();
                    adjustValues[5] =  animateWidget.getWhiteBalanceValue();
                }

                @Override   public void onTrackingCancelled(DiscreteSeekBar discreteSeekBar) {
                }
            });
        }
    }

    /**
     * Wires the frame-position seekbar and its debounce handler. The seekbar shows 1-based frame
     * numbers and the widget takes 0-based indices. For example, a fast drag through 1 to 5 leaves
     * only the message for 5, which sets index 4.
     */
    private void setupFrameControls(){
        if(controlBar != null) {
            countText = controlBar.findViewById(pro.gif.videotogif.gifeditor.gifmaker.R.id.text_count);
            totalText = controlBar.findViewById(pro.gif.videotogif.gifeditor.gifmaker.R.id.text_total);
            controlSeekbar = controlBar.findViewById(pro.gif.videotogif.gifeditor.gifmaker.R.id.control_seekbar);
            controlSeekbar.setOnProgressChangeListener(new DiscreteSeekBar.OnProgressChangeListener() {
                @Override
                public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
                    // Earlier pending messages are removed, so only the last value within 15 ms is
                    // shown.
                    if(handler != null && fromUser) {
                        handler.removeCallbacksAndMessages(null);
                        handler.sendEmptyMessageDelayed(value, 15L);
                    }
                }
                @Override public void onStopTrackingTouch(DiscreteSeekBar seekBar) {
                }
                @Override
                public void onStartTrackingTouch(DiscreteSeekBar seekBar) {
                }

                @Override   public void onTrackingCancelled(DiscreteSeekBar seekBar) {
                }
            });

            // The message code carries the 1-based frame number to show
            handler = new Handler(msg -> {
                countText.setText(String.valueOf(msg.what));
                if(animateWidget != null)
                    animateWidget.setCurrentIndex(msg.what - 1);
                return true;
            });
        }
    }

    private void refreshCameraDecoration(){
        if(decoMenu != null){
            boolean finishActivities = StudioUtils.isFinishActivitiesEnabled(getActivity());
            decoMenu.findViewById(pro.gif.videotogif.gifeditor.gifmaker.R.id.decoration_camera).setVisibility(finishActivities ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Wires the drawing-overlay range bar. The bar shows 1-based frames and the widget stores
     * 0-based ids, so a range of 2 to 5 becomes ids 1 to 4. Moving a thumb updates the widget at
     * once; releasing it writes history. If the latest record is not a DRAWING one, the widget's
     * current range is first written as the earlier state. Both records pass an empty string for
     * the bitmap.
     */
    private void setupDrawingRange(){
        if(drawingContainer != null){
            drawingRangeBar = drawingContainer.findViewById(pro.gif.videotogif.gifeditor.gifmaker.R.id.drawing_rangeSeekbar);
            final TextView startText = drawingContainer.findViewById(pro.gif.videotogif.gifeditor.gifmaker.R.id.text_start);
            final TextView endText = drawingContainer.findViewById(pro.gif.videotogif.gifeditor.gifmaker.R.id.text_end);
            drawingRangeBar.setOnRangeSeekbarChangeListener((minValue, maxValue) -> {
                if(animateWidget != null) {
                    startText.setText(String.valueOf(minValue));
                    endText.setText(String.valueOf(maxValue));
                    animateWidget.setStartDrawingId(minValue.intValue() - 1);
                    animateWidget.setEndDrawingId(maxValue.intValue() - 1);
                    animateWidget.redraw();
                }
            });
            drawingRangeBar.setOnRangeSeekbarFinalValueListener((minValue, maxValue) -> {
                if(historyManager != null){
                    if(historyManager.getCurrentType() != HistoryManager.HistoryType.DRAWING.getCode() && animateWidget != null){
                        historyManager.insertDrawing(animateWidget.getStartDrawingId(), animateWidget.getEndDrawingId(), "");
                    }
                    historyManager.insertDrawing(minValue.intValue() - 1, maxValue.intValue() - 1, "");
                }
            });
        }
    }

    /**
     * Finds the manage-menu views, builds the boom menu and sets up the frame grid. The grid
     * supports drag-sort through DragSortCallback, with item animations at half of
     * animationDuration. Its listener takes a JSON snapshot before a change and writes the MANAGE
     * pair after it. A tap on a thumbnail opens the zoom view.
     */
    private void setupBoomMenuAndGrid(){
        boomMenu = editMenu.findViewById(pro.gif.videotogif.gifeditor.gifmaker.R.id.bmb);
        setupBoomMenu();
        imageCountText = editMenu.findViewById(pro.gif.videotogif.gifeditor.gifmaker.R.id.toolbar_total);
        recyclerView = editMenu.findViewById(pro.gif.videotogif.gifeditor.gifmaker.R.id.edit_gird);
        expandedImage = editMenu.findViewById(pro.gif.videotogif.gifeditor.gifmaker.R.id.expanded_image);

        previewImage = editMenu.findViewById(pro.gif.videotogif.gifeditor.gifmaker.R.id.zoom_image);
        zoomBackgroundView = editMenu.findViewById(pro.gif.videotogif.gifeditor.gifmaker.R.id.zoom_view_bg);
        containerLayout = editMenu.findViewById(pro.gif.videotogif.gifeditor.gifmaker.R.id.container);
        undoButton = editMenu.findViewById(pro.gif.videotogif.gifeditor.gifmaker.R.id.sub_undo);
        redoButton = editMenu.findViewById(pro.gif.videotogif.gifeditor.gifmaker.R.id.sub_redo);
        removeItemButton = editMenu.findViewById(pro.gif.videotogif.gifeditor.gifmaker.R.id.sub_edit_remove_item);


        if (recyclerView != null) {
            // One more column than the number_of_row integer resource.
            columnCount = getResources().getInteger(pro.gif.videotogif.gifeditor.gifmaker.R.integer.number_of_row) + 1;
            recyclerView.setHasFixedSize(true);
            recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), columnCount));
            recyclerView.setAdapter(adapter);

            // Drag and drop reordering of the frames
            DragSortCallback callback = new DragSortCallback(adapter);
            new ItemTouchHelper(callback).attachToRecyclerView(recyclerView);
            recyclerView.setNestedScrollingEnabled(false);

            recyclerView.getItemAnimator().setChangeDuration(StudioUtils.animationDuration / 2);
            recyclerView.getItemAnimator().setMoveDuration(StudioUtils.animationDuration / 2);
            recyclerView.getItemAnimator().setAddDuration(StudioUtils.animationDuration / 2);
            recyclerView.getItemAnimator().setRemoveDuration(StudioUtils.animationDuration / 2);
            EditToolAdapter.EditToolListener listener = new EditToolAdapter.EditToolListener() {
                String savedJson;
                @Override
                public void onPrepareChange() {
                    if(historyManager != null && gson != null){
                        // No snapshot is taken for an empty list; onChangeCommitted then skips the
                        // history write because savedJson stays null.
                        if(bitmapInfos.size() <= 0)
                            return;

                        savedJson = gson.toJson(bitmapInfos);
                    }
                }

                @Override
                public void onRemoveRequested(int position) {
                    removeFrame(position);
                }

                @Override
                public void onItemClick(int position, View view) {
                    // Taps outside the list bounds are ignored.
                    if(position < 0 || position >= bitmapInfos.size())
                        return;

                    BitmapInfo info = bitmapInfos.get(position);
                    animateFromThumbnail(info, view, position);
                }

                @Override
                public void onChangeCommitted() {
                    // After a reorder, every index-based setting is reset: the position goes to
                    // frame 0, the counter shows 1, and the timeline and all four range bars span
                    // the full list again.
                    animateWidget.setCurrentIndex(0);
                    updateLayoutSize(1, -1);
                    refreshTimeline();
                    resetEndSeekbar();
                    resetDurationSeekbar();
                    resetStartSeekbar();
                    resetSpeedSeekbar();

                    try {
                        recyclerView.getAdapter().notifyDataSetChanged();
                        if(historyManager != null && gson != null && savedJson != null){
                            // The snapshot from onPrepareChange is written as the earlier state
                            // only when the latest record is not MANAGE; the current list is
                            // written after it. savedJson is cleared so an old snapshot is not
                            // reused.
                            if(historyManager.getCurrentType() != HistoryManager.HistoryType.MANAGE.getCode()){
                                historyManager.insertManage(savedJson);
                            }
                            String json = gson.toJson(bitmapInfos);
                            historyManager.insertManage(json);
                        }
                        savedJson = null;
                    } catch (Exception error) {
                       StudioUtils.logError(error);
                    }
                }
            };
            adapter.setListener(listener);
        }
    }

    /**
     * Wires the effect range bar and the effect strip. Range values are 1-based on the bar and
     * 0-based in the widget. A tap on the upgrade item opens a store dialog, or a toast when
     * offline, and leaves the current filter as it is. Any other tap checks only that item, writes
     * the EFFECT pair and applies the filter.
     */
    private void setupEffectList(){
        if(effectPanel != null) {
            effectList = effectPanel.findViewById(pro.gif.videotogif.gifeditor.gifmaker.R.id.effect_horizontal_recycler_view);
            effectRangeBar = effectPanel.findViewById(pro.gif.videotogif.gifeditor.gifmaker.R.id.effect_rangeSeekbar);
            effectStartText = effectPanel.findViewById(pro.gif.videotogif.gifeditor.gifmaker.R.id.text_start);
            effectEndText = effectPanel.findViewById(pro.gif.videotogif.gifeditor.gifmaker.R.id.text_end);
            effectRangeBar.setOnRangeSeekbarChangeListener((minValue, maxValue) -> {
                if(animateWidget != null && effectStartText != null && effectEndText != null) {
                    effectStartText.setText(String.valueOf(minValue));
                    effectEndText.setText(String.valueOf(maxValue));
                    animateWidget.setStartEffectIdx(minValue.intValue() - 1);
                    animateWidget.setEndEffectIdx(maxValue.intValue() - 1);
                    animateWidget.redraw();
                }
            });

            effectRangeBar.setOnRangeSeekbarFinalValueListener((minValue, maxValue) -> {
                if(historyManager != null && animateWidget != null) {
                    int selectedIdx = findCheckedEffectIndex();
                    // Each EFFECT record holds three values: the filter index, the start and the
                    // end. The earlier one uses the widget's current range, the later one the
                    // released thumbs.
                    if(historyManager.getCurrentType() != HistoryManager.HistoryType.EFFECT.getCode())
                        historyManager.insertEffect(new int[]{selectedIdx, animateWidget.getStartEffectIdx(), animateWidget.getEndEffectIdx()});
                    historyManager.insertEffect(new int[]{selectedIdx, minValue.intValue() - 1, maxValue.intValue() - 1});
                }
            });

            final PositionListener listener = new PositionListener() {
                @Override
                public void onIndexChanged(int effectIdx) {
                    if(effectItems == null || bitmapInfos == null || effectAdapter == null || animateWidget == null || getActivity() == null)
                        return;

                    if(effectItems.get(effectIdx).getType() == FilterHelper.FilterType.UPGRADE_TO_PRO){
                        if(StudioUtils.isNetworkAvailable(getActivity())) {
                            AlertDialog dialog = dialogHelper.createYesNoHtmlDialog(pro.gif.videotogif.gifeditor.gifmaker.R.string.pro, (dialogInterface, which) -> {
                                StudioUtils.openPlayStore(getActivity(), "pro.gif.videotogif.gifeditor.gifmaker");
                            }, null).create();
                            StudioUtils.styleDialog(getActivity(), dialog);
                        } else{
                            Toast.makeText(getActivity(), pro.gif.videotogif.gifeditor.gifmaker.R.string.no_internet, Toast.LENGTH_SHORT).show();
                        }
                        return;
                    }
                    // Finds the filter checked before the tap (the last one, if several are
                    // checked) and leaves only the tapped item checked.
                    int prevEffectIdx = 0;
                    for(int i =0; i < effectItems.size(); i++){
                        OptionItem item = effectItems.get(i);
                        if(item.isChecked())
                            prevEffectIdx = i;
                        item.setChecked(i == effectIdx);
                    }
                    effectAdapter.notifyDataSetChanged();

                    if(historyManager != null && animateWidget != null) {
                        if(historyManager.getCurrentType() != HistoryManager.HistoryType.EFFECT.getCode())
                            historyManager.insertEffect(new int[]{prevEffectIdx, animateWidget.getStartEffectIdx(), animateWidget.getEndEffectIdx()});
                        historyManager.insertEffect(new int[]{effectIdx, animateWidget.getStartEffectIdx(), animateWidget.getEndEffectIdx()});
                    }

                    OptionItem item = effectItems.get(effectIdx);
                    animateWidget.setFilter(item.getType());
                }
            };

            // The first option starts checked before the adapter is created, so the strip opens
            // with it selected.
            effectItems.get(0).setChecked(true);
            effectAdapter = new EffectThumbnailAdapter(getActivity(), nightMode, effectItems, listener);
            LinearLayoutManager horizontalLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
            effectList.setLayoutManager(horizontalLayoutManager);
            effectList.setHasFixedSize(true);
            effectList.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            effectList.setAdapter(effectAdapter);
        }
    }

    /**
     * Builds the sticker pager. A pick with no source is a local URI, loaded at once. A pick with
     * a source is downloaded with GifDownloader first, and the panel closes only when the
     * downloaded file exists. The tab layout must end up with at least five tabs, because icons
     * are set on tabs 0 to 4 by index.
     */
    private void setupEmojiPanel(){
        RelativeLayout emojiBar = emojiContainer.findViewById(pro.gif.videotogif.gifeditor.gifmaker.R.id.emoji_container);

        emojiAdapter = new StickerPagerAdapter(getActivity(), (uri, source) -> {
            if(source == null){
                new ImageLoadTask(ImageUtils.getPathFromUri(getActivity().getContentResolver(), uri), -1L, true).execute();
                hideEmojiPanel();
            } else{
                new GifDownloader(dialogHelper, uri.toString(), true, source, filePath -> {
                    if(filePath != null && new File(filePath).exists()){
                        new ImageLoadTask(filePath, -1L, true).execute();
                        hideEmojiPanel();
                    } else{
                        Toast.makeText(getActivity(), pro.gif.videotogif.gifeditor.gifmaker.R.string.download_failed, Toast.LENGTH_LONG).show();
                    }
                }).start();
            }
        }, nightMode);
        emojiPager = (ViewPager) emojiBar.findViewById(pro.gif.videotogif.gifeditor.gifmaker.R.id.emoji_viewpager);
        emojiPager.setAdapter(emojiAdapter);
        emojiPager.setOffscreenPageLimit(2);
        emojiPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int i) {
            }

            @Override
            public void onPageScrolled(int i, float v, int i1) {
            }

            @Override
            public void onPageSelected(int i) {
                // The adapter is told which page is selected, through selectPage.
                emojiAdapter.selectPage(i);
            }
        });

        TabLayout tabLayout = (TabLayout) emojiBar.findViewById(pro.gif.videotogif.gifeditor.gifmaker.R.id.tab_layout);
        tabLayout.setupWithViewPager(emojiPager);
        tabLayout.getTabAt(0).setIcon(pro.gif.videotogif.gifeditor.gifmaker.R.drawable.ic_sticker_giphy);
        tabLayout.getTabAt(1).setIcon(pro.gif.videotogif.gifeditor.gifmaker.R.drawable.emoji_5);
        tabLayout.getTabAt(2).setIcon(pro.gif.videotogif.gifeditor.gifmaker.R.drawable.emoji_4);
        tabLayout.getTabAt(3).setIcon(pro.gif.videotogif.gifeditor.gifmaker.R.drawable.emoji_6);
        tabLayout.getTabAt(4).setIcon(pro.gif.videotogif.gifeditor.gifmaker.R.drawable.emoji_7);
    }

    /**
     * Wires the background-removal range bar. The 1-based bar values become 0-based widget ids.
     * Releasing the thumbs writes the ERASER pair, with an empty string for the bitmap.
     */
    private void setupEraserRange(){
        if(eraserPanel != null){
            eraserRangeSeekbar = eraserPanel.findViewById(pro.gif.videotogif.gifeditor.gifmaker.R.id.eraser_rangeSeekbar);
            final TextView startText = eraserPanel.findViewById(pro.gif.videotogif.gifeditor.gifmaker.R.id.text_start);
            final TextView endText = eraserPanel.findViewById(pro.gif.videotogif.gifeditor.gifmaker.R.id.text_end);
            eraserRangeSeekbar.setOnRangeSeekbarChangeListener((minValue, maxValue) -> {
                startText.setText(String.valueOf(minValue));
                endText.setText(String.valueOf(maxValue));
                animateWidget.setStartRemoveBgId(minValue.intValue() - 1);
                animateWidget.setEndRemoveBgId(maxValue.intValue() - 1);
                animateWidget.redraw();
            });

            eraserRangeSeekbar.setOnRangeSeekbarFinalValueListener((minValue, maxValue) -> {
                if(historyManager != null){
                    if(historyManager.getCurrentType() != HistoryManager.HistoryType.ERASER.getCode()){
                        if(animateWidget != null)
                            historyManager.insertEraser(animateWidget.getStartRemoveBgId(), animateWidget.getEndRemoveBgId(), "");
                    }
                    historyManager.insertEraser(minValue.intValue() - 1, maxValue.intValue() - 1, "");
                }
            });
        }
    }

    /**
     * Wires the frame-overlay range bar and strip. Range values are 1-based on the bar and 0-based
     * in the widget. A tap in the strip enables only that entry and writes the FRAME pair. Index 0
     * clears the overlay; any other index decodes the drawable named by that entry's getPosition
     * value.
     */
    private void initFrameStrip() {
        if (framePanel != null) {
            frameList = (RecyclerView) framePanel.findViewById(R.id.frame_horizontal_recycler_view);
            frameRangeBar = (CrystalRangeSeekbar) framePanel.findViewById(R.id.frame_rangeSeekbar);
            frameStartText = (TextView) framePanel.findViewById(R.id.text_start);
            frameEndText = (TextView) framePanel.findViewById(R.id.text_end);

            frameRangeBar.setOnRangeSeekbarChangeListener((minValue, maxValue) -> {
                frameStartText.setText(String.valueOf(minValue));
                frameEndText.setText(String.valueOf(maxValue));

                animateWidget.setStartFrameIdx(minValue.intValue() - 1);
                animateWidget.setEndFrameIdx(maxValue.intValue() - 1);

                animateWidget.redraw();
            });
            frameRangeBar.setOnRangeSeekbarFinalValueListener((minValue, maxValue) -> {
                if (historyManager == null || animateWidget == null) return;

                // The enabled overlay index goes into each FRAME record with the range, so replay
                // restores both.
                int c = findEnabledDecoIndex();

                if (historyManager.getCurrentType() != HistoryManager.HistoryType.FRAME.getCode() && animateWidget != null)
                    historyManager.insertFrame(c, animateWidget.getStartFrameIdx(), animateWidget.getEndFrameIdx());
                historyManager.insertFrame(c, minValue.intValue() - 1, maxValue.intValue() - 1);
            });
            ValueListener valueListener = position -> {
                // Records which entry was enabled before the tap, so it can be written as the
                // earlier state.
                int oldPos = 0;
                for (int i = 0, size2 = decoModels.size(); i < size2; i++) {
                    SelectionState item = decoModels.get(i);
                    if (item.isEnabled()) oldPos = i;
                    item.setEnabled(i == position);
                }


                if (historyManager != null) {
                    if (historyManager.getCurrentType() != HistoryManager.HistoryType.FRAME.getCode())
                        historyManager.insertFrame(oldPos, animateWidget.getStartFrameIdx(), animateWidget.getEndFrameIdx());
                    historyManager.insertFrame(position, animateWidget.getStartFrameIdx(), animateWidget.getEndFrameIdx());
                }
                frameController.notifyDataSetChanged();
                if (position != 0) {
                    new FrameBitmapLoader(decoModels.get(position).getPosition()).execute();
                } else {
                    animateWidget.setFrameBitmap(null);
                }
            };


            // The first entry starts enabled before the adapter is created, so no overlay is
            // active at first.
            decoModels.get(0).setEnabled(true);
            frameController = new FrameThumbAdapter(getActivity(), nightMode, decoModels, valueListener);
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity(),
                    LinearLayoutManager.HORIZONTAL, false);
            frameList.setLayoutManager(linearLayoutManager);
            frameList.setHasFixedSize(true);
            frameList.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            frameList.setAdapter(frameController);
        }
    }

    /**
     * The camera entry in the manage panel is hidden when isFinishActivitiesEnabled is true, as in
     * the boom menu.
     */
    private void updateCameraVisibility() {
        if (managePanel != null && StudioUtils.isFinishActivitiesEnabled(getActivity()))
            managePanel.findViewById(R.id.manage_camera).setVisibility(View.GONE);
    }


    /**
     * Wires the speed wheel. On screens with a smallest width of 599dp or more the wheel is inset
     * by 12.5% of the screen width on each side. A drag stops playback, sets the duration to 10 ×
     * the wheel value and updates the duration text. Releasing writes the SPEED pair and restarts
     * playback if it had been running.
     */
    private void initSpeedWheel() {
        if (getResources().getConfiguration().smallestScreenWidthDp >= 599) {
            int px = (int) (getResources().getDisplayMetrics().widthPixels * 0.125f);
            speedContainer.setPadding(px, 0, px, 0);
        }
        controlsWheel = (ManualControlsWheel) speedContainer.findViewById(R.id.speed_seekbar);
        durationText = (TextView) speedContainer.findViewById(R.id.text_count);
        if (controlsWheel != null) {
            controlsWheel.setValues(StudioUtils.speedValues);
            // Four minor lines are drawn between each pair of main divider lines.
            controlsWheel.setLinesCountBetweenMainDividerLines(4);
            controlsWheel.setOnProgressChangeListener(new ManualControlsWheel.ProgressChangeListener() {
                @Override
                public void onProgressStarted(float degress) {
                    colorAdjusting = animateWidget.isRunning();
                    animateWidget.stopAnimation();
                    currentMode = animateWidget.getDuration();
                }

                @Override
                public void onProgressChanged(float degress) {
                    // Example: a wheel value of 5.0 sets 50 ms per frame. With forward playback
                    // over indices 0 to 9 the text shows 450 ms and 100 / 5 = 20.00 f/s.
                    animateWidget.setDuration((int) (10 * degress));
                    int endIndex = animateWidget.getEndIdx();
                    int startIndex = animateWidget.getStartIdx();
                    String durationHMS = TimeFormatter.formatDuration((long) ((animateWidget.getDirection() == GLAnimateWidget.Direction.LOOP ? 2 : 1) * (10 * degress) * (endIndex - startIndex)));
                    durationText.setText(getString(R.string.duration) + " " + durationHMS + " - " + 10 * degress + "ms(" + String.format("%.2f", 100 / degress) + "f/s)");
                }

                @Override
                public void onProgressStopped(float degress) {
                    if (colorAdjusting) animateWidget.startAnimation();
                    if (historyManager == null || animateWidget == null) return;
                    // The duration captured at drag start is written as the earlier state only
                    // when the latest record is not SPEED.
                    if (historyManager.getCurrentType() != HistoryManager.HistoryType.SPEED.getCode())
                        historyManager.insertSpeed(currentMode);
                    historyManager.insertSpeed(animateWidget.getDuration());
                }
            });
        }
    }


    /**
     * Wires the sticker view. Editing a text sticker stores it in selectedSticker, so the done and
     * cancel buttons know which sticker to update, and opens the add-text panel filled with its
     * text. Playback is paused while a sticker is dragged and resumed only if it had been running.
     */
    private void initStickerListeners() {
        if (stickerView != null) {
            stickerView.setOnEditText(stickerItem -> {
                selectedSticker = stickerItem;
                showAddTextPanel();
                addTextAdapter.showTextInfo(stickerItem.getTextInfo());
                // The list is notified so it shows the change before setupStickerList rebuilds it.
                if (rangeBarView != null) rangeBarView.notifyDataSetChanged();
                setupStickerList();
            });
            stickerView.setOnReoder(() -> {
                    if (rangeBarView != null) rangeBarView.notifyDataSetChanged();
            });
            stickerView.setOnMoveListener(new StickerView.OnMoveListener() {
                @Override
                public void onMoveEnded() {
                    if (colorAdjusting) animateWidget.startAnimation();
                }

                @Override
                public void onMoveStarted() {
                    colorAdjusting = animateWidget.isRunning();
                    animateWidget.stopAnimation();
                }
            });
        }
    }


    /**
     * Wires the trim range bar. Thumb positions are pixels across contentWidth and are turned into
     * frame indices. Thumb 0 moves the start and thumb 1 the end. The frame seekbar bounds follow
     * the range, and onTouchEnd writes the TRIM pair. For example, with contentWidth 1000 and 11
     * frames, a thumb at 500 maps to index 5, shown as 6.
     */
    private void initTrimBar() {
        if (trimPanel != null) {
            layoutBottom = (LinearLayout) trimPanel.findViewById(R.id.time_line);
            currentIndexText = (TextView) trimPanel.findViewById(R.id.text_count);
            totalCountText = (TextView) trimPanel.findViewById(R.id.text_total);
            rangeSeekBarView = (RangeSeekBarView) trimPanel.findViewById(R.id.trim_layout);
            rangeSeekBarView.addOnRangeChangeListener(new OnRangeChangeListener() {
                @Override
                public void onRangeSeeked(RangeSeekBarView rangeSeekBarView, int thumb, float value) {
                    int valueInt = (int) value;
                    int value2 = getItemWidthForIndex(valueInt);
                    if (controlSeekbar != null) {
                        if (thumb == 0) {
                            currentIndexText.setText(String.valueOf(value2 + 1));
                            controlSeekbar.setMin(value2 + 1);
                            animateWidget.setStartIdx(value2);
                        } else {
                            controlSeekbar.setMax(value2 + 1);
                            animateWidget.setEndIdx(value2);
                            totalCountText.setText(String.valueOf(value2 + 1));
                        }
                    }
                    // The sequence restarts so playback stays inside the new range.
                    animateWidget.restartSequence();
                    // −1 leaves the other side unchanged: a start-thumb move updates only the
                    // current frame, an end-thumb move only the maximum.
                    updateLayoutSize(thumb == 0 ? value2 + 1 : -1, thumb == 1 ? value2 + 1 : -1);
                    if (colorAdjusting) animateWidget.startAnimation();
                }

                @Override
                public void onTouchStart(RangeSeekBarView rangeSeekBarView, int thumb, float value) {
                    colorAdjusting = animateWidget.isRunning();
                    animateWidget.stopAnimation();
                    // The range before the drag is saved here, because the widget holds the new
                    // range by the time onTouchEnd runs.
                    endOffset = animateWidget.getEndIdx();
                    cachedCount = animateWidget.getStartIdx();
                }

                @Override
                public void onLeftChanged(RangeSeekBarView rangeSeekBarView, int thumb, float value) {

                    int valueInt = (int) value;
                    int value2 = getItemWidthForIndex(valueInt);

                    // During a drag only the labels change; the widget is updated in
                    // onRangeSeeked.
                    if (thumb == 0) {
                        countText.setText(String.valueOf(value2 + 1));
                        currentIndexText.setText(String.valueOf(value2 + 1));
                    } else {
                        totalText.setText(String.valueOf(value2 + 1));
                        totalCountText.setText(String.valueOf(value2 + 1));
                    }
                }

                @Override
                public void onTouchEnd(RangeSeekBarView rangeSeekBarView, int thumb, float value) {
                    if (historyManager == null || animateWidget == null) return;
                    if (historyManager.getCurrentType() != HistoryManager.HistoryType.TRIM.getCode())
                        historyManager.insertTrim(cachedCount, endOffset);

                    historyManager.insertTrim(animateWidget.getStartIdx(), animateWidget.getEndIdx());
                }

                @Override
                public void onRightChanged(RangeSeekBarView rangeSeekBarView, int thumb, float value) {
                    // Both thumbs share the same label logic; thumb says which one moved.
                    onLeftChanged(rangeSeekBarView, thumb, value);
                }
            });
        }
    }

    /**
     * Refreshes the sticker list, when it exists, and resizes the decoration panel to the sticker
     * count.
     */
    private void refreshFrames() {
        if (rangeBarView != null) {
            rangeBarView.notifyDataSetChanged();

        }
        updateDecoMenu();
    }

    /**
     * Stops playback and then passes the widget's running state, now false, so the timeline and
     * play button come back.
     */
    private void pausePlayback() {
        if (animateWidget != null) {
            animateWidget.stopAnimation();
            setToolbarVisibility(animateWidget.isRunning(), false);
        }
    }



    // Renders the current frame with its background-removal and drawing overlays, cropped to the content
    private Bitmap renderBitmap(BitmapInfo info) {
        // The canvas has the surface's aspect ratio, scaled by calculateScaleFactor against 1.25
        // times the pixel bound. A maxPixelArea under 500 is replaced by 250000.
        int w = animateWidget.getSurfaceWidth();
        int h = animateWidget.getSurfaceHeight();
        int maxPixelArea = StudioUtils.maxPixelArea;
        int boundW = maxPixelArea < 500 ? 250000 : maxPixelArea;
        float ratio = StudioUtils.calculateScaleFactor(w, h, (int) (boundW * 1.25f));
        int targetWidth = (int) (w * ratio);
        int targetHeight = (int) (h * ratio);
        Bitmap returnedBitmap = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(returnedBitmap);

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setDither(true);
        Bitmap picture = StudioUtils.decodeBitmap(info);

        Matrix matrix = new Matrix();
        RectF srcRect = new RectF(0f, 0f, (float) picture.getWidth(), (float) picture.getHeight());
        RectF dstRect = new RectF(0f, 0f, targetWidth, targetHeight);
        RectF drawRect = new RectF();
        // CENTER fitting keeps the frame's aspect ratio, and drawRect records where it lands
        // inside the canvas; the output is later cropped to drawRect.
        matrix.setRectToRect(srcRect, dstRect, Matrix.ScaleToFit.CENTER);
        matrix.mapRect(drawRect, srcRect);
        canvas.drawBitmap(picture, matrix, paint);
        // The decoded source is recycled once drawn, because only the canvas copy is needed.
        StudioUtils.recycleBitmap(picture);

        int currentIndex = animateWidget.getCurrentIndex();
        // An overlay is drawn only when the current frame lies inside its range, the same rule the
        // widget uses for playback.
        if (currentIndex >= animateWidget.getStartRemoveBgId() && currentIndex <= animateWidget.getEndRemoveBgId()) {
            Bitmap removeBg = StudioUtils.decodeBitmap(animateWidget.getRemoveBgBitmapInfo());
            if (removeBg != null && !removeBg.isRecycled()) {
                matrix.reset();
                srcRect = new RectF(0f, 0f, (float) removeBg.getWidth(), (float) removeBg.getHeight());
                matrix.setRectToRect(srcRect, dstRect, Matrix.ScaleToFit.CENTER);
                canvas.drawBitmap(removeBg, matrix, paint);
                StudioUtils.recycleBitmap(removeBg);
            }
        }
        if (currentIndex >= animateWidget.getStartDrawingId() && currentIndex <= animateWidget.getEndDrawingId()) {
            Bitmap drawingBitmap = StudioUtils.decodeBitmap(animateWidget.getDrawingBitmapInfo());
            if (drawingBitmap != null && !drawingBitmap.isRecycled()) {
                matrix.reset();
                srcRect = new RectF(0f, 0f, (float) drawingBitmap.getWidth(), (float) drawingBitmap.getHeight());
                matrix.setRectToRect(srcRect, dstRect, Matrix.ScaleToFit.CENTER);
                canvas.drawBitmap(drawingBitmap, matrix, paint);
                StudioUtils.recycleBitmap(drawingBitmap);
            }
        }

        // Detaches the first canvas from its bitmap before that bitmap is copied and recycled.
        canvas.setBitmap(null);
        Bitmap ret = Bitmap.createBitmap((int) drawRect.width(), (int) drawRect.height(), Bitmap.Config.ARGB_8888);
        Canvas canvas2 = new Canvas(ret);
        // Drawing the full canvas offset by half the size difference leaves only drawRect.
        // Example: a 1000×1000 canvas with a 2000×1000 frame gives a drawRect of 1000×500, and an
        // offset of (0, −250) keeps the middle band.
        canvas2.drawBitmap(returnedBitmap, (int) ((ret.getWidth() - returnedBitmap.getWidth()) / (float) 2),
                (int) ((ret.getHeight() - returnedBitmap.getHeight()) / (float) 2), paint);
        StudioUtils.recycleBitmap(returnedBitmap);
        canvas2.setBitmap(null);

        return ret;
    }



    // Builds a boom menu button as wide as the dialog, with the icon centered in a square on its left
    private HamButton.Builder createBoomButton(String text, int color, int normalColor, int pressedColor) {

        int size = getResources().getDimensionPixelSize(R.dimen.boom_menu_icon_size);
        int size2 = (int) (size * 0.75f);
        int height = getResources().getDimensionPixelSize(R.dimen.boom_menu_height);
        int padding = (height - size2) / 2;
        Rect rect = new Rect(padding, padding, padding + size2, padding + size2);

        int minDimen = Math.min(getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels);
        float baseRatio = ((float) getResources().getInteger(R.integer.dialog_width) / 100);

        int width = (int) (minDimen * baseRatio);
        Rect buttonRect = new Rect(size2 * 2, 0, width, height);

        return new HamButton.Builder().normalImageRes(color)
                .normalText(text)
                .normalColor(normalColor)
                .highlightedColor(pressedColor)
                .maxLines(1)
                .typeface(Typeface.create("sans-serif-regular", 0))
                .buttonHeight(height)
                .buttonWidth(width)
                .textGravity(19)
                .textRect(buttonRect)
                .textSize((int) (getResources().getInteger(R.integer.bommenu_text_size) * 0.9f))
                .imageRect(rect)
                .buttonCornerRadius(0);
    }

    /**
     * Applies one crop, flip pair and rotation to every frame. The drawing and background-removal
     * overlays get the same flips and rotation. Their crop is derived from the current frame
     * through swapBitmapInfo, so an overlay of a different size covers the same region. Afterwards
     * the widget reloads and the sticker area follows the new draw rect.
     */
    private void applyBitmapTransform(float degree, float startX, float startY, float endX, float endY, boolean flipH, boolean flipV) {
        for (BitmapInfo info : bitmapInfos) {
            info.setCropRect(startX, startY, endX, endY);
            info.setFlipH(flipH);
            info.setFlipV(flipV);
            info.setDegree(degree);
        }
        BitmapInfo info;
        info = animateWidget.getDrawingBitmapInfo();
        if (info != null) {
            info.setFlipH(flipH);
            info.setFlipV(flipV);
            info.setDegree(degree);

            int currentIndex = animateWidget.getCurrentIndex();
            // The current frame's crop is the reference for the overlay; this reads bitmapInfos at
            // the widget's current index, so that index must be valid.
            BitmapInfo origin_info = bitmapInfos.get(currentIndex);
            swapBitmapInfo(origin_info, info);
        }

        info = animateWidget.getRemoveBgBitmapInfo();
        if (info != null) {
            info.setFlipH(flipH);
            info.setFlipV(flipV);
            info.setDegree(degree);

            int currentIndex = animateWidget.getCurrentIndex();
            BitmapInfo origin_info = bitmapInfos.get(currentIndex);
            swapBitmapInfo(origin_info, info);
        }
        animateWidget.reloadAll(false);
        stickerView.setDrawRect(animateWidget.getDrawRect());
    }




    // Passing -1 leaves the corresponding value unchanged
    private void updateLayoutSize(int currentIndex, int totalCount) {
        // currentIndex is a 1-based frame number, written to the counter and to the seekbar
        // progress.
        if (currentIndex != -1) {
            countText.setText(String.valueOf(currentIndex));
            controlSeekbar.setProgress(currentIndex);
        }

        // totalCount becomes the seekbar maximum and the total label.
        if (totalCount != -1) {
            controlSeekbar.setMax(totalCount);
            totalText.setText(String.valueOf(totalCount));
        }

    }

    /**
     * Replaces each bottom-menu icon with a tinted wrapper around its current drawable.
     * undoButton, redoButton, backwardButton, forwardButton and loopButton are fields
     * rather than lookups here, so they must already be assigned. Every id looked up below must
     * exist in rootView's layout.
     */
    private void tintBottomIcons() {

        final TextView processText = rootView.findViewById(R.id.bottom_main_edit_txt);
        final TextView bottomAdjustmentTxt = rootView.findViewById(R.id.bottom_adjustment_txt);
        final TextView bottomSpeedText = rootView.findViewById(R.id.bottom_speed_txt);
        final TextView bottomDirTxt = rootView.findViewById(R.id.bottom_direction_txt);
        final TextView bottomAddStickerText = rootView.findViewById(R.id.bottom_decoration_txt);
        final TextView bottomEffectTxt = rootView.findViewById(R.id.bottom_effect_txt);
        final TextView bottomFrameTxt = rootView.findViewById(R.id.bottom_frame_txt);
        final ImageView decorationImageTxt = rootView.findViewById(R.id.decoration_image_txt);
        final ImageView decorationCameraTxt = rootView.findViewById(R.id.decoration_camera_txt);
        final ImageView decorationStickerTxt = rootView.findViewById(R.id.decoration_sticker_txt);
        final ImageView decorationTextTxt = rootView.findViewById(R.id.decoration_text_txt);
        final TextView decorationDrawTxt = rootView.findViewById(R.id.decoration_draw_txt);
        final TextView bottomTrimTxt = rootView.findViewById(R.id.bottom_edit_trim_txt);
        final ImageView bottomAddGifTxt = rootView.findViewById(R.id.bottom_add_gif_txt);
        final TextView bottomColorTxt = rootView.findViewById(R.id.bottom_color_txt);
        final ImageButton textCancelBtn = rootView.findViewById(R.id.text_cancel_btn);
        final ImageButton textDoneBtn = rootView.findViewById(R.id.text_done_btn);
        final ImageView bottomColorBrightTxt = rootView.findViewById(R.id.bottom_color_brightness_txt);
        final ImageView bottomColorContrastTxt = rootView.findViewById(R.id.bottom_color_contrast_txt);
        final ImageView bottomColorExposureTxt = rootView.findViewById(R.id.bottom_color_exposure_txt);
        final ImageView bottomColorHueTxt = rootView.findViewById(R.id.bottom_color_hue_txt);
        final ImageView bottomColorSaturationMutedTxt = rootView.findViewById(R.id.bottom_color_saturation_txt);
        final ImageView bottomColorWhiteBalanceTxt = rootView.findViewById(R.id.bottom_color_white_b_txt);
        final ImageView bottomColorResetTxt = rootView.findViewById(R.id.bottom_color_reset_txt);
        final ImageView decorationResetTxt = rootView.findViewById(R.id.decoration_reset_txt);
        final TextView bottomResetTxt = rootView.findViewById(R.id.bottom_reset_txt);
        final TextView editRemoveBgTxt = rootView.findViewById(R.id.edit_remove_bg_txt);

        final ImageView drawingEditImg = rootView.findViewById(R.id.drawing_edit_img);
        final ImageView drawingResetImg = rootView.findViewById(R.id.drawing_delete_img);

        final ImageView adjustEditImg = rootView.findViewById(R.id.adjust_edit_img);
        final ImageView adjustResetImg = rootView.findViewById(R.id.adjust_reset_img);

        final ImageView eraserEditImg = rootView.findViewById(R.id.eraser_edit_img);
        final ImageView eraserDeleteImg = rootView.findViewById(R.id.eraser_delete_img);
        final ImageView manageEditImg = rootView.findViewById(R.id.manage_edit_img);
        final ImageView manageGifImg = rootView.findViewById(R.id.manage_gif_img);
        final ImageView manageImageImg = rootView.findViewById(R.id.manage_image_img);
        final ImageView manageLiveImg = rootView.findViewById(R.id.manage_live_photo_img);
        final ImageView manageVideoImg = rootView.findViewById(R.id.manage_video_img);
        final ImageView manageCameraImg = rootView.findViewById(R.id.manage_camera_img);

        int activeColor = getResources().getColor(R.color.active_color);
        int defaultColor = getResources().getColor(R.color.bottom_normal_text);

        // Index 1 of getCompoundDrawables is the top drawable, so each label's top icon is wrapped
        // in a tinted copy and set back in the same slot.
        processText.setCompoundDrawablesWithIntrinsicBounds(
                null,
                new TintedDrawable(processText.getCompoundDrawables()[1], activeColor),
                null,
                null);
        processText.setCompoundDrawablesWithIntrinsicBounds(
                null,
                new TintedDrawable(processText.getCompoundDrawables()[1], activeColor),
                null,
                null);

        bottomAdjustmentTxt.setCompoundDrawablesWithIntrinsicBounds(
                null,
                new TintedDrawable(bottomAdjustmentTxt.getCompoundDrawables()[1], activeColor),
                null,
                null);

        bottomSpeedText.setCompoundDrawablesWithIntrinsicBounds(
                null,
                new TintedDrawable(bottomSpeedText.getCompoundDrawables()[1], activeColor),
                null,
                null);

        bottomDirTxt.setCompoundDrawablesWithIntrinsicBounds(
                null,
                new TintedDrawable(bottomDirTxt.getCompoundDrawables()[1], activeColor),
                null,
                null);

        bottomAddStickerText.setCompoundDrawablesWithIntrinsicBounds(
                null,
                new TintedDrawable(bottomAddStickerText.getCompoundDrawables()[1], activeColor),
                null,
                null);

        bottomEffectTxt.setCompoundDrawablesWithIntrinsicBounds(
                null,
                new TintedDrawable(bottomEffectTxt.getCompoundDrawables()[1], activeColor),
                null,
                null);

        bottomFrameTxt.setCompoundDrawablesWithIntrinsicBounds(
                null,
                new TintedDrawable(bottomFrameTxt.getCompoundDrawables()[1], activeColor),
                null,
                null);

        decorationDrawTxt.setCompoundDrawablesWithIntrinsicBounds(
                null,
                new TintedDrawable(decorationDrawTxt.getCompoundDrawables()[1], activeColor),
                null,
                null);

        bottomTrimTxt.setCompoundDrawablesWithIntrinsicBounds(
                null,
                new TintedDrawable(bottomTrimTxt.getCompoundDrawables()[1], activeColor),
                null,
                null);

        bottomColorTxt.setCompoundDrawablesWithIntrinsicBounds(
                null,
                new TintedDrawable(bottomColorTxt.getCompoundDrawables()[1], activeColor),
                null,
                null);

        bottomResetTxt.setCompoundDrawablesWithIntrinsicBounds(
                null,
                new TintedDrawable(bottomResetTxt.getCompoundDrawables()[1], activeColor),
                null,
                null);

        editRemoveBgTxt.setCompoundDrawablesWithIntrinsicBounds(
                null,
                new TintedDrawable(editRemoveBgTxt.getCompoundDrawables()[1], activeColor),
                null,
                null);

        // Outside night mode most icons get a single-color tint. decorationCameraTxt keeps the
        // two-color state tint in both modes. undoButton and redoButton are left untinted.
        if (nightMode) {
            // Night mode: icons switch between the active and the normal color
            undoButton.setImageDrawable(
                    new TintStateDrawable(
                            undoButton.getDrawable(),
                            activeColor,
                            defaultColor));
            redoButton.setImageDrawable(
                    new TintStateDrawable(
                            redoButton.getDrawable(),
                            activeColor,
                            defaultColor));
            decorationImageTxt.setImageDrawable(
                    new TintStateDrawable(
                            decorationImageTxt.getDrawable(),
                            activeColor,
                            defaultColor));
            decorationCameraTxt.setImageDrawable(
                    new TintStateDrawable(
                            decorationCameraTxt.getDrawable(),
                            activeColor,
                            defaultColor));
            decorationStickerTxt.setImageDrawable(
                    new TintStateDrawable(
                            decorationStickerTxt.getDrawable(),
                            activeColor,
                            defaultColor));
            decorationTextTxt.setImageDrawable(
                    new TintStateDrawable(
                            decorationTextTxt.getDrawable(),
                            activeColor,
                            defaultColor));
            decorationResetTxt.setImageDrawable(
                    new TintStateDrawable(
                            decorationResetTxt.getDrawable(),
                            activeColor,
                            defaultColor));
            bottomAddGifTxt.setImageDrawable(
                    new TintStateDrawable(
                            bottomAddGifTxt.getDrawable(),
                            activeColor,
                            defaultColor));
            drawingEditImg.setImageDrawable(
                    new TintStateDrawable(
                            drawingEditImg.getDrawable(),
                            activeColor,
                            defaultColor));
            drawingResetImg.setImageDrawable(
                    new TintStateDrawable(
                            drawingResetImg.getDrawable(),
                            activeColor,
                            defaultColor));
            eraserEditImg.setImageDrawable(
                    new TintStateDrawable(
                            eraserEditImg.getDrawable(),
                            activeColor,
                            defaultColor));
            eraserDeleteImg.setImageDrawable(
                    new TintStateDrawable(
                            eraserDeleteImg.getDrawable(),
                            activeColor,
                            defaultColor));

            adjustEditImg.setImageDrawable(
                    new TintStateDrawable(
                            adjustEditImg.getDrawable(),
                            activeColor,
                            defaultColor));

            adjustResetImg.setImageDrawable(
                    new TintStateDrawable(
                            adjustResetImg.getDrawable(),
                            activeColor,
                            defaultColor));

            backwardButton.setImageDrawable(
                    new TintStateDrawable(
                            backwardButton.getDrawable(),
                            activeColor,
                            defaultColor));

            forwardButton.setImageDrawable(
                    new TintStateDrawable(
                            forwardButton.getDrawable(),
                            activeColor,
                            defaultColor));

            loopButton.setImageDrawable(
                    new TintStateDrawable(
                            loopButton.getDrawable(),
                            activeColor,
                            defaultColor));

            bottomColorBrightTxt.setImageDrawable(
                    new TintStateDrawable(
                            bottomColorBrightTxt.getDrawable(),
                            activeColor,
                            defaultColor));

            bottomColorContrastTxt.setImageDrawable(
                    new TintStateDrawable(
                            bottomColorContrastTxt.getDrawable(),
                            activeColor,
                            defaultColor));

            bottomColorExposureTxt.setImageDrawable(
                    new TintStateDrawable(
                            bottomColorExposureTxt.getDrawable(),
                            activeColor,
                            defaultColor));

            bottomColorHueTxt.setImageDrawable(
                    new TintStateDrawable(
                            bottomColorHueTxt.getDrawable(),
                            activeColor,
                            defaultColor));

            bottomColorSaturationMutedTxt.setImageDrawable(
                    new TintStateDrawable(
                            bottomColorSaturationMutedTxt.getDrawable(),
                            activeColor,
                            defaultColor));

            bottomColorWhiteBalanceTxt.setImageDrawable(
                    new TintStateDrawable(
                            bottomColorWhiteBalanceTxt.getDrawable(),
                            activeColor,
                            defaultColor));

            bottomColorResetTxt.setImageDrawable(
                    new TintStateDrawable(
                            bottomColorResetTxt.getDrawable(),
                            activeColor,
                            defaultColor));

            textCancelBtn.setImageDrawable(
                    new TintStateDrawable(
                            textCancelBtn.getDrawable(),
                            activeColor,
                            defaultColor));

            textDoneBtn.setImageDrawable(
                    new TintStateDrawable(
                            textDoneBtn.getDrawable(),
                            activeColor,
                            defaultColor));

        } else {
            bottomColorBrightTxt.setImageDrawable(
                    new TintedDrawable(bottomColorBrightTxt.getDrawable(), activeColor));

            bottomColorContrastTxt.setImageDrawable(
                    new TintedDrawable(bottomColorContrastTxt.getDrawable(), activeColor));

            bottomColorExposureTxt.setImageDrawable(
                    new TintedDrawable(bottomColorExposureTxt.getDrawable(), activeColor));

            bottomColorHueTxt.setImageDrawable(
                    new TintedDrawable(bottomColorHueTxt.getDrawable(), activeColor));

            bottomColorSaturationMutedTxt.setImageDrawable(
                    new TintedDrawable(bottomColorSaturationMutedTxt.getDrawable(), activeColor));

            bottomColorWhiteBalanceTxt.setImageDrawable(
                    new TintedDrawable(bottomColorWhiteBalanceTxt.getDrawable(), activeColor));

            bottomColorResetTxt.setImageDrawable(
                    new TintedDrawable(bottomColorResetTxt.getDrawable(), activeColor));

            decorationImageTxt.setImageDrawable(
                    new TintedDrawable(decorationImageTxt.getDrawable(), activeColor));

            decorationCameraTxt.setImageDrawable(
                    new TintStateDrawable(decorationCameraTxt.getDrawable(), activeColor, defaultColor));

            decorationStickerTxt.setImageDrawable(
                    new TintedDrawable(decorationStickerTxt.getDrawable(), activeColor));

            decorationTextTxt.setImageDrawable(
                    new TintedDrawable(decorationTextTxt.getDrawable(), activeColor));

            bottomAddGifTxt.setImageDrawable(
                    new TintedDrawable(bottomAddGifTxt.getDrawable(), activeColor));

            decorationResetTxt.setImageDrawable(
                    new TintedDrawable(decorationResetTxt.getDrawable(), activeColor));

            drawingEditImg.setImageDrawable(
                    new TintedDrawable(
                            drawingEditImg.getDrawable(),
                            activeColor));

            drawingResetImg.setImageDrawable(
                    new TintedDrawable(
                            drawingResetImg.getDrawable(),
                            activeColor));

            eraserEditImg.setImageDrawable(new TintedDrawable(eraserEditImg.getDrawable(), activeColor));

            eraserDeleteImg.setImageDrawable(new TintedDrawable(eraserDeleteImg.getDrawable(), activeColor));

            adjustEditImg.setImageDrawable(
                    new TintedDrawable(adjustEditImg.getDrawable(), activeColor));

            adjustResetImg.setImageDrawable(
                    new TintedDrawable(adjustResetImg.getDrawable(), activeColor));

            backwardButton.setImageDrawable(
                    new TintedDrawable(backwardButton.getDrawable(), activeColor));

            forwardButton.setImageDrawable(
                    new TintedDrawable(forwardButton.getDrawable(), activeColor));

            loopButton.setImageDrawable(
                    new TintedDrawable(loopButton.getDrawable(), activeColor));

            textCancelBtn.setImageDrawable(
                    new TintedDrawable(textCancelBtn.getDrawable(), activeColor));

            textDoneBtn.setImageDrawable(
                    new TintedDrawable(textDoneBtn.getDrawable(), activeColor));
        }
        
        // The manage-panel icons get the two-colour state tint in both modes.
        manageEditImg.setImageDrawable(new TintStateDrawable(
                manageEditImg.getDrawable(), activeColor, defaultColor));
        manageGifImg.setImageDrawable(new TintStateDrawable(
                manageGifImg.getDrawable(), activeColor, defaultColor));
        manageImageImg.setImageDrawable(new TintStateDrawable(
                manageImageImg.getDrawable(), activeColor, defaultColor));
        manageLiveImg.setImageDrawable(new TintStateDrawable(
                manageLiveImg.getDrawable(), activeColor, defaultColor));
        manageVideoImg.setImageDrawable(new TintStateDrawable(
                manageVideoImg.getDrawable(), activeColor, defaultColor));
        manageCameraImg.setImageDrawable(new TintStateDrawable(
                manageCameraImg.getDrawable(), activeColor, defaultColor));
    }

    // Maps a position within the content width to a frame index
    private int getItemWidthForIndex(int i) {
        if (bitmapInfos == null || bitmapInfos.size() <= 1) {
            return 0;
        }
        // Example: with contentWidth 1000 and 11 frames, 250 px maps to 0.25 × 10 = 2. With fewer
        // than two frames the result is always 0, so no division by a zero span happens.
        return (int) ((((float) i) / contentWidth) * (bitmapInfos.size() - 1));
    }

    /**
     * Brings the editor in line with the frame list after a load or a history restore. The
     * timeline and the four range bars are reset to the full span. The widget is allowed to draw
     * and reloads; with z false, the direction and the wheel duration are applied again first. z
     * is true for the history restore in applyHistory and false after a decode.
     */
    private void refreshEditor(boolean z) {
        refreshTimeline();
        resetEndSeekbar();
        resetDurationSeekbar();
        resetStartSeekbar();
        resetSpeedSeekbar();
        if (!(animateWidget == null || (bitmapInfos == null) || (controlsWheel == null))) {
            animateWidget.setAllowDraw(true);
            if (!z) {
                animateWidget.setDirection(animateWidget.getDirection());
                animateWidget.setDuration((int) (controlsWheel.getCurrentProgress() * 10f));
            }
            animateWidget.reloadAll(z);
        }

        // The draw rect and the frame-update hookup wait for a post, so they use the widget's size
        // after the reload has been laid out.
        stickerView.post(() -> {
            if (animateWidget == null || stickerView == null) {
                return;
            }
            stickerView.setDrawRect(animateWidget.getDrawRect());
            animateWidget.setOnFrameUpdate(
                    stickerView.getOnFrameUpdate());

        });

        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }

        if (editMenu.getVisibility() == View.VISIBLE) {
            // Posted so the scroll happens after the adapter change above has been handled. The
            // counter reads as count, slash, StudioUtils.frameSize, then the images label.
            recyclerView.post(() -> {
                // After a normal load the grid scrolls to the last item, where new frames are
                // appended; a history restore keeps the position.
                if (!z) {
                    recyclerView.scrollToPosition(bitmapInfos.size() - 1);
                }
                String content = bitmapInfos.size() + "/" + StudioUtils.frameSize + " " + getString(R.string.images);
                imageCountText.setText(content);
            });
        }

        if (recyclerView != null) {
            // Example: with 4 columns, 8 frames fill whole rows and get the big padding, while 9
            // frames get the small one.
            int paddingBottom =
                    getResources().
                            getDimensionPixelOffset(bitmapInfos.size() % columnCount == 0 ? R.dimen.sub_edit_list_big : R.dimen.sub_edit_list_small);
            recyclerView.setPadding(
                    0,
                    0,
                    0,
                    paddingBottom);
        }

        // −1 keeps the current frame counter; only the maximum and total label change.
        updateLayoutSize(-1, bitmapInfos.size());
        if (rangeBarView != null) {
            rangeBarView.setMaxRange(bitmapInfos.size());
        }
    }

    /**
     * Opens the add-text panel on page 1; page 0 holds the recent styles. Playback stops first.
     * The keyboard opens 250 ms after the slide-up ends, once the view is in place to take focus,
     * and ads are hidden while the panel is up.
     */
    private void showAddTextPanel() {
        animateWidget.stopAnimation();
        addTextShown = true;
        secondaryPager.setCurrentItem(1);
        addTextRoot.setVisibility(View.VISIBLE);
        RelativeLayout container = addTextRoot.findViewById(R.id.add_text_container);
        Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_up);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (addTextEditText != null) {
                    addTextEditText.postDelayed(() -> {
                        try {
                            addTextEditText.requestFocus();
                            InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                            inputMethodManager.showSoftInput(addTextEditText, InputMethodManager.SHOW_FORCED);
                            addTextEditText.setCursorVisible(true);
                            addTextEditText.setBackgroundResource(R.drawable.add_text_bg_dark);
                        } catch (Exception e) {
                            StudioUtils.logError(e);
                        }

                    }, 250L);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        container.startAnimation(animation);
        ((StudioActivity) getActivity()).setAdsVisible(false);
    }

    /**
     * Zooms a grid thumbnail into the container. Both bounds are made relative to the container. A
     * thumbnail that is not square is extended upward when it sits at the header, otherwise
     * downward. The target keeps the drawable's ratio: a 2:1 drawable in a 1000×1500 area becomes
     * 1000×500, centred at (1500 − 500) / 2 below the header. A background task loads the
     * full-size frame. pendingAction holds the reverse animation.
     */
    private void animateFromThumbnail(final BitmapInfo info, final View view, final int imageId) {
        Drawable d = ((ImageView) view.findViewById(R.id.thumbnail)).getDrawable();
        expandedImage.setImageDrawable(d);

        final Rect startBounds = new Rect();
        final Rect finalBounds = new Rect();

        final Point globalOffset = new Point();

        view.getGlobalVisibleRect(startBounds);
        containerLayout.getGlobalVisibleRect(finalBounds, globalOffset);
        startBounds.offset(-globalOffset.x, -globalOffset.y);
        finalBounds.offset(-globalOffset.x, -globalOffset.y);

        int mPrevious = getResources().getDimensionPixelSize(R.dimen.sub_header_height);
        int diff = Math.abs(startBounds.width() - startBounds.height());
        // A gap of 2 px or less is treated as rounding and left alone.
        if (diff > 2) {
            if (startBounds.top <= mPrevious + 1) {
                startBounds.top = startBounds.top - diff;
            } else {
                startBounds.bottom += diff;
            }
        }
        // The header height is taken off the top, so the zoomed image sits below the header.
        finalBounds.top += mPrevious;

        int startX = startBounds.left;
        int startY = startBounds.top;
        int startWidth = startBounds.width();
        int startHeight = startBounds.height();
        int finalWidth = finalBounds.width();
        int finalHeight = finalBounds.height();

        int contentWidth;
        int contentHeight;

        // Fit the drawable inside the final bounds, keeping its aspect ratio
        float ratio = (float) d.getBounds().width() / d.getBounds().height();
        if ((float) finalWidth / (float) finalHeight > ratio) {
            contentWidth = (int) ((float) finalHeight * ratio + 0.5f);
            contentHeight = finalHeight;
        } else {
            contentHeight = (int) ((float) finalWidth / ratio + 0.5f);
            contentWidth = finalWidth;
        }

        expandedImage.setContentWidth(startWidth);
        expandedImage.setContentHeight(startHeight);
        expandedImage.setContentX(startX);
        expandedImage.setContentY(startY);


        AnimatorSet set = new AnimatorSet();
        set.playTogether(ObjectAnimator.ofInt(expandedImage, "contentWidth", contentWidth),
                ObjectAnimator.ofInt(expandedImage, "contentHeight", contentHeight),
                ObjectAnimator.ofInt(expandedImage, "contentX", (finalWidth - contentWidth) / 2),
                ObjectAnimator.ofInt(expandedImage, "contentY", (finalHeight - contentHeight) / 2 + mPrevious),
                ObjectAnimator.ofFloat(zoomBackgroundView, View.ALPHA, 0f, 1f),
                ObjectAnimator.ofFloat(boomMenu, View.ALPHA, 1f, 0f),
                ObjectAnimator.ofFloat(removeItemButton, View.ALPHA, 0f, 1f)
        );
        set.setDuration(350);
        set.setInterpolator(new OvershootInterpolator(1.25f));
        set.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                // The grid item is hidden while its enlarged copy moves, so it does not appear
                // twice.
                view.setVisibility(View.INVISIBLE);

                expandedImage.setVisibility(View.VISIBLE);
                removeItemButton.setVisibility(View.VISIBLE);
                zoomBackgroundView.setVisibility(View.VISIBLE);

                undoButton.setVisibility(View.GONE);
                redoButton.setVisibility(View.GONE);
                boomMenu.setVisibility(View.GONE);

                // Both flags go up together: isBlocked until this animation ends, changed until
                // the full-size bitmap loads.
                isBlocked = true;
                changed = true;
                new AsyncTask<Void, Void, Bitmap>() {

                    @Override
                    protected Bitmap doInBackground(Void... voids) {
                        // The second argument of transformBitmap is false here; the drawing and
                        // eraser screens pass true.
                        return StudioUtils.transformBitmap(info, false);
                    }

                    @Override
                    protected void onPostExecute(Bitmap bitmap) {
                        super.onPostExecute(bitmap);
                        if (bitmap != null && !bitmap.isRecycled()) {
                            previewImage.setImageBitmap(bitmap);
                            cachedBitmap = bitmap;
                            if (lastDecodedInfo != null) {
                                lastDecodedInfo.cleanup();
                            }
                            lastDecodedInfo = null;
                            lastDecodedInfo = new PhotoViewAttacher(previewImage);
                            // If the animation is still running, the swap to the preview is left
                            // to onAnimationEnd.
                            if (!isBlocked) {
                                previewImage.setVisibility(View.VISIBLE);
                                expandedImage.setVisibility(View.GONE);
                            }
                        }
                        changed = false;
                    }

                    @Override
                    protected void onPreExecute() {
                        super.onPreExecute();
                    }
                }.execute();

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                isBlocked = false;
                // If the bitmap already arrived, the preview replaces the animated copy now;
                // otherwise the loader swaps it when done.
                if (!changed) {
                    previewImage.setVisibility(View.VISIBLE);
                    expandedImage.setVisibility(View.GONE);
                }
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        set.start();


        // The zoom-out is stored, not run: canHandleBack posts it and the remove-item button runs
        // it. It animates back to the saved start bounds and fades the undo, redo and menu
        // controls in again.
        pendingAction = new Runnable() {
            @Override
            public void run() {

                isBlocked = true;

                AnimatorSet set = new AnimatorSet();
                set.playTogether(ObjectAnimator.ofInt(expandedImage, "contentWidth", startWidth),
                        ObjectAnimator.ofInt(expandedImage, "contentHeight", startHeight),
                        ObjectAnimator.ofInt(expandedImage, "contentX", startX),
                        ObjectAnimator.ofInt(expandedImage, "contentY", startY),
                        ObjectAnimator.ofFloat(zoomBackgroundView, View.ALPHA, 1f, 0f),
                        ObjectAnimator.ofFloat(boomMenu, View.ALPHA, 0f, 1f),
                        ObjectAnimator.ofFloat(undoButton, View.ALPHA, 0f, 1f),
                        ObjectAnimator.ofFloat(redoButton, View.ALPHA, 0f, 1f)

                );
                set.setDuration(350);
                set.setInterpolator(new OvershootInterpolator(1.15f));
                set.addListener(new ImageSwitchAnimatorListener(EditorFragment.this, view, imageId));
                set.start();
            }
        };
    }

    /**
     * Moves a crop rect from source to target when their pixel sizes differ. The source crop is
     * turned into pixels, mapped by the matrix that centre-fits the source into the target, and
     * divided by the target size. Example: a 2000×1000 source with left and right crop edges at
     * 0.25 and 0.75 gives 500 and 1500 px. Scaled by 0.5 into a 1000×500 target that is 250 and
     * 750 px, so 0.25 and 0.75 again; the values change only when the aspect ratios differ.
     */
    private void swapBitmapInfo(BitmapInfo source, BitmapInfo target) {
        RectF originalBound = new RectF(0, 0, source.getOrientedWidth(), source.getOrientedHeight());
        RectF croppedBound = new RectF(0, 0, target.getOrientedWidth(), target.getOrientedHeight());

        Matrix matrix = new Matrix();
        matrix.setRectToRect(originalBound, croppedBound, Matrix.ScaleToFit.CENTER);

        float left = source.getCropRect().left * source.getOrientedWidth();
        float top = source.getCropRect().top * source.getOrientedHeight();
        float right = source.getCropRect().right * source.getOrientedWidth();
        float bottom = source.getCropRect().bottom * source.getOrientedHeight();

        RectF scaled = new RectF(left, top, right, bottom);

        matrix.mapRect(scaled);

        target.setCropRect(scaled.left / target.getOrientedWidth(),
                scaled.top / target.getOrientedHeight(),
                scaled.right / target.getOrientedWidth(),
                scaled.bottom / target.getOrientedHeight());
    }

    private void setTimelineVisible(boolean isVisible, boolean animate) {
        // No change when the bar is already in the requested state, so repeated calls do not
        // restart the animation.
        if (controlBar.getVisibility() == View.VISIBLE && isVisible || controlBar.getVisibility() == View.GONE && !isVisible)
            return;
        restoreToolbarBackground();
        Animation animation;
        if (isVisible) {
            controlBar.setVisibility(View.VISIBLE);
            if (getView() != null) {
                View divider = getView().findViewById(R.id.divider);
                if (divider != null) {
                    divider.setVisibility(View.GONE);
                }
            }
            // Counter and maximum are shown 1-based.
            updateLayoutSize(animateWidget.getCurrentIndex() + 1, animateWidget.getEndIdx() + 1);
            animation = new ScaleAnimation(1f, 1f, 0f, 1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 1.0f);
            animation.setDuration(getResources().getInteger(R.integer.short_animation_open));
        } else {
            // The bar stays visible while it scales down and is set to GONE, with the divider
            // shown, only when the animation ends.
            controlBar.setVisibility(View.VISIBLE);
            animation = new ScaleAnimation(1f, 1f, 1f, 0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 1.0f);
            animation.setDuration(getResources().getInteger(R.integer.short_animation_open));
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    controlBar.setVisibility(View.GONE);
                    if (getView() != null) {
                        View divider = getView().findViewById(R.id.divider);
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
        }
        if (controlBar != null) {
            controlBar.startAnimation(animation);
        }
    }

    /**
     * Starts or stops playback, then shows the timeline and play button when paused and hides them
     * when playing.
     */
    private void togglePlayback() {
        if (animateWidget != null) {
            if (animateWidget.isRunning()) {
                animateWidget.stopAnimation();
            } else {
                animateWidget.startAnimation();
            }
            setToolbarVisibility(animateWidget.isRunning(), true);
        }
    }

    /**
     * Enables or disables every main toolbar button; the height animator listeners use it to block
     * taps during animations.
     */
    private void setToolbarEnabled(boolean enabled) {
        if (mainButtons != null) {
            for (int i = 0; i < mainButtons.getChildCount(); i++) {
                final View child = mainButtons.getChildAt(i);
                if (child != null)
                    child.setEnabled(enabled);
            }
        }
    }

    /**
     * The argument is true while playing: the timeline is then hidden and the play button removed.
     * When paused, the timeline is shown and the button shows the play icon.
     */
    private void setToolbarVisibility(boolean isVisible, boolean hasAnimation) {
        if (controlBar == null)
            return;
        setTimelineVisible(!isVisible, hasAnimation);
        if (isVisible) {
            controlButton.setVisibility(View.GONE);
        } else {
            controlButton.setImageResource(R.drawable.ic_play);
            controlButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reads the launch arguments and starts loading. The URI list is cloned, and the bundle is
     * emptied after reading. An empty or missing list leaves the screen through releaseResources.
     * Input type 4360 goes through FrameExtractor with the given time range. 4358 goes through
     * VideoExtractTask. Any other type goes straight to addItems. Any exception shows a toast and
     * leaves the screen.
     */
    private void handleArguments() {
        try {
            if (loadingDialog != null && !loadingDialog.isShowing()) {
                loadingDialog.show(false);
            }
            Bundle arguments = getArguments();
            if (arguments != null) {
                selectedUris = (ArrayList<Uri>) arguments.getParcelableArrayList("selected_list").clone();
            }
            if (selectedUris == null || selectedUris.isEmpty()) {
                releaseResources();
                return;
            }
            int inputType = arguments.getInt("input_type", 0);
            long videoStartTime = arguments.getLong("video_start", 0);
            long videoEndTime = arguments.getLong("video_end", 0);
            arguments.clear();
            bitmapLoader.setCompletionListener(this);
            if (inputType == 4360) {
                FrameExtractor.ExtractCallback callback = new FrameExtractor.ExtractCallback() {
                    @Override
                    public void onStart() {

                    }

                    @Override
                    public void onProgress(float progressPercent) {
                        EditorFragment.this.onValueChanged(progressPercent);
                    }

                    @Override
                    public void onFinished(Bundle data, int startProgress) {
                        if (data != null) {
                            selectedUris = data.getParcelableArrayList("selected_list");
                            if (selectedUris == null || selectedUris.isEmpty()) {
                                Toast.makeText(getActivity(), R.string.unsupported_files, Toast.LENGTH_LONG).show();
                                returnToStudio(false);
                                return;
                            }
                            int inputType = data.getInt("input_type", 4360);
                            try {
                                // Example: a startProgress of 2000 over 20 extracted frames gives
                                // 100, looked up as 10.0 on the speed wheel. The call is wrapped
                                // so a failure is only logged.
                                int imageCount = startProgress / selectedUris.size();
                                controlsWheel.setSelectedItem(StudioUtils.findSpeedIndex(imageCount / 10.0f));
                            } catch (Exception e) {
                                StudioUtils.logError(e);
                            }
                            // Both extraction paths continue with the input type returned in the
                            // result bundle, 4360 if none, and no time range.
                            addItems(inputType, 0, 0);
                        } else {
                            Toast.makeText(getActivity(), R.string.unsupported_files, Toast.LENGTH_LONG).show();
                            returnToStudio(false);
                        }
                    }
                };
                new FrameExtractor(getActivity(), selectedUris.get(0), videoStartTime, videoEndTime, bitmapInfos.size(), callback).startExtraction();
                return;
            }
            if (inputType == 4358) {
                new VideoExtractTask(getActivity(), bitmapInfos.size(), new VideoExtractTask.ProgressListener() {
                    @Override
                    public void onProgress(float progress) {
                        EditorFragment.this.onValueChanged(progress);
                    }

                    @Override
                    public void onResult(Bundle data) {
                        if (data != null) {
                            selectedUris = data.getParcelableArrayList("selected_list");
                            if (selectedUris == null || selectedUris.isEmpty()) {
                                Toast.makeText(getActivity(), R.string.unsupported_files, Toast.LENGTH_LONG).show();
                                returnToStudio(false);
                                return;
                            }
                            int inputType = data.getInt("input_type", 4360);
                            addItems(inputType, 0, 0);
                        } else {
                            Toast.makeText(getActivity(), R.string.unsupported_files, Toast.LENGTH_LONG).show();
                            returnToStudio(false);
                        }
                    }
                }).execute(selectedUris.get(0));
                return;
            }
            addItems(inputType, videoStartTime, videoEndTime);
        } catch (Exception e) {
            StudioUtils.logError(e);
            Toast.makeText(getActivity(), R.string.unsupported_files, Toast.LENGTH_LONG).show();
            releaseResources();
        }
    }

    /**
     * Shows a short label for the history step. It stays fully visible for 462 ms, fades out over
     * 100 ms and is then hidden. clearAnimation first, so a new message restarts the timing.
     */
    private void showFadingMessage(String message) {
        if (historyText != null) {
            historyText.clearAnimation();
            historyText.setText(message);
            historyText.setVisibility(View.VISIBLE);
            AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
            alphaAnimation.setDuration(100);
            alphaAnimation.setStartOffset(462);
            alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    if (historyText != null) {
                        historyText.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            historyText.startAnimation(alphaAnimation);
        }
    }

    /**
     * Save, undo and redo are shown or hidden together. saveGif hides them while the save dialog
     * is open, and the dialog's listener shows them again.
     */
    private void setSaveMenuEnabled(boolean isEnabled) {
        try {
            ((StudioActivity) getActivity()).setMenuItemVisible(R.id.action_save, isEnabled);
            ((StudioActivity) getActivity()).setMenuItemVisible(R.id.action_redo, isEnabled);
            ((StudioActivity) getActivity()).setMenuItemVisible(R.id.action_undo, isEnabled);
        } catch (Exception e) {
            StudioUtils.logError(e);
        }
    }


    /**
     * Returns every edit to its starting state. Each frame loses its crop, flips and rotation.
     * Stickers are removed and the widget is reset. The range bars span all frames again. The
     * filter goes back to NO_EFFECT and the overlay to entry 0. The colour mode returns to 8192
     * with its row hidden. Speed and direction return to the values read at the first draw.
     */
    private void resetEditor() {
        int bottom_bar_height_main_edit = getResources().getDimensionPixelSize(R.dimen.bottom_bar_height_main_edit);
        int bottom_bar_height = getResources().getDimensionPixelSize(R.dimen.bottom_bar_height);
        pausePlayback();

        for (BitmapInfo info : bitmapInfos) {
            info.setCropRect(0, 0, 1, 1);
            info.setFlipH(false);
            info.setFlipV(false);
            info.setDegree(0);
        }

        if (stickerView != null) {
            stickerView.removeAllStickers();
            stickerView.setDrawRect(animateWidget.getDrawRect());
        }

        if (animateWidget != null) {
            animateWidget.reset();
        }

        if (trimPanel != null) {
            trimPanel.setVisibility(View.INVISIBLE);
        }

        refreshTimeline();
        resetEndSeekbar();
        resetDurationSeekbar();
        resetStartSeekbar();
        resetSpeedSeekbar();
        for (OptionItem item : effectItems) {
            // Checks only the NO_EFFECT item, keeping the strip in step with the widget after
            // reset.
            item.setChecked(item.getType() == FilterType.NO_EFFECT);
        }
        effectAdapter.notifyDataSetChanged();

        for (SelectionState model : decoModels) {
            // Enables only the entry whose position is 0, the entry that clears the overlay.
            model.setEnabled(model.getPosition() == 0);
        }
        frameController.notifyDataSetChanged();

        activeAdjustment = 8192;
        colorControlBar.setVisibility(View.GONE);
        adjustLabel.setText("");

        ViewGroup.LayoutParams params = bottomPanel2.getLayoutParams();
        // The colour panel gets its full height back, the same value the colour-reset button
        // animates to.
        params.height = bottom_bar_height_main_edit - bottom_bar_height;
        bottomPanel2.requestLayout();

        // The wheel gets currentDuration / 10 (20 gives 2.0), while the widget gets the raw value 20.
        controlsWheel.setSelectedItem(StudioUtils.findSpeedIndex(currentDuration / 10.0f));
        animateWidget.setDuration(currentDuration);

        updateDirectionIcons(direction);
        animateWidget.setDirection(direction);

        for (int i = 0; i < mainButtons.getChildCount(); i++) {
            mainButtons.getChildAt(i).setSelected(false);
        }

        // With subMenuShown, the bottom bar is animated from bottom_bar_height up to the main edit
        // height; otherwise all panels are hidden.
        if (subMenuShown) {
            StudioUtils.animateHeightWithListener(mainBottomContainer, bottom_bar_height, bottom_bar_height_main_edit, showToolbarListener);
        } else {
            hideAllPanels();
        }
        // Playback position and seekbar return to the first frame.
        animateWidget.setCurrentIndex(0);
        controlSeekbar.setProgress(0);
    }

    /**
     * Goes back to the screen the editor was opened from. The current spinner index is passed as
     * current_screen, the preview is shown again, and any open loading dialog is dismissed.
     */
    private void returnToStudio(boolean isCancel) {
        ((StudioActivity) getActivity()).setPreviewVisible(true);
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        Bundle result = new Bundle();
        result.putInt("current_screen", ((StudioActivity) getActivity()).getSelectedSpinnerIndex());
        ((StudioActivity) getActivity()).showFragment(((StudioActivity) getActivity()).getPreviousFragmentType(), result);
        ((StudioActivity) getActivity()).hidePreview(0, false);
    }

	/**
	 * Removes one frame. It works only when more than two frames exist: three frames can drop to
	 * two, but at two a toast is shown instead. The list is captured as JSON before removal. After
	 * removal the grid, widget, timeline, range bars, counter and stickers are updated. The
	 * removed entry is released, the MANAGE pair is written, and the snapshot is cleared.
	 */
	final void removeFrame(int index) {
		if (index >= 0 && index < bitmapInfos.size()) {
			if (bitmapInfos.size() > 2) {
				if (historyManager != null) {
					Gson gson = this.gson;
					if (gson != null) {
						// The snapshot is stored in currentPath, which the history write below
						// reads.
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
							// Every trailing item after the removed one is refreshed; the posted
							// task rechecks adapter and list because they may be gone by then.
							if (remaining > 0) {
								adapter.notifyItemRangeChanged(index, remaining, "UPDATE_COUNT_PAYLOAD");
							}
						} catch (Exception e) {
							StudioUtils.logError(e);
						}
					}, StudioUtils.animationDuration);
				}
				if (recyclerView != null) {
					int dimensionPixelOffset = getResources()
							.getDimensionPixelOffset(bitmapInfos.size() % columnCount == 0
							? R.dimen.sub_edit_list_big
							: R.dimen.sub_edit_list_small);
					recyclerView.setPadding(0, 0, 0, dimensionPixelOffset);
				}
				// The widget reloads from the shortened list; true is the same flag refreshEditor
				// gets from history replay.
				animateWidget.reloadAll(true);
				refreshTimeline();
				resetEndSeekbar();
				resetDurationSeekbar();
				resetStartSeekbar();
				resetSpeedSeekbar();
				// The counter shows frame 1 and the maximum is the new count.
				updateLayoutSize(1, bitmapInfos.size());
				if (rangeBarView != null) {
					rangeBarView.setMaxRange(bitmapInfos.size());
				}
				stickerView.post(() -> {
					try {
						if (stickerView != null) {
							stickerView.setDrawRect(animateWidget.getDrawRect());
							// The sticker view is told which index went away and how many frames
							// remain.
							stickerView.onFrameRemoved(index, bitmapInfos.size());
						}
					} catch (Exception e) {
						StudioUtils.logError(e);
					}
				});
				try {
					// The removed entry's resources are freed only after the widget has reloaded
					// without it.
					info.release();
					if (historyManager != null && gson != null && currentPath != null) {
						if (historyManager.getCurrentType() != HistoryManager.HistoryType.MANAGE.getCode()) {
							historyManager.insertManage(currentPath);
						}
						String path = gson.toJson(bitmapInfos);
						historyManager.insertManage(path);
					}
				} catch (Exception e) {
					StudioUtils.logError(e);
				}
				currentPath = null;
				String countText = bitmapInfos.size() + "/" + StudioUtils.frameSize + " "
						+ getString(R.string.images);
				imageCountText.setText(countText);
			} else {
				Toast.makeText(getActivity(),
						R.string.minimum_number_of_images_in_agif_burst_shot_input,
						Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Shows the undo item only when history and Gson exist and hasBox returns true.
	 */
	private void updateUndoButton() {
		StudioActivity activity = (StudioActivity) getActivity();
		HistoryManager manager = historyManager;
		activity.setMenuItemVisible(R.id.action_undo, manager != null && gson != null && manager.hasBox());
	}

	// Maps a frame index to a position along the timeline width
	private int indexToPosition(int index) {
		if (bitmapInfos != null && bitmapInfos.size() > 1) {
			// Example: 11 frames, index 5 and contentWidth 1000 give 500 px. This is the inverse
			// of getItemWidthForIndex apart from truncation.
			return (int) ((float) index / (bitmapInfos.size() - 1) * contentWidth);
		}
		return 0;
	}

	/**
	 * Shows the long-press reorder tip until it is dismissed with dontShowAgain, which stores
	 * EDIT_LONG_PRESS. The boom menu is hidden while the tip is up.
	 */
	private void showLongPressHint() {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		if (!preferences.getBoolean("EDIT_LONG_PRESS", false)) {
			TipDialogs.dismiss(getActivity());
			TipDialogs.show(getActivity(), R.string.long_press_reoder, R.string.ok, new DialogListener() {
				@Override
				public void onShow(Object dialog) {
					if (boomMenu != null) {
						boomMenu.setVisibility(View.GONE);
					}
				}

				@Override
				public void onDismiss(Object dialog, boolean dontShowAgain) {
					boomMenu.setVisibility(View.VISIBLE);
					if (dontShowAgain) {
						SharedPreferences.Editor editor = preferences.edit();
						editor.putBoolean("EDIT_LONG_PRESS", true);
						editor.apply();
					}
				}
			});
		}
	}

	/**
	 * Opens the sticker panel with playback stopped. Item taps stay off until the slide-up ends,
	 * so a half-shown pager does not take picks. Ads are hidden while the panel is open.
	 */
	private void showEmojiPanel(){
		animateWidget.stopAnimation();
		emojiPanelShown = true;
		emojiAdapter.setItemClickEnabled(false);
		emojiContainer.setVisibility(View.VISIBLE);
		// The pager is refreshed if its content was already loaded, through refreshIfLoaded.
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

		((StudioActivity)getActivity()).setAdsVisible(false);
	}

	/**
	 * Marks the button of the active colour mode; with 8192 none is marked.
	 */
	private void updateModeButtons() {
		brightnessLayout.setSelected(activeAdjustment == 8193);
		contrastLayout.setSelected(activeAdjustment == 8194);
		exposureLayout.setSelected(activeAdjustment == 8195);
		hueLayout.setSelected(activeAdjustment == 8196);
		saturationLayout.setSelected(activeAdjustment == 8197);
		whiteBalanceLayout.setSelected(activeAdjustment == 8198);
	}

	/**
	 * Gray background while a sub-panel is open, the normal one otherwise.
	 */
	private void restoreToolbarBackground() {
		if (controlBar != null) {
			controlBar.setBackgroundResource(subMenuShown ? R.drawable.control_bar_gray_bg : R.drawable.control_bar_bg);
        }
	}

    /**
     * Rebuilds the sticker list from the sticker view's list. On delete, the list and panel size
     * are refreshed. When the third argument is true and the second is non-null, the second is
     * written as the earlier state if the latest record is neither sticker type. Then the
     * remaining stickers are written, as STICKER_TEXT for a text sticker and STICKER otherwise.
     * The deleted sticker is released at the end.
     */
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
            sticker.release();
        });
        // The list's range maximum is the current frame count.
        rangeBarView.setMaxRange(bitmapInfos.size());
        listView_.setAdapter(rangeBarView);
		listView_.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView absListView, int i) {
				switch (i) {
					// A finger scroll clears focus from any focused view, such as a field inside a
					// list row.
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

	/**
	 * Resets the drawing range bar to 1 to frame count, with both thumbs at the ends.
	 */
	private void resetStartSeekbar(){
		if(drawingRangeBar != null && bitmapInfos != null){
			drawingRangeBar.setMinValue(1F).setMaxValue(bitmapInfos.size()).setMinStartValue(1F).setMaxStartValue(bitmapInfos.size()).apply();
		}
	}

	/**
	 * Resets the effect range bar to 1 to frame count, with both thumbs at the ends.
	 */
	private void resetEndSeekbar(){
		if(effectRangeBar != null && bitmapInfos != null){
			effectRangeBar.setMinValue(1F).setMaxValue(bitmapInfos.size()).setMinStartValue(1F).setMaxStartValue(bitmapInfos.size()).apply();
		}
	}

	/**
	 * Resets the background-removal range bar to 1 to frame count, with both thumbs at the ends.
	 */
	private void resetSpeedSeekbar(){
		if(eraserRangeSeekbar != null && bitmapInfos != null){
			eraserRangeSeekbar.setMinValue(1F).setMaxValue(bitmapInfos.size()).setMinStartValue(1F).setMaxStartValue(bitmapInfos.size()).apply();
		}
	}

	/**
	 * Resets the frame-overlay range bar to 1 to frame count, with both thumbs at the ends.
	 */
	private void resetDurationSeekbar(){
		if(frameRangeBar != null && bitmapInfos != null){
			frameRangeBar.setMinValue(1F).setMaxValue(bitmapInfos.size()).setMinStartValue(1F).setMaxStartValue(bitmapInfos.size()).apply();
		}
	}

	/**
	 * Finds a frame by its file handler, the value addItems sets as batch start time plus index.
	 * Returns null when no frame matches. applyHistory uses it to reuse loaded frames.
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
		if (rangeSeekBarView != null && bitmapInfos != null) {
			// The timeline uses 1000 per frame step: 10 frames give 9000.
			int duration = (bitmapInfos.size() - 1) * 1000;
			rangeSeekBarView.initDuration((long) duration, (long) contentWidth);
			rangeSeekBarView.setThumbValue(0, 0.0F);
			// The right thumb goes to the last frame, which indexToPosition maps to contentWidth.
			rangeSeekBarView.setThumbValue(1, (float) indexToPosition(bitmapInfos.size() - 1));
			rangeSeekBarView.refreshRange();
			rangeSeekBarView.setStartEndTime(
					0L,
					(bitmapInfos.size() - 1) * 1000);
			loadThumbnailStrip();
			// The widget plays the whole list again, with labels showing 1 and the count.
			animateWidget.setIndexRange(0, bitmapInfos.size() - 1);
			totalCountText.setText(String.valueOf(bitmapInfos.size()));
			currentIndexText.setText(String.valueOf(1));
		}
	}

	/**
	 * Fills the timeline strip with 10 thumbnails, or 15 when the smallest width is 599dp or more,
	 * each an equal share of contentWidth. Frame i is chosen as size / count × i, truncated.
	 * Example: 7 frames and 10 thumbnails pick 0, 0, 1, 2, 2, 3, 4, 4, 5, 6. The index stays below
	 * size because i is below the count.
	 */
	private void loadThumbnailStrip() {
		if (layoutBottom == null) {
			return;
		}
		layoutBottom.removeAllViews();
		boolean isLargeTablet = getResources().getConfiguration().smallestScreenWidthDp >= 599;
		int thumbCount = isLargeTablet ? 15 : 10;
		int itemWidth = (contentWidth) / thumbCount;
		for (int i = 0; i < thumbCount; i++) {
			int index = (int)((float) bitmapInfos.size() / thumbCount * i);
			BitmapInfo info = bitmapInfos.get(index);
			String path = info != null ? info.getThumbnailPath() : null;
			ImageView item = new NonCrashImageView(getActivity());
			item.setScaleType(ImageView.ScaleType.CENTER_CROP);
			BitmapRequestBuilder<String, Bitmap> builder = Glide.with(getActivity()).load(path).asBitmap();
			builder.placeholder(R.drawable.empty_item_bg);
			builder.error(R.drawable.ic_error_outline_white);
			builder.diskCacheStrategy(DiskCacheStrategy.RESULT);
			builder.fallback(75);
			builder.dontAnimate();
			builder.centerCrop();
			builder.priority(Priority.NORMAL);
			int size = StudioUtils.gridItemSize;
			builder.override(size,size);
			builder.into(item);
			layoutBottom.addView(item, new LinearLayout.LayoutParams(itemWidth, LinearLayout.LayoutParams.MATCH_PARENT));
		}
	}

	// Checks that the work directory has room for the decoded frames
	private boolean hasEnoughStorage() {
		// Example: 100 frames with a maxPixelArea of 1,000,000 gives an estimate of 225,000,000.
		// The loader total must be set by startLoading before this runs.
		long size = (long)(bitmapLoader.getTotal() * StudioUtils.maxPixelArea * 2.25f);
		if (!StudioUtils.hasEnoughSpace(WorkDirManager.workDir,size)){
            Toast.makeText(getActivity(), R.string.Not_enough_space_in_device_storage_delete_some_files_and_try_again,
                    Toast.LENGTH_LONG).show();
			// With no frames loaded there is nothing to edit, so the screen is left; otherwise the
			// existing frames stay.
			if(bitmapInfos == null || bitmapInfos.size() <=0){
				returnToStudio(false);
			}
			return false;
		}
		return true;
	}

	/**
	 * Closes every sub-panel: buttons are deselected, ads are shown if allowed, the main buttons
	 * are shown, each panel is set to GONE, and subMenuShown is cleared.
	 */
	private void hideAllPanels() {
		if (mainButtons != null) {
			for (int i = 0; i < mainButtons.getChildCount(); i++) {
				View child = mainButtons.getChildAt(i);
				if (child != null) {
					child.setSelected(false);
				}
			}
		}
		((StudioActivity) getActivity()).setAdsVisible(StudioUtils.adsAllowed);
		if (mainButtons != null) {
			mainButtons.setVisibility(View.VISIBLE);
		}
		if (directionMenu != null) {
			directionMenu.setVisibility(View.GONE);
		}
		if (effectPanel != null) {
			effectPanel.setVisibility(View.GONE);
		}
		if (decoMenu != null) {
			decoMenu.setVisibility(View.GONE);
		}
		if (drawingContainer != null) {
			drawingContainer.setVisibility(View.GONE);
		}
		if (managePanel != null) {
			managePanel.setVisibility(View.GONE);
		}
		if (speedContainer != null) {
			speedContainer.setVisibility(View.GONE);
		}
		if (trimPanel != null) {
			trimPanel.setVisibility(View.GONE);
		}
		if (framePanel != null) {
			framePanel.setVisibility(View.GONE);
		}
		if (adjustMenu != null) {
			adjustMenu.setVisibility(View.GONE);
		}
		if (colorMenu != null) {
			colorMenu.setVisibility(View.GONE);
		}
		if (eraserPanel != null) {
			eraserPanel.setVisibility(View.GONE);
		}
		subMenuShown = false;
	}

	/**
	 * Opens the save dialog with everything the export needs. Playback stops first, and nothing
	 * happens while a panel animation holds isInteractionLocked. Open sticker or text panels are
	 * closed. The save path must have room for maxOutputSize × 100 / 300, at least 100; a
	 * maxOutputSize of 3000 asks for 1000. Direction is passed as 1 forward, −1 backward and 0 for
	 * any other. Overlays are decoded and the six real colour values are gathered.
	 */
	private void saveGif() {
		pausePlayback();
		if (!isInteractionLocked && animateWidget != null && dialogHelper != null) {
			if (emojiPanelShown) {
				hideEmojiPanel();
			} else if (addTextShown) {
				hideAddTextPanel();
			}
			long requiredSpace = Math.max((long) (StudioUtils.maxOutputSize * 100L / 300.0F), 100L);
			if (!StudioUtils.hasEnoughSpace(StudioUtils.savePath, requiredSpace)) {
				Toast.makeText(getActivity(),
						R.string.Not_enough_space_in_device_storage_delete_some_files_and_try_again,
						Toast.LENGTH_LONG).show();
				return;
			}
			setSaveMenuEnabled(false);
			int[] outputSize = StudioUtils.computeOutputSize(bitmapInfos, animateWidget.getSurfaceWidth(),
					animateWidget.getSurfaceHeight(), true);
			int direction = animateWidget.getDirection() == GLAnimateWidget.Direction.INCREASE ? 1
					: animateWidget.getDirection() == GLAnimateWidget.Direction.DECREASE ? -1 : 0;
			Bitmap drawingBitmap = StudioUtils.decodeBitmap(animateWidget.getDrawingBitmapInfo());
			Bitmap removeBgBitmap = StudioUtils.decodeBitmap(animateWidget.getRemoveBgBitmapInfo());
			if (stickerView != null) {
				// The sticker selection is cleared so the export does not include selection
				// decorations.
				stickerView.clearSelection();
			}
			float[] adjustments = new float[6];
			adjustments[0] = animateWidget.getBrightnessRealValue();
			adjustments[1] = animateWidget.getContrastRealValue();
			adjustments[2] = animateWidget.getExposureRealValue();
			adjustments[3] = animateWidget.getHueRealValue();
			adjustments[4] = animateWidget.getSaturationRealValue();
			adjustments[5] = animateWidget.getWhiteBalanceRealValue();
			dialogHelper.showSaveDialog(getActivity(), (dialog, which) -> setSaveMenuEnabled(true), bitmapInfos,
					animateWidget.getStartIdx(), animateWidget.getEndIdx(), null, animateWidget.getFrameBitmap(),
					drawingBitmap, removeBgBitmap, getFrameRange(), getEffectRange(), getDrawingRange(),
					getRemoveBgRange(), bitmapInfos, outputSize, controlsWheel.getCurrentProgress(), direction,
					adjustments, false);
		}
	}

	/**
	 * Selects forward or backward to match the direction. Loop is selected for any other value,
	 * including null.
	 */
	public void updateDirectionIcons(GLAnimateWidget.Direction direction) {
		if (direction == GLAnimateWidget.Direction.INCREASE) {
			forwardButton.setSelected(true);
			backwardButton.setSelected(false);
		} else if (direction == GLAnimateWidget.Direction.DECREASE) {
			forwardButton.setSelected(false);
			backwardButton.setSelected(true);
		} else {
			forwardButton.setSelected(false);
			backwardButton.setSelected(false);
		}
		loopButton.setSelected(direction != GLAnimateWidget.Direction.INCREASE
				&& direction != GLAnimateWidget.Direction.DECREASE);
	}

	/**
	 * Writes the progress, truncated, into the dialog: 42.7 reads as 42% followed by the
	 * processing text.
	 */
	@Override
	public void onValueChanged(float progress) {
		LoadingDialog dialog = this.loadingDialog;
		if (dialog != null && dialog.isShowing()) {
			String message = (int) progress + "% "
					+ getResources().getString(R.string.processing_msg);
			this.loadingDialog.setMessage(message);
		}
	}

	/**
	 * Called when decoding ends, with indices to remove. They are sorted and removed from the
	 * highest down, so earlier removals do not shift the rest: [1, 4] removes 4 and then 1. If
	 * nothing remains, the screen is left. Otherwise the editor refreshes and the MANAGE pair is
	 * written.
	 */
	@Override
	public void onFinished(ArrayList<Integer> recall) {
		StudioUtils.logMessage("TAG", "onDecodeCompleted");
		selectedIndices = recall;
		if (!selectedIndices.isEmpty()) {
			Collections.sort(selectedIndices);
			for (int i = selectedIndices.size() - 1; i >= 0; i--) {
				bitmapInfos.remove(selectedIndices.get(i).intValue());
			}
			if(bitmapInfos.size() <= 0){
				returnToStudio(false);
			}
			Toast.makeText(getActivity(), R.string.unsupported_files, Toast.LENGTH_LONG).show();
		}
		if(bitmapInfos.size() > 0) {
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

		// The dialog is dismissed here only after the first frame has drawn; until then it stays
		// up.
		if(animateWidgetListener == null && loadingDialog != null) {
			loadingDialog.dismiss();
		}
	}

	/**
	 * Hides ads and goes back to the previous screen.
	 */
	@Override
	public void releaseResources() {
		((StudioActivity)getActivity()).setAdsVisible(false);
		returnToStudio(true);
	}

	/**
	 * Asks the sticker view to render its stickers; null once the view is gone.
	 */
	public Bitmap getStickerBitmap(int sourceX, int sourceY, int width) {
		return (stickerView == null) ? null : stickerView.createBitmap(sourceX, sourceY, width);
	}

    /**
     * Appends frames for one input. The current list is saved as JSON first when history is
     * active. Each new frame gets the file handler batch time plus index. The count is capped so
     * the list never exceeds frameSize. startLoading is called before hasEnoughStorage because the
     * storage estimate reads the loader total. Every path that does not return early ends with
     * bitmapLoader.stop().
     */
    private void addItems(int option, long startTimeVideo, long endTimeVideo) {

        if (bitmapInfos == null) {
            return;
        }
        if (historyManager != null && gson != null && bitmapInfos.size() > 0) {
            currentPath = gson.toJson(bitmapInfos);
        }

        int oldIndex = bitmapInfos.size();
        long id = System.currentTimeMillis();
        if (option == 4361) {
            try {
                GifDrawable gifDrawable = new GifDrawable(StudioUtils.getPathFromUri(getActivity(), selectedUris.get(0)));
                if (gifDrawable.getNumberOfFrames() > 0) {
                    int nextItems;
                    // The speed wheel is set only when the list was empty. It uses the
                    // duration per frame divided by 10, so 2000 / 20 gives 100, and 100 becomes
                    // 10.0f. A failure here is only logged and the insert goes on.
                    if (oldIndex == 0) {
                        try {
                            int fps = gifDrawable.getDuration() / gifDrawable.getNumberOfFrames();
                            float ms10 = fps / 10.0f;
                            int nearestZoomIndex = StudioUtils.findSpeedIndex(ms10);
                            controlsWheel.setSelectedItem(nearestZoomIndex);
                        } catch (Exception ex) {
                            StudioUtils.logError(ex);
                        }
                    }

                    // Example: with frameSize 100 and 90 frames loaded, a 30-frame GIF adds only
                    // 10 and shows the limit warning.
                    if ((gifDrawable.getNumberOfFrames() + oldIndex) > StudioUtils.frameSize) {
                        nextItems = StudioUtils.frameSize - oldIndex;

                    } else {
                        nextItems = gifDrawable.getNumberOfFrames();
                    }

                    if ((gifDrawable.getNumberOfFrames() + oldIndex) > StudioUtils.frameSize) {
                        String warning = getResources().getString(R.string.unable_to_add_maximum_number_of_items_n_reached, StudioUtils.frameSize);
                        Toast.makeText(getActivity(), warning, Toast.LENGTH_LONG).show();
                    }

                    bitmapLoader.startLoading(nextItems);
                    gifDrawable.recycle();

                    if (!hasEnoughStorage()) {
                        return;
                    }

                    for (int i = 0; i < nextItems; i++) {
                        BitmapInfo item = new BitmapInfo(selectedUris.get(0));
                        item.setFileHandler(i + id);
                        bitmapInfos.add(item);
                    }
                    // One call loads all GIF frames starting at oldIndex; the entries created
                    // above are placeholders for them.
                    bitmapLoader.loadVideoFrameAt(selectedUris.get(0), oldIndex, oldIndex, 4361);
                } else {
                    // A GIF without frames is refused as unsupported, as an unreadable one is.
                    throw new IOException("no frames");
                }

            } catch (IOException exception) {
                StudioUtils.logError(exception);
                Toast.makeText(getActivity(), R.string.unsupported_files, Toast.LENGTH_LONG).show();
                // When the list is empty the screen is left; otherwise only the dialog closes and
                // existing frames stay.
                if (bitmapInfos.size() <= 0) {
                    returnToStudio(false);
                } else if (loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
                return;
            }


        } else if (option == 4359) {
            int nextItems;
            // Each URI is one frame, capped to the free slots.
            if ((selectedUris.size() + oldIndex) > StudioUtils.frameSize) {
                nextItems = StudioUtils.frameSize - oldIndex;
            } else {
                nextItems = selectedUris.size();
            }

            bitmapLoader.startLoading(nextItems);
            if (!hasEnoughStorage()) {
                return;
            }
            for (int i = 0; i < nextItems; i++) {
                BitmapInfo item = new BitmapInfo(selectedUris.get(i));
                item.setFileHandler(i + id);
                bitmapInfos.add(item);
                // The second argument is the frame's final position, so results land in the right
                // slots.
                bitmapLoader.loadImage(item.getUri(), oldIndex + i, 4359);
            }
        } else if (option == 4360) {
            int nextItems;
            if ((selectedUris.size() + oldIndex) > StudioUtils.frameSize) {
                nextItems = StudioUtils.frameSize - oldIndex;
            } else {
                nextItems = selectedUris.size();
            }

            bitmapLoader.startLoading(nextItems);
            if (!hasEnoughStorage()) {
                return;
            }
            for (int i = 0; i < nextItems; i++) {
                BitmapInfo item = new BitmapInfo(selectedUris.get(i));
                item.setFileHandler(i + id);
                bitmapInfos.add(item);
                bitmapLoader.loadImage(item.getUri(), oldIndex + i, 4360);
            }
        } else if (option == 4372) {
            int items = StudioUtils.frameSize;
            long durationMs = (endTimeVideo - startTimeVideo);
            // Frames must be at least 15 ms apart. Example: 1000 ms with frameSize 100 gives 10
            // ms, so the count drops to 1000 / 15 = 66.
            int eachMs = (int) ((float) durationMs / items);
            if (eachMs < 15) {
                items = (int) (durationMs / 15);
            }

            bitmapLoader.startLoading(items);
            for (int i = 0; i < items; i++) {
                BitmapInfo item = new BitmapInfo(selectedUris.get(0));
                item.setFileHandler(i + id);
                bitmapInfos.add(item);
            }
            bitmapLoader.loadVideoFrame(selectedUris.get(0), oldIndex, 4372, startTimeVideo, endTimeVideo);
        }

        bitmapLoader.stop();
    }

    /**
     * Replays one history record. Nothing happens when the record is null, no frames exist or the
     * widget is gone; playback stops first. Fields equal to Integer.MIN_VALUE or Float.MIN_VALUE
     * count as unset and fall back to defaults or the widget's current values. After the switch a
     * label is shown, prefixed with undo or redo, except for the undo-all and redo-all records.
     */
    private void applyHistory(HistoryInfo historyInfo, boolean isRedo) {
        try {
            if (historyInfo == null || bitmapInfos == null || bitmapInfos.size() <= 0 || animateWidget == null) {
                return;
            }
            pausePlayback();
            String addition = null;
            switch (historyInfo.type) {
                case 0:
                    addition = getString(R.string.undoall);
                    resetEditor();

                    break;
                case 1:
                    // The record holds the whole list as JSON. Entries whose file handler matches
                    // a loaded frame are replaced by that frame, so decoded data is reused, and
                    // the parsed copy is released.
                    String infoStr = historyInfo.manageStr;
                    if (!TextUtils.isEmpty(infoStr)) {
                        BitmapInfo[] infos = gson.fromJson(infoStr, BitmapInfo[].class);
                        if (infos.length > 0) {
                            addition = getString(R.string.manage);
                            // Drawing is held while the list is swapped, and released after the
                            // refresh.
                            animateWidget.setForcePause(true);

                            for (int i = 0; i < infos.length; i++) {
                                BitmapInfo info = infos[i];
                                BitmapInfo realInfo = findBitmapInfoById(info.getFileHandler());
                                if (realInfo != null) {
                                    info.release();
                                    infos[i] = realInfo;
                                }
                            }

                            bitmapInfos.clear();

                            bitmapInfos.addAll(Arrays.asList(infos));
                            animateWidget.restartSequence();
                            // The refresh runs 150 ms later on the main thread; the finally block
                            // releases the pause and returns to frame 0 even when the refresh
                            // throws.
                            new Handler(Looper.getMainLooper()).postDelayed(() -> {

                                try {
                                    refreshEditor(true);
                                } catch (Exception e) {
                                    StudioUtils.logError(e);

                                } finally {
                                    if (animateWidget != null && controlSeekbar != null) {

                                        animateWidget.setForcePause(false);
                                        animateWidget.setCurrentIndex(0);
                                        controlSeekbar.setProgress(0);
                                        pausePlayback();
                                    }
                                }
                            }, 150);
                        }

                    }


                    break;
                case 2:
                    addition = getString(R.string.adjustment);
                    // Unset flips count as false and unset crop edges as the full image (0 to 1),
                    // so a partial record still gives a full transform.
                    boolean isFlipV = historyInfo.isFlipV != Integer.MIN_VALUE ? (historyInfo.isFlipV == 1 ? true : false) : false;
                    boolean isFlipH = historyInfo.isFlipH != Integer.MIN_VALUE && (historyInfo.isFlipH == 1) ? true : false;

                    float cropLeft = Float.compare(historyInfo.cropLeft, Float.MIN_VALUE) != 0 ? (historyInfo.cropLeft) : 0;
                    float cropTop = Float.compare(historyInfo.cropTop, Float.MIN_VALUE) != 0 ? (historyInfo.cropTop) : 0;

                    float cropRight = Float.compare(historyInfo.cropRight, Float.MIN_VALUE) != 0 ? (historyInfo.cropRight) : 1;
                    float cropBottom = Float.compare(historyInfo.cropBottom, Float.MIN_VALUE) != 0 ? (historyInfo.cropBottom) : 1;

                    float degree = Float.compare(historyInfo.degree, Float.MIN_VALUE) != 0 ? (historyInfo.degree) : 0;

                    applyBitmapTransform(degree, cropLeft, cropTop, cropRight, cropBottom, isFlipH, isFlipV);

                    break;
                case 3:
                    addition = getString(R.string.color);
                    int brightness;
                    if (historyInfo.brightness != Integer.MIN_VALUE) {
                        brightness = historyInfo.brightness;
                    } else {
                        brightness = animateWidget.getBrightnessValue();
                    }

                    int contrast;
                    if (historyInfo.contrast != Integer.MIN_VALUE) {
                        contrast = historyInfo.contrast;
                    } else {
                        contrast = animateWidget.getContrastValue();
                    }

                    int exposure;
                    if (historyInfo.exposure != Integer.MIN_VALUE) {
                        exposure = historyInfo.exposure;
                    } else {
                        exposure = animateWidget.getExposureValue();
                    }

                    int hue;
                    if (historyInfo.hue != Integer.MIN_VALUE) {
                        hue = historyInfo.hue;
                    } else {
                        hue = animateWidget.getHueValue();
                    }

                    int saturation;
                    if (historyInfo.saturation != Integer.MIN_VALUE) {
                        saturation = historyInfo.saturation;
                    } else {
                        saturation = animateWidget.getSaturationValue();
                    }

                    int whiteBalance;
                    if (historyInfo.whiteBalance != Integer.MIN_VALUE) {
                        whiteBalance = historyInfo.whiteBalance;
                    } else {
                        whiteBalance = animateWidget.getWhiteBalanceValue();
                    }

                    animateWidget.setColorValue(brightness, contrast, exposure, hue, saturation, whiteBalance);
                    // The visible seekbar shows the restored value of the active mode. setProgress
                    // does not count as a user change, so it does not apply the value again.
                    switch (activeAdjustment) {
                        case 8193:
                            adjustSeekBar.setProgress(brightness);
                            break;
                        case 8194:
                            adjustSeekBar.setProgress(contrast);
                            break;
                        case 8195:
                            adjustSeekBar.setProgress(exposure);
                            break;
                        case 8196:
                            adjustSeekBar.setProgress(hue);
                            break;
                        case 8197:
                            adjustSeekBar.setProgress(saturation);
                            break;
                        case 8198:
                            adjustSeekBar.setProgress(whiteBalance);
                            break;
                    }
                    break;
                case 6:

                    int direction = historyInfo.direction;
                    if (direction != Integer.MIN_VALUE) {
                        addition = getString(R.string.bottom_direction);
                        GLAnimateWidget.Direction mode;
                        // 1 is backward and 2 is loop; 0 and any other value play forward.
                        switch (direction) {
                            case 1:
                                mode = GLAnimateWidget.Direction.DECREASE;
                                break;
                            case 2:
                                mode = GLAnimateWidget.Direction.LOOP;
                                break;
                            case 0:
                            default:
                                mode = GLAnimateWidget.Direction.INCREASE;
                                break;
                        }
                        animateWidget.setDirection(mode);
                        updateDirectionIcons(mode);
                    }
                    break;
                case 4:
                case 5:
                    String stickerStr = historyInfo.stickerStr;
                    if (!TextUtils.isEmpty(stickerStr)) {
                        addition = getString(R.string.decoration);

                        // NULL records the empty state: all stickers are removed and the method
                        // returns before the label is shown.
                        if ("NULL".equals(stickerStr)) {
                            if (stickerView != null) {
                                stickerView.removeAllStickers();
                                stickerView.setDrawRect(animateWidget.getDrawRect());
                            }
                            refreshFrames();
                            return;
                        }

                        final StickerInfo[] stickers = gson.fromJson(stickerStr, StickerInfo[].class);

                        // The sticker view restores what it can and returns the entries that still
                        // need a bitmap.
                        ArrayList<StickerInfo> ad = stickerView.restoreStickers(stickers);


                       if(!ad.isEmpty()) {
                           for (StickerInfo item : ad) {
                               if (TextUtils.isEmpty(item.textInfoStr)) {
                                   // Plain stickers are reloaded through ImageLoadTask with their
                                   // saved handler and with history off.
                                   new ImageLoadTask(item.path, item.handler, false).execute();
                                   continue;
                               }


                               // Text stickers are decoded on a new thread, given their saved
                               // TextInfo and added on the UI thread at their saved scale. A
                               // record whose text does not parse is skipped.
                               new Thread(() -> {
                                   Bitmap sticker = BitmapFactory.decodeFile(item.path);
                                   if (sticker != null && !sticker.isRecycled()) {
                                       final StickerItem bitmapSticker = new BitmapSticker(sticker,
                                           item.path, 0, bitmapInfos.size() - 1);
                                       bitmapSticker.handler = item.handler;

                                       final TextInfo textInfo = gson.fromJson(item.textInfoStr, TextInfo.class);
                                       if (textInfo == null) {
                                           return;
                                       }
                                       bitmapSticker.setTextInfo(textInfo);


                                       getActivity().runOnUiThread(() -> {
                                           try {
                                               stickerView.setSurfaceSize(animateWidget.getSurfaceWidth(),
                                                   animateWidget.getSurfaceHeight());
                                               stickerView.addSticker(bitmapSticker, bitmapSticker.getTextInfo().originalScale, true);
                                               refreshFrames();
                                           } catch (Exception e) {
                                               StudioUtils.logError(e);
                                           }
                                       });
                                   }
                               }).start();
                           }
                       }
                    }

                    break;

                case 12:
                    final int start = historyInfo.trimStart;
                    final int end = historyInfo.trimEnd;
                    if (start != Integer.MIN_VALUE && end != Integer.MIN_VALUE) {
                        addition = getString(R.string.trim_action);
                        // The stored indices are 0-based; the labels and seekbar show them plus
                        // one, and the trim thumbs are placed with indexToPosition.
                        animateWidget.setIndexRange(start, end);
                        animateWidget.restartSequence();
                        updateLayoutSize(start + 1, end + 1);
                        controlSeekbar.setMin(start + 1);
                        controlSeekbar.setMax(end + 1);

                        rangeSeekBarView.setThumbValue(0, indexToPosition(start));
                        rangeSeekBarView.setThumbValue(1, indexToPosition(end));
                        currentIndexText.setText(String.valueOf(start + 1));
                        totalCountText.setText(String.valueOf(end + 1));
                    }
                    break;
                case 11:
                    int speed = historyInfo.speed;
                    if (speed != Integer.MIN_VALUE) {
                        addition = getString(R.string.speed);
                        // The wheel holds duration / 10, so a stored 100 selects the speed nearest
                        // 10.0.
                        float v = speed / 10f;
                        int nearestZoomIndex = StudioUtils.findSpeedIndex(v);
                        controlsWheel.setSelectedItem(nearestZoomIndex);
                    }
                    break;
                case 7:
                    int dsStart = historyInfo.drawingStart;
                    int dsEnd = historyInfo.drawingEnd;
                    if (dsStart != Integer.MIN_VALUE && dsEnd != Integer.MIN_VALUE) {
                        addition = getString(R.string.drawing);
                        // The range bar is set to the stored range in 1-based form, and the bitmap
                        // is then restored or cleared.
                        drawingRangeBar.setMinValue(1f).setMaxValue(bitmapInfos.size()).setMinStartValue(dsStart + 1).setMaxStartValue(dsEnd + 1).apply();

                    }
                    final String drawStr = historyInfo.drawingStr;
                    if (!TextUtils.isEmpty(drawStr)) {
                        if (addition == null) {
                            addition = getString(R.string.drawing);
                        }
                        // NULL means the record had no drawing, so the overlay is removed.
                        if ("NULL".equals(drawStr)) {
                            animateWidget.setDrawingBitmap(null);
                        } else {
                            final BitmapInfo drawBp = gson.fromJson(drawStr, BitmapInfo.class);
                            animateWidget.setDrawingBitmap(drawBp);
                        }
                    }
                    break;
                case 9:
                    int esStart = historyInfo.eraserStart;
                    int esEnd = historyInfo.eraserEnd;
                    if (esStart != Integer.MIN_VALUE && esEnd != Integer.MIN_VALUE) {
                        addition = getString(R.string.draw_eraser);
                        eraserRangeSeekbar.setMinValue(1f).setMaxValue(bitmapInfos.size()).setMinStartValue(esStart + 1).setMaxStartValue(esEnd + 1).apply();
                    }
                    final String bgStr = historyInfo.eraserStr;

                    if (!TextUtils.isEmpty(bgStr)) {
                        if (addition == null) {
                            addition = getString(R.string.draw_eraser);
                        }
                        // NULL means the record had no background-removal overlay, so it is
                        // removed.
                        if ("NULL".equals(bgStr)) {
                            animateWidget.setRemoveBgBitmap(null);
                        } else {
                            final BitmapInfo bgBp = gson.fromJson(bgStr, BitmapInfo.class);
                            animateWidget.setRemoveBgBitmap(bgBp);
                        }
                    }

                    break;
                case 8:
                    addition = getString(R.string.effect);
                    // Unset values fall back to the first filter and the full range 0 to size − 1.
                    int filterType = historyInfo.effectId != Integer.MIN_VALUE ? historyInfo.effectId : 0;
                    int filterStart = historyInfo.effectStart != Integer.MIN_VALUE ? historyInfo.effectStart : 0;
                    int filterEnd = historyInfo.effectEnd != Integer.MIN_VALUE ? historyInfo.effectEnd : bitmapInfos.size() - 1;
                    for (int i = 0; i < effectItems.size(); i++) {
                        effectItems.get(i).setChecked(i == filterType);
                    }
                    effectAdapter.notifyDataSetChanged();
                    final OptionItem item2 = effectItems.get(filterType);
                    animateWidget.setFilter(item2.getType());
                    effectList.scrollToPosition(filterType);
                    effectRangeBar.setMinValue(1f).setMaxValue(bitmapInfos.size()).setMinStartValue(filterStart + 1).setMaxStartValue(filterEnd + 1).apply();
                    break;
                case 10:
                    addition = getString(R.string.frame);
                    int frameType = historyInfo.frameId != Integer.MIN_VALUE ? historyInfo.frameId : 0;
                    int frameStart = historyInfo.frameStart != Integer.MIN_VALUE ? historyInfo.frameStart : 0;
                    // Unset values fall back to entry 0, which clears the overlay, and the full
                    // range.
                    int frameEnd = historyInfo.frameEnd != Integer.MIN_VALUE ? historyInfo.frameEnd : bitmapInfos.size() - 1;

                    for (int i = 0; i < decoModels.size(); i++) {
                        decoModels.get(i).setEnabled(i == frameType);
                    }
                    frameController.notifyDataSetChanged();
                    if (frameType != 0) {
                        new FrameBitmapLoader(decoModels.get(frameType).getPosition()).execute();
                    } else {
                        animateWidget.setFrameBitmap(null);
                    }
                    frameList.scrollToPosition(frameType);
                    frameRangeBar.setMinValue(1f).setMaxValue(bitmapInfos.size()).setMinStartValue(frameStart + 1).setMaxStartValue(frameEnd + 1).apply();

                    break;

                case 14:
                    addition = getString(R.string.redoall);
                    break;
                default:
                    break;
            }

            if (!TextUtils.isEmpty(addition)) {
                if (historyInfo.type == 0 || historyInfo.type == 14) {
                    showFadingMessage(addition);
                } else {
                    showFadingMessage(getString(isRedo ? R.string.redo : R.string.undo) + " | " + addition);
                }
            }
        } catch (Exception e) {
            Toast.makeText(getActivity(), R.string.error_pay, Toast.LENGTH_LONG).show();
            StudioUtils.logError(e);
        }


    }

    /**
     * Handles Back and always consumes it. It does nothing during a panel animation or a zoom.
     * Otherwise it closes, in order, the emoji panel, the add-text panel or the manage menu. In
     * the manage menu, a zoomed frame is zoomed back out first. With none of those open it asks
     * whether to save before leaving.
     */
    @Override
    public boolean canHandleBack() {
        if (isInteractionLocked || isBlocked) return true;

        if (emojiPanelShown) {
            hideEmojiPanel();
        } else if (addTextShown) {
            hideAddTextPanel();
        } else if (editMenu != null && editMenu.getVisibility() == View.VISIBLE) {
            if (pendingAction != null) {
                // Posted rather than run, so the zoom-out starts after the current event finishes.
                new Handler(Looper.getMainLooper()).post(pendingAction);
            } else {
                TipDialogs.dismiss(getActivity());
                Animation down = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_down);
                down.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        if (getActivity() != null)
                            ((StudioActivity) getActivity()).setAdsVisible(StudioUtils.adsAllowed);
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        if (editMenu != null) editMenu.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                editMenu.findViewById(R.id.container).startAnimation(down);
            }
        } else {
            // 1. 재생 중지
            pausePlayback();

            // 2. 버튼 동작(람다식) 생성
            DialogInterface.OnClickListener positiveAction = (d, w) -> saveGif();

            DialogInterface.OnClickListener negativeAction = (d, w) -> {
                if (getActivity() != null) releaseResources();
            };

            // 3. 다이얼로그 생성
            String msg = getResources().getString(R.string.save_before_exit);
            // Saving starts from the confirm button; the other button leaves without saving.
            AlertDialog dialog = dialogHelper.createConfirmDialog(msg, positiveAction, negativeAction).create();

            // 4. 스타일 적용
            StudioUtils.styleDialog(getActivity(), dialog);
        }
        return true;
    }


    /**
     * Filter now in use, or NO_EFFECT when the widget is gone.
     */
    public FilterHelper.FilterType getEffectType() {
        if (animateWidget == null) return FilterHelper.FilterType.NO_EFFECT;
        return animateWidget.getEffectFilterType();
    }


    /**
     * Handles the action bar and the manage-menu controls. Undo and redo share the 500 ms guard
     * with the options menu. The remove-item button sets destroyed before running the zoom-out.
     */
    @Override
    public void onActionBarClick(View v) {
        int id = v.getId();

        if (id == R.id.edit_cancel) {
            StudioUtils.hideKeyboard(getActivity());
            canHandleBack();
        } else if (id == R.id.toolbar_cancel) {
            releaseResources();
        } else if (id == R.id.toolbar_apply) {
            saveGif();
        } else if (id == R.id.sub_redo) {
            if (historyManager != null) {
                if (System.currentTimeMillis() - lastActionTime >= 500) {
                    lastActionTime = System.currentTimeMillis();
                    applyHistory(historyManager.getRedoInfo(), true);
                }
            }
        } else if (id == R.id.sub_undo) {
            if (historyManager != null) {
                if (System.currentTimeMillis() - lastActionTime >= 500) {
                    lastActionTime = System.currentTimeMillis();
                    applyHistory(historyManager.getUndoInfo(), false);
                }
            }
        } else if (id == R.id.sub_edit_remove_item) {
            if (pendingAction != null) {
                destroyed = true;
                pendingAction.run();
            }
        }
    }

    /**
     * Handles results from the pickers, camera, crop and drawing screens; only RESULT_OK is
     * processed, apart from a cancelled crop. The camera result comes before the null-intent
     * check, because on API 21 and above it uses cameraImagePath and no intent data. Errors show a
     * generic toast.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        if (resultCode == Activity.RESULT_OK) {
            try {
                if (requestCode == REQUEST_CAMERA_CAPTURE) {
                    if (Build.VERSION.SDK_INT >= 21) {
                        if (cameraImagePath != null) {
                            StudioUtils.scanMediaFile(getActivity(), cameraImagePath);
                            new ImageLoadTask(cameraImagePath, -1, true).execute();
                        }
                        cameraImagePath = null;
                    } else {
                        // Below API 21 the captured image's location comes from the intent data.
                        Uri uri = intent.getData();
                        if (uri != null) {
                            new ImageLoadTask(ImageUtils.getPathFromUri(getActivity().getContentResolver(), uri), -1, true).execute();
                        }
                    }
                    return;
                }
                if (intent == null) return;
                if (requestCode == REQUEST_CODE_SELECT_PICTURE) {
                    if (loadingDialog != null && !loadingDialog.isShowing()) {
                        loadingDialog.show(false);
                    }
                    Bundle fileInfo = intent.getExtras();
                    if (fileInfo != null) {
                        selectedUris = fileInfo.getParcelableArrayList("selected_list");
                        int resultType = fileInfo.getInt("input_type", 0);
                        // Type 4358 goes through VideoExtractTask first; the frames it returns
                        // then go to addItems.
                        if (resultType == 4358) {
                            if (loadingDialog != null && !loadingDialog.isShowing()) {
                                loadingDialog.show(false);
                            }
                            ((StudioActivity) getActivity()).setPreviewVisible(false);
                            new VideoExtractTask(getActivity(), bitmapInfos.size(), new VideoExtractTask.ProgressListener() {
                                @Override
                                public void onProgress(float progress) {
                                    onValueChanged(progress);
                                }
                                @Override
                                public void onResult(Bundle result) {
                                    if (result != null) {
                                        selectedUris = result.getParcelableArrayList("selected_list");
                                        int type = result.getInt("input_type", 4360);
                                        addItems(type, 0, 0);
                                    } else {
                                        Toast.makeText(getActivity(), R.string.unsupported_files, Toast.LENGTH_LONG).show();
                                        if (loadingDialog != null && loadingDialog.isShowing()) {
                                            loadingDialog.dismiss();
                                        }
                                    }
                                }
                            }).execute(selectedUris.get(0));
                        } else {
                            addItems(resultType, 0, 0);
                        }
                    }

                } else if (requestCode == REQUEST_SELECT_VIDEO) {
                    ((StudioActivity) getActivity()).setPreviewVisible(true);
                    Uri uri = intent.getData();
                    String path = StudioUtils.getPathFromUri(getActivity(), uri);
                    if (path != null) {
                        StudioUtils.openVideoTrimmer(getActivity(), this, path, false);
                        // The preview is hidden again 3500 ms after the trimmer opens.
                        new Handler().postDelayed(() -> {
                            try {
                                if (getActivity() != null)
                                    ((StudioActivity) getActivity()).setPreviewVisible(false);
                            } catch (Exception e) {
                                StudioUtils.logError(e);
                            }
                        }, 3500);
                    } else {
                        Toast.makeText(getActivity(), getResources().getString(R.string.error_pay), Toast.LENGTH_LONG).show();
                    }

                } else if (requestCode == REQUEST_PICK_VIDEO) {
                    if (loadingDialog != null && !loadingDialog.isShowing()) {
                        loadingDialog.show(false);
                    }
                    ((StudioActivity) getActivity()).setPreviewVisible(false);
                    Bundle fileInfo = intent.getExtras();
                    if (fileInfo != null) {
                        selectedUris = fileInfo.getParcelableArrayList("selected_list");

                        long start = fileInfo.getLong("video_start", 0);
                        long end = fileInfo.getLong("video_end", 0);
                        // The chosen range is extracted first; addItems gets the resulting list
                        // with its input type, 4360 if none.
                        new FrameExtractor(getActivity(), selectedUris.get(0), start, end, bitmapInfos.size(), new FrameExtractor.ExtractCallback() {
                            @Override
                            public void onStart() {
                            }

                            @Override
                            public void onProgress(float progress) {
                                onValueChanged(progress);
                            }

                            @Override
                            public void onFinished(Bundle result, int errorCode) {
                                if (result != null) {
                                    selectedUris = result.getParcelableArrayList("selected_list");
                                    int resultType = result.getInt("input_type", 4360);
                                    addItems(resultType, 0, 0);
                                } else {
                                    Toast.makeText(getActivity(),
                                            getResources().getString(R.string.unsupported_files), Toast.LENGTH_LONG).show();
                                    if (loadingDialog != null && loadingDialog.isShowing()) {
                                        loadingDialog.dismiss();
                                    }
                                }
                            }
                        }).startExtraction();
                    }
                } else if (requestCode == REQUEST_ADJUST) {
                    // The crop result holds four crop edges, left, top, right and bottom, in that
                    // order.
                    float[] values = intent.getFloatArrayExtra("image_rect");
                    float mL = values[0];
                    float mT = values[1];
                    float mR = values[2];
                    float mB = values[3];

                    boolean flipV = intent.getBooleanExtra("flip_v", false);
                    boolean flipH = intent.getBooleanExtra("flip_h", false);
                    float degree = intent.getFloatExtra("degree", 0);
                    if (historyManager != null) {
                        // historyRecord, saved when the crop screen opened, is the earlier state;
                        // it is written only when the latest record is not ADJUSTMENT.
                        if (historyRecord != null) {
                            if (historyManager.getCurrentType() != HistoryManager.HistoryType.ADJUSTMENT.getCode()) {
                                historyManager.insertAdjustment(
                                        historyRecord.flipH,
                                        historyRecord.flipV,
                                        historyRecord.degree,
                                        historyRecord.left, historyRecord.top, historyRecord.right, historyRecord.bottom);
                            }
                        }
                        historyManager.insertAdjustment(flipH ? 1 : 0, flipV ? 1 : 0, degree,
                                mL, mT, mR, mB);
                    }
                    historyRecord = null;

                    applyBitmapTransform(degree, mL, mT, mR, mB, flipH, flipV);
                } else if (requestCode == REQUEST_CODE_IMPORT) {
                    Bundle extras = intent.getExtras();
                    if (extras != null) {
                        selectedUris = extras.getParcelableArrayList("selected_list");
                        // Only the first returned URI is used, and it is added as a sticker.
                        new ImageLoadTask(ImageUtils.getPathFromUri(getActivity().getContentResolver(), selectedUris.get(0)), -1, true).execute();
                    }
                } else if (requestCode == REQUEST_EDIT_DRAWING) {
                    BitmapInfo bitmapInfo = null;
                    try {
                        bitmapInfo = StudioUtils.getFirstInfo();
                        if (historyManager != null && gson != null) {
                            String newJson = gson.toJson(bitmapInfo);
                            // NULL stands for no previous drawing, so undo can clear the overlay.
                            String currentJson = "NULL";

                            if (animateWidget.getDrawingBitmapInfo() != null) {
                                currentJson = gson.toJson(animateWidget.getDrawingBitmapInfo());
                            }

                            if (historyManager.getCurrentType() != HistoryManager.HistoryType.DRAWING.getCode()) {
                                historyManager.insertDrawing(animateWidget.getStartDrawingId(), animateWidget.getEndDrawingId(), currentJson);
                            }

                            historyManager.insertDrawing(animateWidget.getStartDrawingId(), animateWidget.getEndDrawingId(), newJson);
                        }
                        // The widget takes the new drawing even when no history is written,
                        // because historyManager or gson is null.
                        animateWidget.setDrawingBitmap(bitmapInfo);
                    } catch (Exception e) {
                        StudioUtils.logError(e);
                        Toast.makeText(getActivity(), getResources().getString(R.string.error_pay), Toast.LENGTH_LONG).show();
                    }
                } else if (requestCode == REQUEST_ERASER) {
                    BitmapInfo bitmapInfo;
                    try {
                        bitmapInfo = StudioUtils.getFirstInfo();
                        // NULL stands for no previous overlay, so undo can remove it.
                        String currentJson = "NULL";

                        if (historyManager != null && gson != null) {
                            String newJson = gson.toJson(bitmapInfo);
                            if (animateWidget.getRemoveBgBitmapInfo() != null) {
                                currentJson = gson.toJson(animateWidget.getRemoveBgBitmapInfo());
                            }
                            if (historyManager.getCurrentType() != HistoryManager.HistoryType.ERASER.getCode()) {
                                historyManager.insertEraser(animateWidget.getStartRemoveBgId(), animateWidget.getEndRemoveBgId(), currentJson);
                            }
                            historyManager.insertEraser(animateWidget.getStartRemoveBgId(), animateWidget.getEndRemoveBgId(), newJson);
                        }
                        animateWidget.setRemoveBgBitmap(bitmapInfo);
                    } catch (Exception e) {
                        StudioUtils.logError(e);
                        Toast.makeText(getActivity(), getResources().getString(R.string.error_pay), Toast.LENGTH_LONG).show();
                    }
                }
            } catch (Exception e) {
                StudioUtils.logError(e);
                Toast.makeText(getActivity(), getResources().getString(R.string.error_pay), Toast.LENGTH_LONG).show();
            }
        } else {
            try {
                // A cancelled crop leaves every frame as it was; the widget is paused and redrawn.
                if (requestCode == REQUEST_ADJUST) {
                    pausePlayback();
                    animateWidget.redraw();
                }
            } catch (Exception e) {
                StudioUtils.logError(e);
                Toast.makeText(getActivity(), getResources().getString(R.string.error_pay), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Handles the panel sub-buttons. The direction buttons write the DIRECTION pair and apply the
     * choice. The decoration buttons open pickers, the sticker panel, text entry or the camera,
     * with a limit of 64 stickers and 6 GIF stickers. The remaining buttons cover colour modes,
     * overlay editing and deletion, crop and the manage menu. The control-bar background is
     * restored after every click.
     */
    @Override
    public void onSubMenuOnClick(View view) {
        int largeBarHeight = getResources().getDimensionPixelSize(R.dimen.bottom_bar_height_main_edit);
        int smallBarHeight = getResources().getDimensionPixelSize(R.dimen.bottom_bar_height);
        int viewId = view.getId();
        if (viewId == R.id.direction_forward) {
            if (historyManager != null) {
                // The direction in use is written as the earlier state only when the latest record
                // is not DIRECTION.
                if (historyManager.getCurrentType() != HistoryManager.HistoryType.DIRECTION.getCode()) {
                    historyManager.insertDirection(animateWidget.getDirection().getValue());
                }
                historyManager.insertDirection(GLAnimateWidget.Direction.INCREASE.getValue());
            }
            updateDirectionIcons(GLAnimateWidget.Direction.INCREASE);
            animateWidget.setDirection(GLAnimateWidget.Direction.INCREASE);

        } else if (viewId == R.id.direction_backward) {
            if (historyManager != null) {
                if (historyManager.getCurrentType() != HistoryManager.HistoryType.DIRECTION.getCode()) {
                    historyManager.insertDirection(animateWidget.getDirection().getValue());
                }
                historyManager.insertDirection(GLAnimateWidget.Direction.DECREASE.getValue());
            }
            animateWidget.setDirection(GLAnimateWidget.Direction.DECREASE);
            updateDirectionIcons(GLAnimateWidget.Direction.DECREASE);

        } else if (viewId == R.id.direction_loop) {
            if (historyManager != null) {
                if (historyManager.getCurrentType() != HistoryManager.HistoryType.DIRECTION.getCode()) {
                    historyManager.insertDirection(animateWidget.getDirection().getValue());
                }
                historyManager.insertDirection(GLAnimateWidget.Direction.LOOP.getValue());
            }
            animateWidget.setDirection(GLAnimateWidget.Direction.LOOP);
            updateDirectionIcons(GLAnimateWidget.Direction.LOOP);

        } else {
           if (viewId == R.id.decoration_image) {
                pausePlayback();
               if (stickerView.getSize() < 64) {
                   // Request 4368 equals REQUEST_CODE_IMPORT, so the picked image comes back as a
                   // sticker.
                   StudioUtils.openSingleImagePicker(getActivity(), this, true, 0, 4368);
               } else {
                   Toast.makeText(getActivity(), getResources().getString(R.string.alert_dialog_maximum_number_of_sticker), Toast.LENGTH_LONG).show();
               }
            } else if (viewId == R.id.bottom_add_gif) {
                pausePlayback();
                if (stickerView.getNumberOfGIFSize() < 6) {
                    StudioUtils.openSingleImagePicker(getActivity(), this, true, 1, 4368);
                } else {
                    Toast.makeText(getActivity()
                            , getResources().getString(R.string.alert_dialog_maximum_number_of_sticker)
                            , Toast.LENGTH_LONG
                    ).show();
                }
            } else if (viewId == R.id.decoration_sticker) {
                pausePlayback();
               if (stickerView.getSize() < 64) {
                   showEmojiPanel();
               } else {
                   Toast.makeText(getActivity(), getString(R.string.alert_dialog_maximum_number_of_sticker), Toast.LENGTH_LONG).show();
               }
            } else if (viewId == R.id.decoration_text) {
                pausePlayback();
               // When stickers exist and the list is not marked shown, the bar shrinks and the
               // sticker list is built before the text panel opens.
               if (!stickerListShown && stickerView.getStickList().size() > 0) {
                   StudioUtils.animateHeight(mainBottomContainer, largeBarHeight, smallBarHeight);
                   setupStickerList();
               }
               if (stickerView.getSize() < 64) {
                   showAddTextPanel();
               } else {
                   Toast.makeText(getActivity(), getString(R.string.alert_dialog_maximum_number_of_sticker), Toast.LENGTH_LONG).show();
               }
            } else if (viewId == R.id.decoration_camera) {
                pausePlayback();
               if (!stickerListShown && stickerView.getStickList().size() > 0) {
                   StudioUtils.animateHeight(mainBottomContainer, largeBarHeight, smallBarHeight);
                   setupStickerList();
               }
               if (stickerView.getSize() < 64) {
                   cameraImagePath = StudioUtils.captureImageFromCamera(getActivity(), this);
               } else {
                   Toast.makeText(getActivity(), getString(R.string.alert_dialog_maximum_number_of_sticker), Toast.LENGTH_LONG).show();
               }
            } else if (viewId == R.id.decoration_reset) {
                if (stickerView.hasStickers()) {
                    if (historyManager != null) {
                        if (historyManager.getCurrentType() != HistoryManager.HistoryType.STICKER.getCode() && historyManager.getCurrentType() != HistoryManager.HistoryType.STICKER_TEXT.getCode()) {
                            String jSon1 = stickerView.getStickersJson();
                            historyManager.insertSticker(jSon1);
                        }
                        // When stickers existed, their JSON is written as the earlier state if
                        // needed, then NULL for the empty result.
                        historyManager.insertSticker("NULL");
                    }
                }
               if (stickerView != null) {
                   stickerView.removeAllStickers();
                   stickerView.setDrawRect(animateWidget.getDrawRect());
               }

                refreshFrames();

            } else if (viewId == R.id.text_cancel_btn) {
                ((InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE))
                        .toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);

                hideAddTextPanel();

               if (selectedSticker != null) {
                   // Cancelling an edit adds the sticker held in selectedSticker to the view again
                   // at its saved scale, then clears it.
                   stickerView.addSticker(selectedSticker, selectedSticker.getTextInfo().originalScale, true);
                   refreshFrames();

                   selectedSticker = null;
               }

            } else if (viewId == R.id.text_done_btn) {
                ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE))
                        .toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);

               if (addTextView != null) {
                   // Rendering the text, writing the PNG and saving the style run on a thread. The
                   // panel is hidden at once and the sticker is added on the UI thread when ready.
                   Thread thread = new Thread(() -> {
                       try {
                           Bitmap stickerBitmap = addTextView.getTextSticker();
                           TextInfo textInfo = addTextView.getTextInfo();

                           StickerItem sticker = null;

                           if (stickerBitmap != null && !stickerBitmap.isRecycled()) {
                               String path = StudioUtils.saveBitmapToDirectoryAsPng(stickerBitmap, StudioUtils.thumbnailTempDirectory,
                                       "text_bmp_" + System.currentTimeMillis());

                               // When editing, the existing sticker takes the new bitmap and path,
                               // so it keeps its place in the list.
                               if (selectedSticker != null) {
                                   sticker = selectedSticker;
                                   sticker.setBitmap(stickerBitmap, path);
                                   sticker.updatedTime = System.currentTimeMillis();

                                   selectedSticker = null;

                               } else {
                                   sticker = new BitmapSticker(stickerBitmap, path, 0, bitmapInfos.size() - 1);
                               }

                               // The saved scale is the reverse of the text view's scaleFactor: a
                               // factor of 2 stores 0.5.
                               textInfo.originalScale = 1 / addTextView.scaleFactor;
                               sticker.setTextInfo(textInfo);

                               StickerItem finalSticker = sticker;
                               getActivity().runOnUiThread(() -> {
                                   try {
                                       stickerView.setSurfaceSize(animateWidget.getSurfaceWidth(), animateWidget.getSurfaceHeight());

                                       String jSon1 = stickerView.getStickersJson();
                                       stickerView.addSticker(finalSticker, finalSticker.getTextInfo().originalScale, true);

                                       if (historyManager != null) {
                                           // The sticker state before the add is written as the
                                           // earlier state only when the latest record is neither
                                           // sticker type; the state after it is written as
                                           // STICKER_TEXT.
                                           if (historyManager.getCurrentType() != HistoryManager.HistoryType.STICKER.getCode()
                                                   && historyManager.getCurrentType() != HistoryManager.HistoryType.STICKER_TEXT.getCode()) {
                                               historyManager.insertStickerText(jSon1);
                                           }
                                           String jSon2 = stickerView.getStickersJson();
                                           historyManager.insertStickerText(jSon2);
                                       }

                                       refreshFrames();

                                   } catch (Exception e) {
                                       StudioUtils.logError(e);
                                   }
                               });
                           }

                           RushSearch rushSearch = new RushSearch();
                           List<TextInfo> textInfoList = rushSearch.find(TextInfo.class);

                           // keep at most 25 saved text styles
                           if (textInfoList != null && textInfoList.size() >= 25) {
                               textInfoList.get(0).delete();
                           }
                           textInfo.save(() -> {
                               getActivity().runOnUiThread(() -> addTextAdapter.loadRecentTexts());
                           });

                       } catch (Exception e) {
                           StudioUtils.logError(e);
                       }

                   });
                   thread.setPriority(Thread.MAX_PRIORITY);
                   thread.start();

                   hideAddTextPanel();
               }
            } else if (viewId == R.id.bottom_color_brightness) {
                if (activeAdjustment != 8193) {
                    // Choosing the first mode from 8192 shows the seekbar row and shrinks the
                    // panel by its height; switching between modes keeps the size.
                    if (activeAdjustment == 8192) {
                        colorControlBar.setVisibility(View.VISIBLE);
                        StudioUtils.animateHeight(bottomPanel2, largeBarHeight - smallBarHeight,
                                largeBarHeight - smallBarHeight - getResources()
                                        .getDimensionPixelSize(R.dimen.color_control_bar_height));
                    }

                    adjustLabel.setText(getString(R.string.brightness));
                    activeAdjustment = 8193;
                    updateModeButtons();

                    // The seekbar jumps to the widget's value for the new mode.
                    adjustSeekBar.setProgress(animateWidget.getBrightnessValue());
                }
            } else if (viewId == R.id.bottom_color_contrast) {
                if (activeAdjustment != 8194) {
                    if (activeAdjustment == 8192) {
                        colorControlBar.setVisibility(View.VISIBLE);
                        StudioUtils.animateHeight(bottomPanel2, largeBarHeight - smallBarHeight,
                                largeBarHeight - smallBarHeight - getResources()
                                        .getDimensionPixelSize(R.dimen.color_control_bar_height));
                    }

                    adjustLabel.setText(getString(R.string.contrast));
                    activeAdjustment = 8194;
                    updateModeButtons();

                    adjustSeekBar.setProgress(animateWidget.getContrastValue());
                }
            } else if (viewId == R.id.bottom_color_exposure) {
                if (activeAdjustment != 8195) {
                    if (activeAdjustment == 8192) {
                        colorControlBar.setVisibility(View.VISIBLE);
                        StudioUtils.animateHeight(bottomPanel2, largeBarHeight - smallBarHeight,
                                largeBarHeight - smallBarHeight - getResources()
                                        .getDimensionPixelSize(R.dimen.color_control_bar_height));
                    }

                    adjustLabel.setText(getString(R.string.exposure));
                    activeAdjustment = 8195;
                    updateModeButtons();

                    adjustSeekBar.setProgress(animateWidget.getExposureValue());
                }
            } else if (viewId == R.id.bottom_color_hue) {
                if (activeAdjustment != 8196) {
                    if (activeAdjustment == 8192) {
                        colorControlBar.setVisibility(View.VISIBLE);
                        StudioUtils.animateHeight(bottomPanel2, largeBarHeight - smallBarHeight,
                                largeBarHeight - smallBarHeight - getResources()
                                        .getDimensionPixelSize(R.dimen.color_control_bar_height));
                    }

                    adjustLabel.setText(getString(R.string.hue));
                    activeAdjustment = 8196;
                    updateModeButtons();

                    adjustSeekBar.setProgress(animateWidget.getHueValue());
                }
            } else if (viewId == R.id.bottom_color_saturation) {
                if (activeAdjustment != 8197) {
                    if (activeAdjustment == 8192) {
                        colorControlBar.setVisibility(View.VISIBLE);
                        StudioUtils.animateHeight(bottomPanel2, largeBarHeight - smallBarHeight,
                                largeBarHeight - smallBarHeight - getResources()
                                        .getDimensionPixelSize(R.dimen.color_control_bar_height));
                    }

                    adjustLabel.setText(getString(R.string.saturation));
                    activeAdjustment = 8197;
                    updateModeButtons();

                    adjustSeekBar.setProgress(animateWidget.getSaturationValue());
                }
            } else if (viewId == R.id.bottom_color_white_b) {
                if (activeAdjustment != 8198) {
                    if (activeAdjustment == 8192) {
                        colorControlBar.setVisibility(View.VISIBLE);
                        StudioUtils.animateHeight(bottomPanel2, largeBarHeight - smallBarHeight,
                                largeBarHeight - smallBarHeight - getResources()
                                        .getDimensionPixelSize(R.dimen.color_control_bar_height));
                    }

                    adjustLabel.setText(getString(R.string.white_balance));
                    activeAdjustment = 8198;
                    updateModeButtons();

                    adjustSeekBar.setProgress(animateWidget.getWhiteBalanceValue());
                }
            } else if (viewId == R.id.bottom_color_reset) {
               // Only when a mode is active: the row is hidden, the panel grows back, the mode
               // returns to 8192, and the current values are saved before the widget resets its
               // filters.
               if (activeAdjustment != 8192) {
                   colorControlBar.setVisibility(View.GONE);
                   StudioUtils.animateHeight(bottomPanel2, largeBarHeight - smallBarHeight
                                   - getResources().getDimensionPixelSize(R.dimen.color_control_bar_height),
                           largeBarHeight - smallBarHeight);

                   adjustLabel.setText("");
                   activeAdjustment = 8192;
                   updateModeButtons();

                   adjustValues[0] = animateWidget.getBrightnessValue();
                   adjustValues[1] = animateWidget.getContrastValue();
                   adjustValues[2] = animateWidget.getExposureValue();
                   adjustValues[3] = animateWidget.getHueValue();
                   adjustValues[4] = animateWidget.getSaturationValue();
                   adjustValues[5] = animateWidget.getWhiteBalanceValue();
                   animateWidget.resetFilterValues();

                   if (historyManager != null) {
                       if (historyManager.getCurrentType() != HistoryManager.HistoryType.COLOR.getCode()) {
                           historyManager.insertColor(new int[]{adjustValues[0], adjustValues[1],
                                   adjustValues[2], adjustValues[3],
                                   adjustValues[4], adjustValues[5]});
                       }

                       // The fixed array is written as the state after the reset.
                       historyManager.insertColor(new int[]{50, 50, 50, 0, 50, 50});
                   }
               }
            } else if (viewId == R.id.eraser_edit) {
               pausePlayback();

               // The current frame and the overlay bitmap are handed over through StudioUtils.
               // Request 4119 equals REQUEST_ERASER.
               StudioUtils.setFirstInfo(bitmapInfos.get(animateWidget.getCurrentIndex()));
               StudioUtils.setCachedBitmap(StudioUtils.transformBitmap(animateWidget.getRemoveBgBitmapInfo(), true));

               Intent intent = new Intent(getActivity(), DrawingActivity.class);
               intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
               intent.putExtra("paint_mode", false);
               RectF rect = animateWidget.getDrawRect();
               intent.putExtra("screen_rect", new float[]{rect.left, rect.top, rect.right, rect.bottom});
               intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
               startActivityForResult(intent, 4119);
               getActivity().overridePendingTransition(R.anim.fade_in_long, 0);

           } else if (viewId == R.id.eraser_delete) {
               // With an overlay present, its JSON is written as the earlier state if needed, then
               // NULL over the full range.
               if (historyManager != null && gson != null) {
                   if (animateWidget.getRemoveBgBitmapInfo() != null) {
                       if (historyManager.getCurrentType() != HistoryManager.HistoryType.ERASER.getCode()) {
                           historyManager.insertEraser(animateWidget.getStartRemoveBgId()
                                   , animateWidget.getEndRemoveBgId()
                                   , gson.toJson(animateWidget.getRemoveBgBitmapInfo()));
                       }
                       historyManager.insertEraser(0, bitmapInfos.size() - 1, "NULL");
                   }
               }

               animateWidget.setRemoveBgBitmap(null);
               resetSpeedSeekbar();

           } else if (viewId == R.id.adjust_edit) {
               pausePlayback();

               int currentId = animateWidget.getCurrentIndex();
               BitmapInfo bInfo = bitmapInfos.get(currentId);
               // The crop screen gets the current frame with its overlays, from renderBitmap.
               // Request 4097 equals REQUEST_ADJUST.
               StudioUtils.setCachedBitmap(renderBitmap(bInfo));

               Intent intent = new Intent(getActivity(), CropActivity.class);
               intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
               intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

               intent.putExtra("flip_v", bInfo.isFlipV());
               intent.putExtra("flip_h", bInfo.isFlipH());

               RectF cropRect = bInfo.getCropRect();
               intent.putExtra("image_rect", new float[]{cropRect.left, cropRect.top,
                       cropRect.right, cropRect.bottom});
               intent.putExtra("degree", bInfo.getDegree());

               startActivityForResult(intent, 4097);
               getActivity().overridePendingTransition(R.anim.fade_in_long, 0);

               // The transform before cropping is saved for the ADJUSTMENT history write when the
               // result returns.
               historyRecord = new HistoryRecord(cropRect.left, cropRect.top, cropRect.right, cropRect.bottom,
                       bInfo.isFlipV(), bInfo.isFlipH(), bInfo.getDegree());

           } else if (viewId == R.id.adjust_delete) {
               if (bitmapInfos != null && bitmapInfos.size() > 0) {
                   BitmapInfo info = bitmapInfos.get(animateWidget.getCurrentIndex());
                   if (historyManager != null) {
                       RectF cropRect = info.getCropRect();
                       // The current frame's transform is written as the earlier state if needed,
                       // then the identity transform. Every frame and the drawing overlay are then
                       // reset.
                       if (historyManager.getCurrentType() != HistoryManager.HistoryType.ADJUSTMENT.getCode()) {
                           historyManager.insertAdjustment(info.isFlipH() ? 1 : 0, info.isFlipV() ? 1 : 0,
                                   info.getDegree(), cropRect.left, cropRect.top, cropRect.right, cropRect.bottom);
                       }
                       historyManager.insertAdjustment(0, 0, 0.0f,
                               0.0f, 0.0f, 1.0f, 1.0f);
                   }

                   for (BitmapInfo item : bitmapInfos) {
                       item.setCropRect(0, 0, 1, 1);
                       item.setFlipH(false);
                       item.setFlipV(false);
                       item.setDegree(0);
                   }

                   BitmapInfo drawingInfo = animateWidget.getDrawingBitmapInfo();
                   if (drawingInfo != null) {
                       drawingInfo.setCropRect(0, 0, 1, 1);
                       drawingInfo.setFlipH(false);
                       drawingInfo.setFlipV(false);
                       drawingInfo.setDegree(0);
                   }

                   animateWidget.reloadAll(false);
                   stickerView.setDrawRect(animateWidget.getDrawRect());
               }

           } else if (viewId == R.id.drawing_edit) {
               pausePlayback();

               int currentId = animateWidget.getCurrentIndex();
               StudioUtils.setFirstInfo(bitmapInfos.get(currentId));

               // The background-removal overlay is passed along only when the current frame is
               // inside its range; otherwise null is set. Request 4103 equals
               // REQUEST_EDIT_DRAWING.
               if (currentId >= animateWidget.getStartRemoveBgId() && currentId <= animateWidget.getEndRemoveBgId()) {
                   StudioUtils.setSecondInfo(animateWidget.getRemoveBgBitmapInfo());
               } else {
                   StudioUtils.setSecondInfo((BitmapInfo) null);
               }

               StudioUtils.setCachedBitmap(StudioUtils.transformBitmap(animateWidget.getDrawingBitmapInfo(), true));

               Intent intent = new Intent(getActivity(), DrawingActivity.class);
               intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
               intent.putExtra("paint_mode", true);
               RectF rect = animateWidget.getDrawRect();
               intent.putExtra("screen_rect", new float[]{rect.left, rect.top, rect.right, rect.bottom});
               intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
               startActivityForResult(intent, 4103);
               getActivity().overridePendingTransition(R.anim.fade_in_long, 0);

           } else if (viewId == R.id.drawing_delete) {
               // With a drawing present, its JSON is written as the earlier state if needed, then
               // NULL over the full range; the drawing range bar is reset too.
               if (historyManager != null && gson != null) {
                   if (animateWidget.getDrawingBitmapInfo() != null) {
                       if (historyManager.getCurrentType() != HistoryManager.HistoryType.DRAWING.getCode()) {
                           historyManager.insertDrawing(animateWidget.getStartDrawingId()
                                   , animateWidget.getEndDrawingId()
                                   , gson.toJson(animateWidget.getDrawingBitmapInfo()));
                       }
                       historyManager.insertDrawing(0, bitmapInfos.size() - 1, "NULL");
                   }
               }

               animateWidget.setDrawingBitmap(null);
               resetStartSeekbar();

           } else if (viewId == R.id.manage_edit) {
               // The counter reads count, slash, frameSize, then the images label.
               imageCountText.setText(bitmapInfos.size() + "/" + StudioUtils.frameSize
                       + " " + getString(R.string.images));
               editMenu.setVisibility(View.VISIBLE);

               Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_up);
               animation.setAnimationListener(new Animation.AnimationListener() {
                   @Override
                   public void onAnimationStart(Animation animation) {
                   }

                   @Override
                   public void onAnimationEnd(Animation animation) {
                       try {
                           showLongPressHint();

                       } catch (Exception e) {
                           StudioUtils.logError(e);
                       }
                   }

                   @Override
                   public void onAnimationRepeat(Animation animation) {
                   }
               });
               editMenu.findViewById(R.id.container).startAnimation(animation);

               pausePlayback();

               // The grid runs its entry animation and scrolls to the top each time the menu
               // opens.
               LayoutAnimationController controller = AnimationUtils.loadLayoutAnimation(getActivity(), R.anim.recycle_animation);
               recyclerView.setLayoutAnimation(controller);
               recyclerView.scheduleLayoutAnimation();
               recyclerView.scrollToPosition(0);
               ((StudioActivity) getActivity()).setAdsVisible(false);

           } else if (viewId == R.id.manage_gif) {
               // Each manage picker opens only when there is room for more frames; otherwise a
               // toast names the limit.
               if (StudioUtils.frameSize - bitmapInfos.size() > 0) {
                   pausePlayback();
                   StudioUtils.openImageSelectorDefault(getActivity(), this
                           , 1, 2, true, false, false, 1, false);

               } else {
                   Toast.makeText(getActivity(), getResources()
                           .getString(R.string.unable_to_add_maximum_number_of_items_n_reached, StudioUtils.frameSize), Toast.LENGTH_LONG).show();
               }

           } else if (viewId == R.id.manage_video) {
               if (StudioUtils.frameSize - bitmapInfos.size() > 0) {
                   pausePlayback();

                   StudioUtils.openVideoSelector(getActivity(), this);

               } else {
                   Toast.makeText(getActivity(), getResources()
                           .getString(R.string.unable_to_add_maximum_number_of_items_n_reached, StudioUtils.frameSize), Toast.LENGTH_LONG).show();
               }

           } else if (viewId == R.id.manage_image) {
               if (StudioUtils.frameSize - bitmapInfos.size() > 0) {
                   pausePlayback();
                   StudioUtils.openImageSelectorDefault(getActivity(), this
                           , StudioUtils.frameSize - bitmapInfos.size(), 1, true, true, false, 0, false);

               } else {
                   Toast.makeText(getActivity(), getResources()
                           .getString(R.string.unable_to_add_maximum_number_of_items_n_reached, StudioUtils.frameSize), Toast.LENGTH_LONG).show();
               }

           } else if (viewId == R.id.manage_live_photo) {
               if (StudioUtils.frameSize - bitmapInfos.size() > 0) {
                   pausePlayback();

                   StudioUtils.openImageSelectorDefault(getActivity(), this
                           , 1, 2, true, true, false, 2, false);

               } else {
                   Toast.makeText(getActivity(), getResources()
                           .getString(R.string.unable_to_add_maximum_number_of_items_n_reached, StudioUtils.frameSize), Toast.LENGTH_LONG).show();
               }

           } else if (viewId == R.id.manage_camera) {
               if (StudioUtils.frameSize - bitmapInfos.size() > 0) {
                   pausePlayback();
                   StudioUtils.captureVideo(getActivity(), this);

               } else {
                   Toast.makeText(getActivity(), getResources()
                           .getString(R.string.unable_to_add_maximum_number_of_items_n_reached, StudioUtils.frameSize), Toast.LENGTH_LONG).show();
               }
           }
        }

        restoreToolbarBackground();
    }
}
