package com.media.zatashima.studio.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Scroller;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.interpolator.view.animation.FastOutSlowInInterpolator;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.media.zatashima.studio.utils.StudioUtils;
import com.media.zatashima.studio.view.TintStateDrawable;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

import me.relex.circleindicator.CircleIndicator;
import pro.gif.videotogif.gifeditor.gifmaker.R;

/**
 * Full-screen dialog that pages through the tutorial layouts.
 */
public class TutorialDialogFragment extends AdDialogFragment {

    private CircleIndicator pageIndicator;
    private ViewPager tutorialPager;
    private Button skipButton;
    private Button nextButton;

    private final ArrayList<Integer> tutorialLayouts = new ArrayList<>(Arrays.asList(
            R.layout.tutorial_5, R.layout.tutorial_6,
            R.layout.tutorial1, R.layout.tutorial2, R.layout.tutorial3,
            R.layout.tutorial4, R.layout.tutorial8, R.layout.tutorial9, R.layout.tutorial_settings
    ));

    /**
     * Adds the two ad-related pages when ads are allowed, keeping tutorial_settings as the final
     * page.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL,
                R.style.FullScreenTransparentDialogStyle);

        if (StudioUtils.adsAllowed) {
            // Each insert goes at size()-1, so both pages land before the settings page and keep
            // their order. For example, 9 pages become remove_ads at 8, update_to_pro at 9 and
            // settings at 10.
            tutorialLayouts.add(tutorialLayouts.size()-1, R.layout.remove_ads_tutorial);
            tutorialLayouts.add(tutorialLayouts.size()-1, R.layout.update_to_pro_tutorial);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            // -1 is MATCH_PARENT, so the dialog window fills the screen in both directions.
            dialog.getWindow().setLayout(-1, -1);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tutorial, container, false);

        tutorialPager = view.findViewById(R.id.tut_viewpager);
        pageIndicator = view.findViewById(R.id.tut_indicator);

        tutorialPager.setAdapter(new TutorialPagerAdapter(getActivity()));
        pageIndicator.setViewPager(tutorialPager);

        nextButton = view.findViewById(R.id.tut_next);
        skipButton = view.findViewById(R.id.tut_no);

        if (nextButton != null) {
            nextButton.setOnClickListener(view12 -> {
                int curIndex = tutorialPager.getCurrentItem();
                // On the last page the press finishes the tutorial instead of advancing.
                // setCurrentItem past the end would not move.
                if (curIndex == tutorialPager.getAdapter().getCount()-1) {
                    markHelpSeen();
                }
                else tutorialPager.setCurrentItem(curIndex+1);
            });
        }

        // The skip button also advances one page. It is shown only on the page before last when
        // ads are allowed.
        skipButton.setOnClickListener(view1 -> {
            int curIndex = tutorialPager.getCurrentItem();
            tutorialPager.setCurrentItem(curIndex+1);
        });

        tutorialPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            // Updates the button labels and visibility for the newly selected page.
            @Override
            public void onPageSelected(int pos) {
                int lastIndex = tutorialPager.getAdapter().getCount()-1;
                // The last page shows "done" and then falls through, so the skip button is hidden
                // and next is shown.
                if (pos == lastIndex) nextButton.setText(R.string.done);
                else {
                    // With ads, the page before last is update_to_pro_tutorial, because of the
                    // insertion order in c. There only the skip button shows, labelled "next". The
                    // return keeps the reset below from undoing this.
                    if (StudioUtils.adsAllowed && pos == lastIndex - 1) {
                        nextButton.setText(R.string.next);
                        skipButton.setText(R.string.next);
                        skipButton.setVisibility(View.VISIBLE);
                        nextButton.setVisibility(View.GONE);
                        return;
                    }
                    else nextButton.setText(R.string.next);
                }

                skipButton.setText(R.string.no);
                skipButton.setVisibility(View.GONE);
                nextButton.setVisibility(View.VISIBLE);
            }
        });

        //change up scrolling speed of page
        try {
            // Every page change animates in a fixed 250 ms.
            FixedDurationScroller scroller = new FixedDurationScroller(getContext(), new FastOutSlowInInterpolator(), 250);
            // A private ViewPager field is looked up by name. If it is missing or not accessible,
            // the exception is swallowed and the pager keeps its default scroll speed.
            Field mScroller = ViewPager.class.getDeclaredField("mScroller");
            mScroller.setAccessible(true);
            mScroller.set(tutorialPager, scroller);
        } catch (NoSuchFieldException | IllegalAccessException e) { }

        return view;
    }

    /**
     * A Scroller whose scrolls always last the duration given to the constructor.
     */
    private class FixedDurationScroller extends Scroller {

