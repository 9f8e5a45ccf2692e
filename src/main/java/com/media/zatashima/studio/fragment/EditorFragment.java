package com.media.zatashima.studio.fragment;

import android.animation.Animator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import c.b.a.l;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.media.zatashima.studio.StudioActivity;
import com.media.zatashima.studio.adapter.EditToolAdapter;
import com.media.zatashima.studio.adapter.EffectThumbnailAdapter;
import com.media.zatashima.studio.adapter.FrameThumbAdapter;
import com.media.zatashima.studio.adapter.StickerPagerAdapter;
import com.media.zatashima.studio.adapter.TextStylePagerAdapter;
import com.media.zatashima.studio.adapter.TimeRangeAdapter;
import com.media.zatashima.studio.adapter.helper.ItemTouchCallback;
import com.media.zatashima.studio.controller.BitmapLoader;
import com.media.zatashima.studio.controller.DialogHelper;
import com.media.zatashima.studio.decoration.StickerItem;
import com.media.zatashima.studio.decoration.StickerView;
import com.media.zatashima.studio.history.model.HistoryRecord;
import com.media.zatashima.studio.model.BitmapInfo;
import com.media.zatashima.studio.model.DecoItem;
import com.media.zatashima.studio.model.OptionItem;
import com.media.zatashima.studio.utils.StudioUtils;
import com.media.zatashima.studio.video.widget.RangeSeekBarView;
import com.media.zatashima.studio.view.AddTextView;
import com.media.zatashima.studio.view.CusHorizontalScrollView;
import com.media.zatashima.studio.view.ExpandedImageView;
import com.media.zatashima.studio.view.GLAnimateWidget;
import com.media.zatashima.studio.view.LoadingDialog;
import com.media.zatashima.studio.view.TintStateDrawable;
import com.media.zatashima.studio.view.ruler.ManualControlsWheel;
import com.media.zatashima.studio.view.seekbar.control.DiscreteSeekBar;
import com.media.zatashima.studio.view.seekbar.widgets.CrystalRangeSeekbar;
import com.nightonke.boommenu.BoomButtons.BoomButton;
import com.nightonke.boommenu.BoomButtons.ButtonPlaceEnum;
import com.nightonke.boommenu.BoomMenuButton;
import com.nightonke.boommenu.ButtonEnum;
import com.nightonke.boommenu.OnBoomListener;
import com.nightonke.boommenu.Piece.PiecePlaceEnum;

import h.a.a.a.d_2;
import java.util.ArrayList;
import java.util.List;

import pro.gif.videotogif.gifeditor.gifmaker.R;

/**
 * Editing screen for the loaded frames. It handles clicks, bitmap load results and dialog values
 * itself.
 */
public class EditorFragment extends MenuFragment implements View.OnClickListener, BitmapLoader.OnLoadFinishedListener, DialogHelper.ValueListener
{
  public interface IndexChangeListener
  {
    void onIndexChanged(int index);
  }

  public interface PositionListener
  {
    void onIndexChanged(int index);
  }