        private int mDuration = 0;

        public FixedDurationScroller(Context context, Interpolator interpolator, int duration) {
            super(context, interpolator);
            mDuration = duration;
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy, int duration) {
            // Ignore received duration, use fixed one instead
            super.startScroll(startX, startY, dx, dy, mDuration);
        }
    }

    /**
     * Readers of this flag must use the same file name "help" and key "helpClicked_v2". apply()
     * writes asynchronously.
     */
    private void markHelpSeen() {
        SharedPreferences.Editor pen = getActivity().getSharedPreferences("help", Context.MODE_PRIVATE).edit();
        pen.putBoolean("helpClicked_v2", true);
        pen.apply();
        dismiss();
    }

    /**
     * Page views are inflated per position from tutorialLayouts and returned as their own key
     * object.
     */
    public class TutorialPagerAdapter extends PagerAdapter {

        private final Context context;

        TutorialPagerAdapter(Context context) {
            super();
            this.context = context;
        }

        /**
         * Each label is set only if the page layout contains it. Pages without that view are left
         * as they are.
         */
        private void setHomeLabels(ViewGroup layout) {
            TextView imgLabel = layout.findViewById(R.id.home_image_text);
            if (imgLabel != null)
                StudioUtils.setArrowText(imgLabel, TutorialDialogFragment.this.getString(R.string.images), "GIF");
            TextView videoLabel = layout.findViewById(R.id.home_video_text);
            if (videoLabel != null)
                StudioUtils.setArrowText(videoLabel, TutorialDialogFragment.this.getString(R.string.video), "GIF");
            TextView recordLabel = layout.findViewById(R.id.home_record_text);
            if (recordLabel != null)
                StudioUtils.setArrowText(recordLabel, TutorialDialogFragment.this.getString(R.string.camera), "GIF");
            TextView screenRecordLabel = layout.findViewById(R.id.home_screen_record_text);
            if (screenRecordLabel != null)
                StudioUtils.setArrowText(screenRecordLabel, TutorialDialogFragment.this.getString(R.string.record_screen), "GIF");
            TextView liveLabel = layout.findViewById(R.id.live_photo_2_gif_text);
            if (liveLabel != null)
                StudioUtils.setArrowText(liveLabel, TutorialDialogFragment.this.getString(R.string.motion_photo), "GIF");
            TextView liveLabel2 = layout.findViewById(R.id.live_2_gif_txt);
            if (liveLabel2 != null)
                StudioUtils.setArrowText(liveLabel2, TutorialDialogFragment.this.getString(R.string.motion_photo), "GIF");
        }

        @Override
        public int getCount() {
            return tutorialLayouts.size();
        }

        @Override
        public Object instantiateItem(ViewGroup collection, int position) {
            ViewGroup layout = (ViewGroup) LayoutInflater.from(context).inflate(tutorialLayouts
                    .get(position), collection, false);

            collection.addView(layout);
            setHomeLabels(layout);

            DisplayMetrics displayMetrics = TutorialDialogFragment.this.getResources().getDisplayMetrics();
            int minDim = Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels);
            // dialog_width is a percentage. For example, 80 gives 0.8, and with a 1080 px short
            // side the width becomes 864 px.
            float newMaxSize = ((float) TutorialDialogFragment.this.getResources().getInteger(R.integer.dialog_width)) / 100;

            // Every page except the last gets either the tinted ad/pro buttons or the home-layout
            // treatment.
            if (position < tutorialLayouts.size() - 1) {
                ImageButton removeAdsButton = layout.findViewById(R.id.remove_ads);
                ImageButton updateToProButton = layout.findViewById(R.id.home_pro);
                // Pages with the remove-ads or pro button get white icons in both tint states.
                if (removeAdsButton != null || updateToProButton != null) {
                    int iconColor = TutorialDialogFragment.this.getResources().getColor(R.color.white);
                    if (removeAdsButton != null)
                        removeAdsButton.setImageDrawable(new TintStateDrawable(
                                removeAdsButton.getDrawable(), iconColor, iconColor));
                    if (updateToProButton != null) {
                        updateToProButton.setImageDrawable(new TintStateDrawable(
                                updateToProButton.getDrawable(), iconColor, iconColor));
                        TextView updateToProLabel = layout.findViewById(R.id.update_to_pro);
                        if (updateToProLabel != null)
                            updateToProLabel.setText(Html.fromHtml(TutorialDialogFragment.this.getString(R.string.pro)));
                        View bg = layout.findViewById(R.id.update_to_pro_bg);
                        if (bg != null) {
                            RelativeLayout.LayoutParams csl =
                                    (RelativeLayout.LayoutParams) bg.getLayoutParams();
                            csl.width = (int) (newMaxSize * minDim);
                            // -2 is WRAP_CONTENT.
                            csl.height = -2;
                            bg.setLayoutParams(csl);
                        }
                    }
                } else {
                    // The bottom padding leaves room below the home layout while ads are allowed.
                    // Without ads it is zero.
                    if (StudioUtils.adsAllowed) {
                        int height = context.getResources().getDimensionPixelSize(R.dimen.bottom_home_height);
                        if (!TutorialDialogFragment.this.getActivity().getResources().getBoolean(R.bool.isTablet)) {
                            DisplayMetrics dm = StudioUtils.getDisplayMetrics2(TutorialDialogFragment.this.getActivity());
                            float heightDp = dm.heightPixels / dm.density;
                            float widthDp = dm.widthPixels / dm.density;

                            // On short phones wider than 9:16, the smaller height is used. For
                            // example, 411x530 dp gives 530 < 550 and 0.78 > 0.5625. A 360x640 dp
                            // screen keeps the normal height.
                            if (heightDp < 550 && widthDp / heightDp > 0.5625f)
                                height = context.getResources().getDimensionPixelSize(R.dimen.bottom_home_height_small);
                        }

                        layout.setPadding(0, 0, 0, height);
                    }
                    else layout.setPadding(0, 0, 0, 0);

                    StudioUtils.adjustHomeLayout(TutorialDialogFragment.this.getActivity(), layout);
                    View video2gif = layout.findViewById(R.id.home_my_gif);
                    if (video2gif != null) video2gif.setVisibility(View.VISIBLE);

                }
            }

            View toolBarText = layout.findViewById(R.id.tools_tutorial);
            if (toolBarText != null) {
                // The toolbar caption is hidden on the last page. Other pages get the dialog
                // background and the same width rule as above.
                if (position == tutorialLayouts.size() - 1) {
                    toolBarText.setVisibility(View.GONE);
                }
                else {
                    toolBarText.setBackgroundResource(R.drawable.dialog_background);
                    LinearLayout.LayoutParams csl =
                            (LinearLayout.LayoutParams) toolBarText.getLayoutParams();
                    csl.width = (int) (newMaxSize * minDim);
                    csl.height = -2;
                    toolBarText.setLayoutParams(csl);
                }
            }


            return layout;
        }

        @Override
        public void destroyItem(ViewGroup collection, int position, Object view) {
            collection.removeView((View) view);
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            // Keys are the page views themselves, so identity is enough.
            return arg0 == arg1;
        }

    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