  private FrameLayout toolFrame;
  private TextView imageCountText;
  private FrameLayout optionFrame;
  private TextView totalCountText;
  private FrameLayout panelFrame;
  private TextView speedTotalText;
  private ScrollView menuScrollView;
  private TextView adjustLabel;
  private View rootView;
  private TextView effectStartText;
  View overlayView;
  private TextView effectEndText;
  private TextView frameStartText;
  private TextView frameEndText;
  private TextView durationText;
  private CusHorizontalScrollView mainButtonScroll;
  private DiscreteSeekBar controlSeekbar;
  private TimeRangeAdapter timeRangeAdapter;
  private DiscreteSeekBar adjustSeekbar;
  private RangeSeekBarView rangeSeekBarView;
  private ManualControlsWheel controlsWheel;
  private int currentMode;
  private EditToolAdapter editToolAdapter;
  private RecyclerView recyclerView;
  private RecyclerView frameList;
  private CrystalRangeSeekbar effectRangeBar;
  private RecyclerView effectList;
  private CrystalRangeSeekbar frameRangeBar;
  private LinearLayout animatedLayout;
  private CrystalRangeSeekbar drawingRangeBar;
  private LinearLayout adjustPanel;
  private CrystalRangeSeekbar removeBgRangeBar;
  private LinearLayout cropPanel;
  private String currentPath;
  private LinearLayout mainBottomContainer;
  ExpandedImageView expandedImage;
  private LinearLayout filterPanel;
  d_2 animatedDrawable;
  private LinearLayout animationPanel;
  Bitmap previewBitmap;
  private LinearLayout addTextRoot;
  Runnable pendingRunnable;
  private LinearLayout emojiContainer;
  private ItemTouchCallback touchCallback;
  private LinearLayout drawingContainer;
  private LinearLayout cameraLayout;
  private Gson gson;
  private LinearLayout speedPanel;
  private int currentDuration;
  private LinearLayout trimPanel;
  private GLAnimateWidget.Direction direction;
  private LinearLayout removeBgPanel;
  private TextView hintText;
  private HistoryRecord historyRecord;
  private ArrayList<Uri> selectedUris;
  private int currentPosition;
  private BitmapLoader bitmapLoader;
  private FrameThumbAdapter frameThumbAdapter;
  private int startOffset;
  private ArrayList<BitmapInfo> bitmapInfos;
  private EffectThumbnailAdapter effectAdapter;
  private int endOffset;
  private GLAnimateWidget animateWidget;
  private StickerView stickerView;
  private String cameraImagePath;
  private ArrayList<Integer> selectedIndices;
  private ImageView controlButton;
  private ImageView bottomImage;
  private StickerPagerAdapter emojiAdapter;
  private ImageView playButton;
  private ViewPager emojiPager;
  private ImageView flipButton;
  ImageView backwardButton;
  ImageView forwardButton;
  private AddTextView addTextView;
  ImageView undoButton;
  ImageView redoButton;
  private DialogHelper dialogHelper;
  private FrameLayout previewFrame;
  LoadingDialog loadingDialog;
  private FrameLayout controlFrame;
  private RelativeLayout controlBar;
  private FrameLayout headerFrame;
  private RelativeLayout colorControlBar;
  private FrameLayout footerFrame;
  private EditText addTextEditText;
  private FrameLayout contentFrame;
  private Handler handler;
  private FrameLayout menuFrame;
  BoomMenuButton boomMenu;
  private FrameLayout popupFrame;
  private TextView sizeText;
  private FrameLayout overlayFrame;
  private TextView titleText;
  private boolean firstLoad = false;
  private boolean editing = false;
  boolean modified = false;
  private boolean busy = false;
  private List<OptionItem> effectItems = null;
  private List<DecoItem> decoItems = null;
  private boolean emojiPanelShown = false;
  private boolean addTextShown = false;
  private ViewPager secondaryPager = null;
  private TextStylePagerAdapter addTextAdapter = null;
  private boolean isInteractionLocked = false;
  private int maxDimension = 8192;
  private StickerItem selectedSticker = null;
  private long lastActionTime = 0L;
  private final int[] adjustValues = new int[6];
  private int columnCount = 4;
  boolean layoutReady = false;

  private final Animator.AnimatorListener hideToolbarListener = new Animator.AnimatorListener()
  {
    @Override
    public void onAnimationStart(Animator animation)
    {
      // The toolbar is disabled while it animates and re-enabled in onAnimationEnd.
      setToolbarEnabled(false);
    }

    @Override
    public void onAnimationEnd(Animator animation)
    {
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

  private final Animator.AnimatorListener showToolbarListener = new Animator.AnimatorListener()
  {
    @Override
    public void onAnimationStart(Animator animation)
    {
      if (mainButtonScroll != null)
        mainButtonScroll.setBackgroundColor(getResources().getColor(R.color.window_bg));

      setToolbarEnabled(false);
    }

    @Override
    public void onAnimationEnd(Animator animation)
    {
      // Panels are hidden only after the toolbar has finished appearing, and the bar's divider
      // background is restored afterwards.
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

  private final GLAnimateWidget.OnSizeChangeListener drawRectListener = new GLAnimateWidget.OnSizeChangeListener()
  {
    @Override
    public void onSizeChanged() {
      // The draw rect is pushed to the sticker view only once at least one frame is loaded.
      if (stickerView != null && bitmapInfos.size() > 0)
        stickerView.setDrawRect(animateWidget.getDrawRect());
    }
  };

  private GLAnimateWidget.OnDrawFinishListener animateWidgetListener = new GLAnimateWidget.OnDrawFinishListener()
  {
    @Override
    public void onDrawFinished()
    {
      // The view, toolbar and animation work below is moved onto the UI thread with runOnUiThread.
      getActivity().runOnUiThread(() -> {
        ((StudioActivity) getActivity()).hidePreview(0, false);
        setToolbarVisibility(animateWidget.isRunning(), true);

        // The field is cleared from inside its own callback. The running lambda is unaffected, but
        // later readers of the field see null.
        animateWidgetListener = null;
        EditorFragment.this.currentDuration = animateWidget.getDuration();
        EditorFragment.this.direction = animateWidget.getDirection();

        showEditPanelAfterAnimation();

        if (EditorFragment.this.animatedLayout != null)
        {
          Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.scale_up);
          animation.setInterpolator(StudioUtils.createInterpolator());
          animation.setAnimationListener(new PreviewAnimationListener(this));
          EditorFragment.this.animatedLayout.startAnimation(animation);
        }
      });
    }
  };

  /**
   * Returns 0 both when no item is checked and when the list is empty. Callers cannot tell these
   * apart from a checked first item. effectItems must be assigned before this is called.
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
   * Same rule as above: 0 is returned when nothing is enabled or decoItems is empty, and the list
   * must be assigned first.
   */
  private int findEnabledDecoIndex()
  {
    for (int i = 0; i < decoItems.size(); i++)
    {
      if (decoItems.get(i).isEnabled())
        return i;
    }
    return 0;
  }

  /**
   * Start id is packed into x and end id into y. The three range getters below follow the same
   * layout.
   */
  private Point getDrawingRange()
  {
    return new Point(animateWidget.getStartDrawingId(), animateWidget.getEndDrawingId());
  }

  private Point getEffectRange()
  {
    return new Point(animateWidget.getStartEffectIdx(), animateWidget.getEndEffectIdx());
  }

  private Point getFrameRange()
  {
    return new Point(animateWidget.getStartFrameIdx(), animateWidget.getEndFrameIdx());
  }

  private Point getRemoveBgRange()
  {
    return new Point(animateWidget.getStartRemoveBgId(), animateWidget.getEndRemoveBgId());
  }

  private void hideAddTextPanel()
  {
    ((StudioActivity) getActivity()).getPanelController().onPanelHidden();

    RelativeLayout mainLayout = (RelativeLayout) addTextRoot.findViewById(R.id.add_text_container);
    Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_down);
    animation.setAnimationListener(new Animation.AnimationListener()
    {
      @Override
      public void onAnimationStart(Animation animation)
      {
        // Interaction stays locked for the whole slide-down and is released in the finally block
        // below. A failure during cleanup therefore cannot leave the editor locked.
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
          // This runs even if resetting the pager or adapter throws, so the shown flag and the
          // lock always return to their idle state.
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
    ((StudioActivity) getActivity()).getPanelController().onPanelHidden();

    final RelativeLayout layout = (RelativeLayout) emojiContainer.findViewById(R.id.emoji_container);

    // Item clicks are turned off before the slide-down starts, so nothing can be picked from a
    // panel that is closing.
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
          l.a(getActivity()).a(80);
        } 
        catch (Exception e)
        {
          StudioUtils.logError(e);
        } 
        finally
        {
          // As with the text panel, the flag and the lock are cleared regardless of whether the
          // reset succeeded.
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

  private void setupAddTextPanel()
  {
    RelativeLayout mainLayout = (RelativeLayout) addTextRoot.findViewById(R.id.add_text_container);
    secondaryPager = (ViewPager) mainLayout.findViewById(R.id.add_text_viewpager);

    // Both fields refer to the same AddTextView. Hiding the keyboard on page change uses its
    // window token.
    addTextEditText = addTextView;
    addTextView.setHandleTouchEvent(true);

    addTextAdapter = new TextStylePagerAdapter(getActivity(), info -> {
      addTextView.applyTextInfo(info);

      // The colour is an ARGB int. Shifting by 16 and 8 and masking with 255 isolates red, green
      // and blue, so alpha plays no part in the choice.
      int red = info.getTextColor() >> 16 & 255;
      int green = info.getTextColor() >> 8 & 255;
      int blue = info.getTextColor() & 255;

      // Light background for bright text colours, dark one otherwise
      double brightness = (red * 0.299D) + (green * 0.587D) + (blue * 0.114D);
      // The weights are the Rec. 601 luma coefficients, and 0.5 is added so the cast rounds rather
      // than truncates. White gives 255, so the light background is used. Pure red gives 255 ×
      // 0.299 = 76.245, which rounds to 76 and is at most 127, so the dark background is used.
      boolean useLightBg = (int) (0.5D + brightness) > 127;
      addTextView.setBackgroundResource(useLightBg ? R.drawable.add_text_bg_light : R.drawable.add_text_bg_dark);
    }, addTextEditText, useTint);

    secondaryPager.setAdapter(addTextAdapter);
    // Keeps up to three pages on each side alive, so switching style tabs does not rebuild them.
    secondaryPager.setOffscreenPageLimit(3);

    TabLayout tabLayout = (TabLayout) mainLayout.findViewById(R.id.add_text_tab_layout);
    tabLayout.setupWithViewPager(secondaryPager);

    Drawable recentIcon = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_recent, null);
    // The recent icon is wrapped in a tint drawable only when tinting is on. Otherwise the raw
    // drawable is used.
    if (useTint)
    {
      int tintColor = getActivity().getResources().getColor(R.color.bottom_normal_text);
      recentIcon = new TintStateDrawable(recentIcon, 0, tintColor);
    }
    tabLayout.getTabAt(0).setIcon(recentIcon);

    secondaryPager.a(new ViewPager.OnPageChangeListener()
    {
      @Override
      public void a(int position)
      {
      }

      @Override
      public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
      {
      }

      @Override
      public void b(int position)
      {
        // Position 0 is the tab given the recent icon above, so its list is reloaded every time it
        // is reported. The keyboard is hidden on every page change.
        if (position == 0)
          addTextAdapter.loadRecentTexts();

        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(addTextEditText.getWindowToken(), 0);
      }
    });
  }

  private void setupBoomMenu()
  {
    boomMenu.setButtonEnum(ButtonEnum.Ham);

    int radius = getResources().getDimensionPixelSize(R.dimen.boom_menu_radius);
    int shadow = getResources().getDimensionPixelSize(R.dimen.boom_menu_shadow);
    // Buttons are drawn at 90% of the dimension resource.
    boomMenu.setButtonRadius((int)(radius * 0.9));

    int normalColor = getResources().getColor(R.color.colorAccent);
    int highlightColor = getResources().getColor(R.color.md_indigo_A400);

    // The piece and button place enums must match the number of buttons added below: four when
    // this setting is on, five when it is off.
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

    boomMenu.a(createBoomButton(getString(R.string.setting_gif), R.drawable.ic_gif, normalColor, highlightColor));
    boomMenu.a(createBoomButton(getString(R.string.images), R.drawable.ic_image, normalColor, highlightColor));
    boomMenu.a(createBoomButton(getString(R.string.motion_photo), R.drawable.ic_live_to_gif, normalColor, highlightColor));
    boomMenu.a(createBoomButton(getString(R.string.video), R.drawable.ic_video, normalColor, highlightColor));

    // The camera button, index 4, exists only when the setting is off. Case 4 in the click handler
    // is therefore reachable only in that configuration.
    if (!StudioUtils.isFinishActivitiesEnabled(getActivity()))
      boomMenu.a(createBoomButton(getString(R.string.camera), R.drawable.ic_camera, normalColor, highlightColor));

    boomMenu.setNormalColor(normalColor);
    boomMenu.setHighlightedColor(highlightColor);
    boomMenu.setHideDelay(0);
    boomMenu.setHideDuration(250L);
    boomMenu.setShadowRadius(shadow);

    boomMenu.setOnBoomListener(new OnBoomListener()
    {
      @Override
      public void a()
      {
      }

      @Override
      public void onClicked(int index, BoomButton boomButton)
      {
        // The 250 ms delay equals the hide duration set above, so the chosen action starts only
        // after the menu's hide animation has run.
        boomMenu.postDelayed(() -> {

          // The fragment may have been detached during the delay. Without this check, the resource
          // and picker calls below would run against a null activity.
          if (getActivity() == null)
            return;

          // The item count can never exceed StudioUtils.frameSize. At or past the limit, the user
          // gets a toast and no picker is opened.
          if (StudioUtils.frameSize - bitmapInfos.size() <= 0)
          {
            String message = getResources().getString(R.string.unable_to_add_maximum_number_of_items_n_reached, StudioUtils.frameSize);
            Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
            return;
          }

          switch (index)
          {
            case 0:
              StudioUtils.openMediaPicker(getActivity(), EditorFragment.this, 1, 2, true, false, false, 1, false);
              break;

            case 1:
              // The number passed here is the number of free slots. With frameSize 10 and 7 items
              // loaded, the value is 3, so one pick cannot exceed the limit.
              StudioUtils.openMediaPicker(getActivity(), EditorFragment.this, StudioUtils.frameSize - bitmapInfos.size(),
                      1, true, true, false, 0, false);
              break;

            case 2:
              StudioUtils.openMediaPicker(getActivity(), EditorFragment.this, 1, 2, true, true, false, 2, false);
              break;

            case 3:
              StudioUtils.pickVideo(getActivity(), EditorFragment.this);
              break;

            case 4:
              StudioUtils.openCamera(getActivity(), EditorFragment.this);
              break;
          }

        }, 250L);
      }

      @Override
      public void b()
      {
      }

      @Override
      public void c()
      {
      }

      @Override
      public void d()
      {
      }

      @Override
      public void e()
      {
      }
    });
  }

  private void adjustToolbarItemWidths()
  {
    int screenWidth = getResources().getDisplayMetrics().widthPixels;
    int buttonWidth = 0;

    // Size the bottom buttons by screen width; the bar scrolls over the part that does not fit
    int screenWidthDp = getResources().getConfiguration().screenWidthDp;
    if (screenWidthDp >= 990)
    {
      // Twelve buttons of width / 12 fill the screen exactly, so nothing overflows. This branch
      // passes the full screen width with the second flag false instead of an overflow.
      buttonWidth = (int) (screenWidth / 12f);
      mainButtonScroll.setScrollRange(true, false, screenWidth);  
    } 
    else if (screenWidthDp >= 768)
    {
      buttonWidth = (int) (screenWidth / 7.5f);
      // The scroll range is the width of twelve buttons minus the screen. At 1080 px and under 599
      // dp, each button is 240 px, so 12 × 240 − 1080 = 1800 px can be scrolled. This assumes
      // twelve buttons, so adding or removing one requires changing the 12 here and in the
      // branches below.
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
      // About four and a half buttons are visible at once on the narrowest screens. The half
      // button shows that the bar continues.
      buttonWidth = (int) (screenWidth / 4.5f);
      int diff = buttonWidth * 12 - screenWidth;
      mainButtonScroll.setScrollRange(true, true, diff);
    }

    mainButtonScroll.setLayerType(View.LAYER_TYPE_HARDWARE, null);

    // Every child gets the same width. The cast requires each child to sit in this LinearLayout.
    for (int i = 0; i < mainBottomContainer.getChildCount(); i++)
    {
      LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mainBottomContainer.getChildAt(i).getLayoutParams();
      params.width = buttonWidth;
      mainBottomContainer.getChildAt(i).setLayoutParams(params);
    }
  }
}
