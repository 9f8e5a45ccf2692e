/*
 * Quick-edit screen that loads the first selected GIF on a background thread and previews it in a
 * GifImageView. The user can change playback speed, rotation, flips, output scale and frame order,
 * and the settings then go to an export dialog. Frames are advanced by hand rather than by the
 * drawable's own timer: animHandler seeks the drawable to the next entry of frameOrder, and the
 * Transform frameListener runs on each draw, advancing frameIndex, drawing through previewMatrix
 * and raising needsRedraw so the next tick seeks again. Rotations and flips are written twice:
 * into previewMatrix about the GIF centre for display, and into frameMatrix about the origin,
 * which saveGif probes with a small marker bitmap to recover the orientation for export.
 * onCreateView must bind the views before loadGifAsync runs, and onDestroyView recycles the
 * drawable and the marker bitmap.
 */
package com.media.zatashima.studio.fragment;

import android.animation.Animator;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.media.zatashima.studio.StudioActivity;
import com.media.zatashima.studio.controller.DialogHelper;
import com.media.zatashima.studio.utils.StudioUtils;
import com.media.zatashima.studio.video.format.TimeFormatter;
import com.media.zatashima.studio.view.TintStateDrawable;
import com.media.zatashima.studio.view.TintedDrawable;
import com.media.zatashima.studio.view.ruler.ManualControlsWheel;
import com.media.zatashima.studio.view.seekbar.control.DiscreteSeekBar;

import java.io.File;
import java.util.ArrayList;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;
import pl.droidsonroids.gif.transforms.Transform;
import pro.gif.videotogif.gifeditor.gifmaker.R;

/**
 * Editing state lives in fields shared by UI callbacks, the two Handlers and the draw-time
 * Transform. Only the loader thread in loadGifAsync writes to them off the main thread, and it
 * hands the rest of its work to the UI thread through runOnUiThread.
 */
public class QuickEditFragment extends MenuFragment {

    /**
     * Created by the loader thread, shown in gifPreview, and recycled and set to null in
     * onDestroyView; the handlers and the speed listener check isRecycled before touching it.
     */
    GifDrawable gifDrawable = null;
    /**
     * Progress is a 1-based frame number; user moves are forwarded to frameHandler rather than
     * seeking directly.
     */
    DiscreteSeekBar frameSeekBar;
    /**
     * The activity's dialog controller, fetched in onCreate; saveGif opens the quick save dialog
     * through it.
     */
    DialogHelper exporter;
    /**
     * Debounces frame seek bar drags: each user change cancels pending messages and posts one
     * whose what field is the chosen 1-based frame.
     */
    private Handler frameHandler;
    /**
     * Only the first Uri is loaded.
     */
    private ArrayList<Uri> selectedUris;
    private View rootView;
    private boolean finished = false;
    /**
     * Set in loadGifAsync as total duration over frame count, e.g. 2000 ms over 20 frames gives
     * 100; the speed wheel rates its chosen interval against this value.
     */
    private float frameDelay = 0.0f;   // delay of a single frame in ms
    /**
     * Kept so the scale listener can post only the ratio of the new factor to this one.
     */
    private float scaleFactor = 1.0f;  // output scale chosen on the scale seekbar
    /**
     * Set to the GIF's centre after loading; every rotation, flip and scale posted to
     * previewMatrix uses it as the fixed point.
     */
    private final Point pivot = new Point();     // pivot for scale/rotate
    /**
     * -1 selects backward and 0 selects ping-pong looping in rebuildFrameOrder and
     * updateDirectionIcons.
     */
    private int direction = 1;         // 1 = forward
    /**
     * Toggled on each flip; saveGif uses these and rotationDegrees only when the marker pattern
     * matches none of the eight known patterns.
     */
    private boolean flipHorizontal;
    private boolean flipVertical;
    // Matrices
    private final Matrix previewMatrix = new Matrix();
    /**
     * previewMatrix above draws each frame on screen and also carries the scale bar factor and the
     * fit ratio. This one receives the same rotations and flips, but about the origin and with no
     * scaling, so saveGif can push a marker through it and read back the orientation.
     */
    private final Matrix frameMatrix = new Matrix();
    // Keep base scale to compute relative updates
    private float rotationDegrees = 0.0f;    // state for UI
    /**
     * Fit scale of the unrotated GIF, measured after loading and again on reset; later fit scales
     * are divided by it so previewMatrix only holds the change caused by rotation.
     */
    private float baseScale = 1.0f;
    /**
     * The ratio fitScale / baseScale already folded into previewMatrix; onDraw posts only the step
     * from this value to the new ratio.
     */
    private float currentScale = 1.0f;
    /**
     * Path resolved from the first selected Uri; saveGif checks free space against this file's
     * size and passes the path to the save dialog.
     */
    private String filePath = null;
    private int gifWidth;
    private int gifHeight;
    /**
     * A position in frameOrder, not a frame number. -1 means nothing has been drawn yet. onDraw
     * increments it before drawing, so code that only wants to redraw the current frame decrements
     * it first.
     */
    private int frameIndex = 0;
    private boolean playing = false;
    /**
     * Raised by onDraw after each drawn frame and cleared by animHandler when it seeks, so a seek
     * happens only after the previous frame has reached the canvas.
     */
    private boolean needsRedraw = false;
    /**
     * Frame numbers in playback order for the current direction; animHandler seeks to
     * frameOrder[frameIndex].
     */
    private final ArrayList<Integer> frameOrder = new ArrayList<>();
    private HorizontalScrollView mainButtonScroll;
    private DiscreteSeekBar scaleSeekBar;
    private ManualControlsWheel speedWheel;
    private GifImageView gifPreview;
    private View bottomContainer;
    private LinearLayout buttonsLayout;
    private ImageView forwardIcon;
    private ImageView backwardIcon;
    private ImageView loopIcon;
    private FrameLayout speedMenu;
    private FrameLayout rotateMenu;
    private FrameLayout scaleMenu;
    private FrameLayout directionMenu;
    /**
     * True once a sub-menu has been revealed and the button row resized; decides whether closing
     * animates the row back or just hides the menus.
     */
    private boolean subMenuOpen = false;
    private RelativeLayout controlBar;
    private ImageView controlButton;
    private TextView durationText;
    /**
     * A 3x3 marker with four coloured corners and transparent pixels elsewhere, built by the
     * loader thread and recycled in onDestroyView.
     */
    private Bitmap placeholderBitmap;
    /**
     * Attached when the button row animates from the main-edit height to the bar height to make
     * room for a sub-menu. The buttons are disabled for the duration so a tap cannot start another
     * resize, then re-enabled along with the divider background.
     */
    private final Animator.AnimatorListener collapseListener = new Animator.AnimatorListener() {

        @Override
        public void onAnimationStart(Animator animation) {
            setButtonsEnabled(false);
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            if (mainButtonScroll != null) {
                mainButtonScroll.setBackgroundResource(R.drawable.bottom_bar_divider_bg);
            }
            setButtonsEnabled(true);
        }

        @Override
        public void onAnimationCancel(Animator animation) {
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
        }
    };
    /**
     * Attached when the row animates back to the main-edit height. The sub-menus stay visible
     * during the animation and are hidden only at its end, after which the control bar background
     * returns to its no-menu state.
     */
    private final Animator.AnimatorListener expandListener = new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animation) {
            if (mainButtonScroll != null) {
                mainButtonScroll.setBackgroundColor(getResources().getColor(R.color.window_bg));
            }
            setButtonsEnabled(false);
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            hideSubMenus();
            updateControlBarBackground();
            setButtonsEnabled(true);
        }

        @Override
        public void onAnimationCancel(Animator animation) {
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
        }
    };
    /**
     * Shows the current 1-based frame number in the control bar.
     */
    private TextView countText;
    /**
     * Transform applied to every frame the GifDrawable draws
     */
    private final Transform frameListener = new Transform() {
        @Override
        public void onBoundsChange(Rect invalidateRect) {
        }

        // Runs on each draw of the drawable, whether that draw comes from animHandler's
        // seekToFrame or from an invalidate. frameIndex wraps to 0 past the end of frameOrder, so
        // the -1 left by loading or restarting becomes 0 on the first draw.
        @Override
        public void onDraw(Canvas canvas, Paint paint, Bitmap bitmap) {
            // Advance the frame index and draw the frame through the preview matrix
            frameIndex++;
            if (frameIndex >= frameOrder.size() || frameIndex < 0) frameIndex = 0;

            // Re-fits for the current rotation, since a quarter turn swaps the GIF's width and
            // height.
            float fitScale = computeFitScale(rotationDegrees);

            // Posts only the change in fit ratio. Example: baseScale 0.5 and a rotated fit of 0.4
            // give delta 0.8 and currentScale 0.8; rotating back gives fit 0.5, delta 1 / 0.8 =
            // 1.25 and currentScale 1, which undoes the change.
            float delta = fitScale / baseScale / currentScale;
            StudioUtils.logMessage("TAG", "scale: " + delta);
            previewMatrix.postScale(delta, delta, pivot.x, pivot.y);
            currentScale = fitScale / baseScale;

            canvas.drawBitmap(bitmap, previewMatrix, paint);

            // Signals animHandler that this frame is on screen, so its next tick may seek onward.
            needsRedraw = true;
        }
    };
    /**
     * Steps through frameOrder while playing, using the delay chosen on the speed wheel
     */
    private final Handler animHandler = new Handler(Looper.getMainLooper()) {
        // Only message 0 is handled. Each tick reads the interval from the speed wheel (progress
        // times 10 ms, so 8 gives 80 ms) and reposts itself with that delay. The loop runs until
        // stopPlayback, a wheel or scale drag, or rebuildFrameOrder removes message 0.
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                int delay = (int) (speedWheel.getCurrentProgress() * 10);
                if (needsRedraw) {
                    // Clears queued ticks so that only the one posted below stays pending.
                    animHandler.removeCallbacksAndMessages(null);
                    needsRedraw = false;
                    if (gifDrawable != null && !gifDrawable.isRecycled()) {
                        // frameIndex is -1 right after rebuildFrameOrder restarts playback; in
                        // that case this tick seeks nothing.
                        if (frameIndex < frameOrder.size() && frameIndex >= 0) {
                            int idx = frameOrder.get(frameIndex);
                            gifDrawable.seekToFrame(idx);
                        }
                    }
                }
                animHandler.sendEmptyMessageDelayed(0, delay);
            }
        }
    };

    private void tintIcons() {
    }

    /**
     * Gray background while a sub-menu is open, the plain one otherwise; called after every
     * bottom-bar click and at the end of the expand animation.
     */
    private void updateControlBarBackground() {
        controlBar.setBackgroundResource(subMenuOpen ?
                R.drawable.control_bar_gray_bg :
                R.drawable.control_bar_bg);
    }

    /**
     * Maps a frame number back to its position in frameOrder. The first match wins, so in loop
     * mode a frame listed on both the way up and the way down resolves to its upward position; a
     * frame that is not present leaves frameIndex unchanged.
     */
    private void setCurrentFrameIndex(int currentFrame) {
        for (int i = 0; i < frameOrder.size(); i++) {
            if (frameOrder.get(i) == currentFrame) {
                frameIndex = i;
                return;
            }
        }
    }

    /**
     * Enables or disables every child of the bottom button row; does nothing before the row is
     * bound.
     */
    private void setButtonsEnabled(boolean isEnabled) {
        if (buttonsLayout != null) {
            for (int i = 0; i < buttonsLayout.getChildCount(); i++) {
                View child = buttonsLayout.getChildAt(i);
                if (child != null) {
                    child.setEnabled(isEnabled);
                }
            }
        }
    }

    /**
     * First syncs the seek bar and counters with the frame on screen, then slides the control bar
     * open or closed, scaling vertically about its bottom edge. Requires gifDrawable to be loaded,
     * since the total frame count is read from it.
     */
    private void animateControlBar(boolean isOpening, boolean isAnimate) {
        int currentFrame = frameIndex >= 0 ? frameOrder.get(frameIndex) : -1;
        // Seek bar positions are 1-based, so frame 0 is shown as 1. frameIndex must be a valid
        // position in frameOrder here, or -1 before the first draw.
        frameSeekBar.setProgress(currentFrame >= 0 ? currentFrame + 1 : 1);
        countText.setText(String.valueOf(frameSeekBar.getProgress()));
        totalText.setText(String.valueOf(gifDrawable.getNumberOfFrames()));
        // Skips the animation when the bar is already visible while opening, or already gone while
        // closing; the counters above are still refreshed.
        if (controlBar.getVisibility() == View.VISIBLE && isOpening ||
                controlBar.getVisibility() == View.GONE && !isOpening) {
            return;
        }
        Animation anim;
        if (isOpening) {
            anim = new ScaleAnimation(1.0f, 1.0f, 0.0f, 1.0f,
                    Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 1.0f);
            anim.setDuration(getResources().getInteger(R.integer.short_animation_open));
            controlBar.setVisibility(View.VISIBLE);
            getView().findViewById(R.id.divider).setVisibility(View.GONE);
        } else {
            // Kept visible so the shrink animation shows; the bar becomes GONE, and the divider
            // reappears, only when the animation ends.
            controlBar.setVisibility(View.VISIBLE);
            anim = new ScaleAnimation(1.0f, 1.0f, 1.0f, 0.0f,
                    Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 1.0f);
            anim.setDuration(getResources().getInteger(R.integer.short_animation_open));
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    controlBar.setVisibility(View.GONE);
                    getView().findViewById(R.id.divider).setVisibility(View.VISIBLE);
                }


                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
        }
        controlBar.startAnimation(anim);
        updateControlBarBackground();
    }


    /**
     * Returns the largest scale at which the GIF, turned by forRotation degrees, fits inside the
     * preview's parent minus the bottom bar height. Quarter turns (90, 270, -90, -270) swap width
     * and height because (deg / 90) % 2 is non-zero for them, while 0 and ±180 leave them as they
     * are.
     */
    private float computeFitScale(float forRotation) {
        int w = gifWidth, h = gifHeight;
        if ((forRotation / 90f) % 2 != 0) {
            w = gifHeight;
            h = gifWidth;
        }

        View availContainer = (View) gifPreview.getParent();
        availContainer.measure(0,0);
        // getWidth and getHeight return the laid-out size, so the result depends on the parent
        // having been laid out.
        int availW = availContainer.getWidth();
        int availH = availContainer.getHeight();
        int bottomBarSize = getResources().getDimensionPixelSize(R.dimen.bottom_bar_height_main_edit);
        availH -= bottomBarSize;
        float sW = availW / (float) w;
        float sH = availH / (float) h;
        // Picks the smaller ratio: when the space is relatively narrower than the GIF, width
        // limits. Example: 1080x1500 of space and a 500x250 GIF give 0.72 <= 2, so sW = 2.16 is
        // returned rather than sH = 6.
        return availW / (float) availH <= w / (float) h ? sW : sH;
    }

    // convert single ARGB pixel to channel index
    private int colorToIndex(int color) {
        switch (color) {
            case Color.WHITE:
                return 1;
            case Color.RED:
                return 2;
            case Color.GREEN:
                return 3;
            case Color.BLUE:
                return 4;
            default:
                return 0;
        }
    }

    /**
     * Clears both playback flags and removes the pending tick so no further seeks are issued, then
     * shows the play button and opens the control bar.
     */
    private void stopPlayback(boolean manual) {
        playing = false;
        needsRedraw = false;
        if (animHandler.hasMessages(0)) {
            animHandler.removeMessages(0);
        }
        updatePlayButton(playing, manual);
    }

    /**
     * The control bar is opened whenever playback stops and closed when it starts; the play
     * overlay is hidden only while playing.
     */
    final void updatePlayButton(boolean isPlaying, boolean isAnimate) {
        animateControlBar(!isPlaying, isAnimate);
        if (isPlaying) {
            controlButton.setVisibility(View.GONE);
        } else {
            controlButton.setVisibility(View.VISIBLE);
            controlButton.setImageResource(R.drawable.ic_play);
        }
    }

    // rebuild frame list according to current direction
    private void rebuildFrameOrder() {
        // Pauses the tick loop while frameOrder is replaced, since handleMessage indexes into it.
        if (playing && animHandler.hasMessages(0))
            animHandler.removeMessages(0);
        frameOrder.clear();
        switch (direction) {
            case -1: // backward
                for (int i = gifDrawable.getNumberOfFrames() - 1; i >= 0; i--) frameOrder.add(i);
                break;
            // Ping-pong order that does not repeat the end frames, so wrapping back to the start
            // never shows them twice: 4 frames give 0,1,2,3,2,1. With 1 or 2 frames the return leg
            // is empty, giving 0 or 0,1.
            case 0: // loop
                for (int i = 0; i < gifDrawable.getNumberOfFrames(); i++) frameOrder.add(i);
                for (int i = gifDrawable.getNumberOfFrames() - 2; i > 0; i--) frameOrder.add(i);
                break;
            case 1: // forward
                for (int i = 0; i < gifDrawable.getNumberOfFrames(); i++) frameOrder.add(i);
                break;
        }
        // When playing, restarts at -1 so that onDraw's increment lands on position 0, and resumes
        // the ticks.
        if (playing) {
            frameIndex = -1;
            animHandler.sendEmptyMessage(0);
        }
    }

    /**
     * Deselects all bottom buttons, hides all four sub-menus and marks none as open.
     */
    private void hideSubMenus() {
        for (int i = 0; i < buttonsLayout.getChildCount(); i++) {
            buttonsLayout.getChildAt(i).setSelected(false);
        }
        speedMenu.setVisibility(View.GONE);
        rotateMenu.setVisibility(View.GONE);
        scaleMenu.setVisibility(View.GONE);
        directionMenu.setVisibility(View.GONE);
        subMenuOpen = false;
    }

    /**
     * The save action stays hidden for the whole attempt. It is shown again when space runs short
     * or when the dialog's callback runs.
     */
    private void saveGif() {
        ((StudioActivity) getActivity()).setMenuItemVisible(R.id.action_save, false);
        // require free space of twice the input file size
        if (!StudioUtils.hasEnoughSpace(StudioUtils.savePath,
                new File(filePath).length() * 2)) {
            Toast.makeText(
                    getActivity(),
                    R.string.Not_enough_space_in_device_storage_delete_some_files_and_try_again,
                    Toast.LENGTH_LONG).show();
            ((StudioActivity) getActivity()).setMenuItemVisible(R.id.action_save, true);
        } else {
            // Also opens the control bar and shows the play button, through updatePlayButton.
            stopPlayback(false);
            // Draw the marker bitmap through the output matrix and match the resulting
            // colour pattern against the known rotation/flip combinations
            Bitmap bm = Bitmap.createBitmap(6, 6, Bitmap.Config.ARGB_8888);
            // The origin is moved to the middle of the 6x6 bitmap, so any quarter turn or flip of
            // the 3x3 marker about the origin still lands inside it.
            Canvas holderCanvas = new Canvas();
            holderCanvas.setBitmap(bm);
            holderCanvas.translate(3.0f, 3.0f);
            holderCanvas.drawBitmap(placeholderBitmap, frameMatrix, null);
            // Read row by row, the order in which the four coloured pixels appear encodes the
            // orientation. Unchanged they read white, red, green, blue, giving 1,2,3,4. After one
            // clockwise turn, (x,y) becomes (-y,x): green lands at (0,3), white at (2,3), blue at
            // (0,5) and red at (2,5), giving 3,1,4,2.
            int[] pixels = new int[bm.getWidth() * bm.getHeight()];
            bm.getPixels(pixels, 0, bm.getWidth(), 0, 0, bm.getWidth(), bm.getHeight());
            bm.recycle();
            // Only non-zero, that is non-transparent, pixels are collected, in reading order, into
            // four slots.
            int fullColors[] = new int[4];
            int colorCounter = 0;
            for (int p : pixels) {
                if (p != 0) {
                    fullColors[colorCounter] = (colorToIndex(p));
                    colorCounter++;
                }
            }
            int currentSheet = -1;
            // Compares against the eight rows of StudioUtils.transformColorPatterns. The first
            // full match selects the export rotation and flip flags from the same row of
            // transformSettings.
            for (int i = 0; i < 8; i++) {
                if (fullColors[0] == StudioUtils.transformColorPatterns[i][0] &&
                        fullColors[1] == StudioUtils.transformColorPatterns[i][1] &&
                        fullColors[2] == StudioUtils.transformColorPatterns[i][2] &&
                        fullColors[3] == StudioUtils.transformColorPatterns[i][3]) {
                    currentSheet = i;
                    break;
                }
            }
            // Without a match, the tracked rotationDegrees and flip flags are exported as they
            // are.
            int rotation = (int) rotationDegrees;
            boolean useH = flipHorizontal;
            boolean useV = flipVertical;
            if (currentSheet >= 0) {
                rotation = StudioUtils.transformSettings[currentSheet][0];
                useH = StudioUtils.transformSettings[currentSheet][1] == 1;
                useV = StudioUtils.transformSettings[currentSheet][2] == 1;
            }

            // The output size is the unrotated GIF size times the scale bar factor, e.g. 400x300
            // at 50 gives 200x150.
            float scaleDelta = scaleSeekBar.getProgress() / 100f;

            exporter.showQuickSaveDialog((dialog, which) -> {
                        ((StudioActivity) getActivity()).setMenuItemVisible(R.id.action_save, true);
                    },
                    filePath,
                    gifDrawable.getNumberOfFrames(),
                    (int) speedWheel.getCurrentProgress(),
                    useH,
                    useV,
                    scaleDelta,
                    (int) (gifWidth * scaleDelta),
                    (int) (gifHeight * scaleDelta),
                    rotation,
                    nightMode
            );
        }
    }

    private void onSubMenuOpened() {
    }

    /**
     * Binds the control bar's counters and seek bar. A user drag posts a message with what = value
     * after 15 ms and drops any earlier pending one, so a fast drag causes one seek once the
     * movement pauses.
     */
    private void bindSeekBars() {
        if (controlBar != null) {
            countText = controlBar.findViewById(R.id.text_count);

            totalText = controlBar.findViewById(R.id.text_total);
            frameSeekBar = controlBar.findViewById(R.id.control_seekbar);
            frameSeekBar.setOnProgressChangeListener(new DiscreteSeekBar.OnProgressChangeListener() {
                @Override
                public void onStopTrackingTouch(DiscreteSeekBar seekBar) {

                }

                @Override
                public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {

                    if (frameHandler != null  && fromUser) {
                        frameHandler.removeCallbacksAndMessages(null);
                        frameHandler.sendEmptyMessageDelayed(value, 15);
                    }
                }

                @Override
                public void onTrackingCancelled(DiscreteSeekBar seekBar) {

                }

                @Override
                public void onStartTrackingTouch(DiscreteSeekBar seekBar) {

                }
            });

            // msg.what is the 1-based frame: value 1 seeks frame 0. frameIndex moves to that
            // frame's place in frameOrder so playback resumes from it.
            frameHandler = new Handler(msg -> {
                countText.setText(String.valueOf(msg.what));
                if (gifDrawable != null && !gifDrawable.isRecycled()) {
                    gifDrawable.seekToFrame(msg.what - 1);
                    setCurrentFrameIndex(msg.what - 1);
                }
                return true;
            });
        }
    }

    /**
     * Gives each bottom button a quarter of the usable width. On screens 599dp or wider, 12.5% of
     * the width is first padded on each side: 1600 px gives padding 200 and buttons 300 wide,
     * while a 1080 px phone gets buttons 270 wide.
     */
    private void layoutBottomButtons() {

        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        int itemWidth;
        if (getResources().getConfiguration().screenWidthDp >= 599) {

            int padding = (int) (getResources().getDisplayMetrics().widthPixels * 0.125f);
            itemWidth = (int) ((screenWidth - (padding * 2)) / 4f);
            buttonsLayout.setPadding(padding, 0, padding, 0);
        } else {
            itemWidth = (int) (screenWidth / 4f);
        }

        mainButtonScroll.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        for (int i = 0; i < buttonsLayout.getChildCount(); i++) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) buttonsLayout.getChildAt(i).getLayoutParams();
            params.width = itemWidth;
            buttonsLayout.getChildAt(i).setLayoutParams(params);
        }
    }

    /**
     * Decodes the GIF off the main thread, then sets up the view, sizes and speed UI on the main
     * thread. A failure on either thread logs the error, shows a toast and leaves the screen
     * through canHandleBack.
     */
    private void loadGifAsync() {
        // Start time, used later to keep the bottom bar hidden until at least 250 ms after loading
        // began.
        long current = System.currentTimeMillis();
        Thread loader = new Thread(() -> {
            try {
                filePath = StudioUtils.getPathFromUri(getActivity(), selectedUris.get(0));
                gifDrawable = new GifDrawable(filePath);

                // -1 so that the first onDraw moves to position 0.
                frameIndex = -1;

                // Prepare placeholder bitmap for color detection
                placeholderBitmap = Bitmap.createBitmap(3, 3, Bitmap.Config.ARGB_8888);
                // Four opaque corners in distinct colours, transparent elsewhere; saveGif draws
                // this through frameMatrix to recover the orientation.
                int[] placeholder = {Color.WHITE, Color.TRANSPARENT, Color.RED,
                        Color.TRANSPARENT, Color.TRANSPARENT, Color.TRANSPARENT,
                        Color.GREEN, Color.TRANSPARENT, Color.BLUE};
                placeholderBitmap.setPixels(placeholder, 0, 3, 0, 0, 3, 3);

                getActivity().runOnUiThread(() -> {
                    try {
                        // The Transform is installed before the drawable is shown, so every frame
                        // is drawn through previewMatrix.
                        gifDrawable.seekToFrame(0);
                        gifDrawable.setTransform(frameListener);
                        gifPreview.setImageDrawable(gifDrawable);
                        gifDrawable.seekToFrame(0);
                        gifPreview.setVisibility(View.VISIBLE);

                        gifWidth = gifDrawable.getIntrinsicWidth();
                        gifHeight = gifDrawable.getIntrinsicHeight();
                        pivot.set(gifWidth / 2, gifHeight / 2);

                        gifPreview.measure(0, 0);

                        // Measured for rotation 0; later fits are expressed relative to it.
                        baseScale = computeFitScale(0);
                        // Average delay per frame. Example: 2000 ms over 20 frames gives 100 ms,
                        // so previousSpeed is 10, the wheel is set to the entry found for 10, and
                        // the label reads 100ms(10.00f/s), since 100 / 10 = 10.
                        frameDelay = gifDrawable.getDuration() / (float) gifDrawable.getNumberOfFrames();
                        int previousSpeed = (int) (frameDelay) / 10;
                        speedWheel.setSelectedItem(StudioUtils.findSpeedIndex((float) previousSpeed));

                        String time = TimeFormatter.formatDuration(gifDrawable.getDuration());
                        durationText.setText(getString(R.string.duration) + " " + time + " - " + previousSpeed * 10 + "ms" + "(" + String.format("%.2f", 100f / previousSpeed) + "f/s)");
                        // Halts the drawable's own animation; frames then change only through
                        // seeks.
                        gifDrawable.stop();

                        Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.scale_up);
                        anim.setInterpolator(StudioUtils.createInterpolator());
                        anim.setAnimationListener(new ProgressResetListener(this));
                        previewMatrix.reset();

                        // Builds the forward order; playing is still false here, so no tick loop
                        // starts.
                        rebuildFrameOrder();

                        TextView scaleText = scaleMenu.findViewById(R.id.text_count);
                        scaleText.setText("100%" + "(" + gifWidth + "x" + gifHeight + ")");

                        long t = System.currentTimeMillis() - current;

                        long delayWait = 250;

                        // Shows the bottom bar with the scale-up animation at once if loading took
                        // more than 250 ms, otherwise after the remainder: 100 ms elapsed waits
                        // 150 ms more.
                        if (t > delayWait) {
                            bottomContainer.setVisibility(View.VISIBLE);
                            bottomContainer.startAnimation(anim);
                        } else {
                            new Handler().postDelayed(() -> {
                                bottomContainer.setVisibility(View.VISIBLE);
                                bottomContainer.startAnimation(anim);
                            }, delayWait - t);
                        }
                        ((StudioActivity) getActivity()).hidePreview(100, true);
                    } catch (Exception e) {
                        StudioUtils.logError(e);
                        Toast.makeText(getActivity(), R.string.error_pay, Toast.LENGTH_LONG).show();
                        canHandleBack();
                    }
                });
            } catch (Exception e) {
                StudioUtils.logError(e);
                getActivity().runOnUiThread(() -> {
                    Toast.makeText(getActivity(), R.string.error_pay, Toast.LENGTH_LONG).show();
                    canHandleBack();
                });
            }
        });
        loader.setPriority(Thread.MAX_PRIORITY);
        loader.start();
    }

    private TextView totalText;

    /**
     * Pads the scale menu on wide screens and installs the listener that applies scale changes to
     * previewMatrix and shows the resulting output size.
     */
    private void setupScaleSeekBar() {
        if (getResources().getConfiguration().smallestScreenWidthDp >= 599) {
            int padding = (int) (getResources().getDisplayMetrics().widthPixels * 0.125f);
            scaleMenu.setPadding(padding, 0, padding, 0);
        } else {
            scaleMenu.setPadding(0, 0, 0, 0);
        }
        TextView scaleText = scaleMenu.findViewById(R.id.text_count);
        scaleText.setText("100%" + "(" + gifWidth + "x" + gifHeight + ")");
        scaleSeekBar.setOnProgressChangeListener(new DiscreteSeekBar.OnProgressChangeListener() {
            @Override
            public void onStopTrackingTouch(DiscreteSeekBar seekBar) {
                // Resumes the ticks paused in onStartTrackingTouch; frameIndex is stepped back so
                // the next onDraw increment lands on the same position.
                if (playing) {
                    frameIndex--;
                    animHandler.sendEmptyMessage(0);
                }
            }

            @Override
            public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
                if (!fromUser) return;
                // relative update: multiply current matrix by new/old factor, with pivot coords
                float targetScale = value / 100f;
                // Posts the ratio of new to old factor, so the total stays value / 100: going from
                // 100 to 50 posts 0.5, then from 50 to 75 posts 1.5, for 0.75 overall.
                previewMatrix.postScale(targetScale / scaleFactor, targetScale / scaleFactor, pivot.x, pivot.y);
                scaleFactor = value / 100f;
                if (gifPreview != null) {
                    // Redraws the current frame: onDraw adds back the one taken off here.
                    frameIndex--;
                    gifPreview.invalidate();
                }
                // The label swaps width and height for quarter turns and rounds each down to even:
                // a 301x200 GIF at 50% shows 150x100, and at 75% its width of 225 becomes 224,
                // giving 224x150.
                int w = gifWidth;
                int h = gifHeight;
                if ((rotationDegrees / 90f) % 2 != 0) {
                    w = gifHeight;
                    h = gifWidth;
                }
                w = (int) (targetScale * w);
                h = (int) (targetScale * h);
                w = (w % 2 == 0 ? w : w - 1);
                h = (h % 2 == 0 ? h : h - 1);
                String size = w + "x" + h;
                scaleText.setText(value + "%" + "(" + size + ")");
            }

            @Override
            public void onTrackingCancelled(DiscreteSeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(DiscreteSeekBar seekBar) {
                if (playing && animHandler.hasMessages(0))
                    animHandler.removeMessages(0);
            }
        });
    }

    /**
     * Pads the speed menu on wide screens, loads the wheel's values and installs the listener that
     * turns a wheel position into a frame interval.
     */
    private void setupSpeedWheel() {
        if (getResources().getConfiguration().smallestScreenWidthDp >= 599) {
            int padding = (int) (getResources().getDisplayMetrics().widthPixels * 0.125f);
            speedMenu.setPadding(padding, 0, padding, 0);
        }
        durationText = speedMenu.findViewById(R.id.text_count);

        if (speedWheel != null) {
            speedWheel.setValues(StudioUtils.speedValues);
            speedWheel.setLinesCountBetweenMainDividerLines(4);

            speedWheel.setOnProgressChangeListener(new ManualControlsWheel.ProgressChangeListener() {
                @Override
                public void onProgressStarted(float position) {
                    // Pauses the ticks while the wheel is being dragged; onProgressStopped
                    // restarts them.
                    if (playing && animHandler.hasMessages(0))
                        animHandler.removeMessages(0);
                }

                @Override
                public void onProgressChanged(float progress) {
                    if (gifDrawable == null || gifDrawable.isRecycled()) return;
                    // Recomputes frameDelay if the wheel moves while it is still 0.
                    if (frameDelay == 0) frameDelay = gifDrawable.getDuration() / (float) gifDrawable.getNumberOfFrames();
                    // Each wheel unit is 10 ms per frame. The value passed to setSpeed is that
                    // interval over the native frameDelay, e.g. 200 ms over 100 ms gives 2. The
                    // label shows frame count times interval as the total time and 1000 / interval
                    // as frames per second.
                    int interval = (int) (progress * 10);
                    float newSpeed = interval / frameDelay;
                    gifDrawable.setSpeed(newSpeed);
                    // update UI time display
                    String time = TimeFormatter.formatDuration(gifDrawable.getNumberOfFrames() * interval);

                    durationText.setText(getString(R.string.duration) + " " + time + " - " + interval + "ms" + "(" + String.format("%.2f", 1000 / (float) interval) + "f/s)");

                }

                @Override
                public void onProgressStopped(float progress) {
                    // Re-seeks the current position and restarts the ticks paused in
                    // onProgressStarted.
                    if (playing) {
                        int idx = frameOrder.get(frameIndex);
                        gifDrawable.seekToFrame(idx);
                        animHandler.sendEmptyMessage(0);
                    }
                }
            });
        }
    }

    /**
     * needsRedraw starts true so the first tick seeks at once instead of waiting for a draw.
     */
    private void startPlayback() {
        playing = true;
        needsRedraw = true;
        animHandler.sendEmptyMessage(0);
        updatePlayButton(playing, true);
    }

    private void togglePlayback() {
        if (playing) {
            stopPlayback(true);
        } else {
            startPlayback();
        }
    }

    /**
     * Shared by the play button and the preview itself, so tapping either toggles playback.
     */
    private final View.OnClickListener toggleClickListener = v -> togglePlayback();

    /**
     * Tints the top compound drawable (index 1) of each bottom button label, and the direction
     * icons, with the active colour. In night mode the rotate and flip icons get a state drawable
     * with white as its second colour; otherwise they get the plain tint.
     */
    private void tintIconsInternal() {
        TextView speed = rootView.findViewById(R.id.bottom_q_edit_speed_txt);
        TextView rotate = rootView.findViewById(R.id.bottom_q_edit_rotate_txt);
        TextView scale = rootView.findViewById(R.id.bottom_q_edit_scale_txt);
        TextView reset = rootView.findViewById(R.id.bottom_q_edit_reset_txt);
        TextView direction = rootView.findViewById(R.id.bottom_q_direction_txt);
        ImageView cropFlipHoriSub = rootView.findViewById(R.id.crop_flip_h_txt);
        ImageView cropFlipVertSub = rootView.findViewById(R.id.crop_flip_v_txt);
        ImageView rotateCcw = rootView.findViewById(R.id.crop_rotate_ccw_txt);
        ImageView rotateCw = rootView.findViewById(R.id.crop_rotate_cw_txt);
        int colorActive = getResources().getColor(R.color.active_color);
        speed.setCompoundDrawablesWithIntrinsicBounds(null, new TintedDrawable(
                speed.getCompoundDrawables()[1], colorActive), null, null);
        rotate.setCompoundDrawablesWithIntrinsicBounds(null, new TintedDrawable(
                rotate.getCompoundDrawables()[1], colorActive), null, null);
        scale.setCompoundDrawablesWithIntrinsicBounds(null, new TintedDrawable(
                scale.getCompoundDrawables()[1], colorActive), null, null);
        reset.setCompoundDrawablesWithIntrinsicBounds(null, new TintedDrawable(
                reset.getCompoundDrawables()[1], colorActive), null, null);
        direction.setCompoundDrawablesWithIntrinsicBounds(null, new TintedDrawable(
                direction.getCompoundDrawables()[1], colorActive), null, null);

        if (nightMode) {
            int colorWhite = getActivity().getResources().getColor(R.color.white);
            rotateCw.setImageDrawable(new TintStateDrawable(
                    rotateCw.getDrawable(), colorActive, colorWhite));
            rotateCcw.setImageDrawable(new TintStateDrawable(
                    rotateCcw.getDrawable(), colorActive, colorWhite));
            cropFlipVertSub.setImageDrawable(new TintStateDrawable(
                    cropFlipVertSub.getDrawable(), colorActive, colorWhite));
            cropFlipHoriSub.setImageDrawable(new TintStateDrawable(
                    cropFlipHoriSub.getDrawable(), colorActive, colorWhite));
        } else {
            rotateCw.setImageDrawable(new TintedDrawable(
                    rotateCw.getDrawable(), colorActive));
            rotateCcw.setImageDrawable(new TintedDrawable(
                    rotateCcw.getDrawable(), colorActive));
            cropFlipVertSub.setImageDrawable(new TintedDrawable(
                    cropFlipVertSub.getDrawable(), colorActive));
            cropFlipHoriSub.setImageDrawable(new TintedDrawable(
                    cropFlipHoriSub.getDrawable(), colorActive));
        }
        backwardIcon.setImageDrawable(new TintedDrawable(
                backwardIcon.getDrawable(), colorActive));
        loopIcon.setImageDrawable(new TintedDrawable(
                loopIcon.getDrawable(), colorActive));
        forwardIcon.setImageDrawable(new TintedDrawable(
                forwardIcon.getDrawable(), colorActive));
    }

    @Override
    public void releaseResources() {
    }

    /**
     * Leaves the screen at most once, guarded by finished: it rewinds the drawable, dismisses the
     * progress dialog and shows the previous fragment with the activity's current spinner index.
     * It returns true on every call, including repeats.
     */
    @Override
    public boolean canHandleBack() {
        if (!finished) {
            if (gifDrawable != null && !gifDrawable.isRecycled()) {
                gifDrawable.reset();
            }
            ((StudioActivity) getActivity()).getDialogController().getProgressDialog().dismiss();
            Bundle args = new Bundle();
            args.putInt("current_screen", ((StudioActivity) getActivity()).getSelectedSpinnerIndex());
            ((StudioActivity) getActivity()).showFragment(((StudioActivity) getActivity()).getPreviousFragmentType(), args);
            finished = true;
        }
        return true;
    }

    /**
     * Selects exactly the icon matching direction; any other value leaves the icons unchanged.
     */
    public void updateDirectionIcons() {
        switch (direction) {
            case -1: //backward
                backwardIcon.setSelected(true);
                loopIcon.setSelected(false);
                forwardIcon.setSelected(false);
                break;
            case 0:  //loop
                backwardIcon.setSelected(false);
                loopIcon.setSelected(true);
                forwardIcon.setSelected(false);
                break;
            case 1: //forward
                backwardIcon.setSelected(false);
                loopIcon.setSelected(false);
                forwardIcon.setSelected(true);
                break;
        }
    }

    @Override
    public void onActionBarClick(View view) {
    }

    /**
     * The speed, rotate, scale and direction buttons share one pattern. Tapping the button whose
     * menu is showing closes it, animating the row back through expandListener if a menu counted
     * as open. Tapping another hides the current menu and reveals the new one, resizing the row
     * through collapseListener only when no menu was open.
     */
    @Override
    public void onBottomBarOnClick(View view) {
        try {
            int mainEditHeight = getResources().getDimensionPixelSize(R.dimen.bottom_bar_height_main_edit);
            int barHeight = getResources().getDimensionPixelSize(R.dimen.bottom_bar_height);
            int id = view.getId();
            if (id == R.id.bottom_q_edit_speed) {
                if (speedMenu.getVisibility() == View.VISIBLE) {
                    if (subMenuOpen) {
                        StudioUtils.animateHeightWithListener(buttonsLayout, barHeight, mainEditHeight, expandListener);
                        tintIcons();
                    } else {
                        hideSubMenus();
                    }
                    view.setSelected(false);
                } else {
                    if (!subMenuOpen) {
                        StudioUtils.animateHeightWithListener(buttonsLayout, mainEditHeight, barHeight, collapseListener);
                        onSubMenuOpened();
                    }
                    hideSubMenus();
                    int[] viewCoords = new int[2];
                    view.getLocationOnScreen(viewCoords);
                    // The reveal starts at the tapped button's horizontal centre on screen.
                    StudioUtils.revealViewAt(speedMenu, viewCoords[0] + (view.getWidth() / 2));
                    view.setSelected(true);
                    if (speedWheel != null) {
                        speedWheel.postDelayed(() -> {
                            if (speedWheel != null) speedWheel.invalidate();
                        }, 150);
                    }
                    subMenuOpen = true;
                }
            } else if (id == R.id.bottom_q_edit_rotate) {
                if (rotateMenu.getVisibility() == View.VISIBLE) {
                    if (subMenuOpen) {
                        StudioUtils.animateHeightWithListener(buttonsLayout, barHeight, mainEditHeight, expandListener);
                        tintIcons();
                    } else {
                        hideSubMenus();
                    }
                    view.setSelected(false);
                } else {
                    if (!subMenuOpen) {
                        StudioUtils.animateHeightWithListener(buttonsLayout, mainEditHeight, barHeight, collapseListener);
                        onSubMenuOpened();
                    }
                    hideSubMenus();
                    int[] viewCoords = new int[2];
                    view.getLocationOnScreen(viewCoords);
                    StudioUtils.revealViewAt(rotateMenu, viewCoords[0] + (view.getWidth() / 2));
                    view.setSelected(true);
                    subMenuOpen = true;
                }
            } else if (id == R.id.bottom_q_edit_scale) {
                if (scaleMenu.getVisibility() == View.VISIBLE) {
                    if (subMenuOpen) {
                        StudioUtils.animateHeightWithListener(buttonsLayout, barHeight, mainEditHeight, expandListener);
                        tintIcons();
                    } else {
                        hideSubMenus();
                    }
                    view.setSelected(false);
                } else {
                    if (!subMenuOpen) {
                        StudioUtils.animateHeightWithListener(buttonsLayout, mainEditHeight, barHeight, collapseListener);
                        onSubMenuOpened();
                    }
                    hideSubMenus();
                    int[] viewCoords = new int[2];
                    view.getLocationOnScreen(viewCoords);
                    StudioUtils.revealViewAt(scaleMenu, viewCoords[0] + (view.getWidth() / 2));
                    view.setSelected(true);
                    subMenuOpen = true;
                }
            } else if (id == R.id.bottom_q_direction) {
                if (directionMenu.getVisibility() != View.VISIBLE) {
                    if (!subMenuOpen) {
                        StudioUtils.animateHeightWithListener(buttonsLayout, mainEditHeight, barHeight, collapseListener);
                        onSubMenuOpened();
                    }
                    hideSubMenus();
                    StudioUtils.revealView(directionMenu);
                    view.setSelected(true);
                    subMenuOpen = true;
                    updateDirectionIcons();
                } else {
                    if (subMenuOpen) {
                        StudioUtils.animateHeightWithListener(buttonsLayout, barHeight, mainEditHeight, expandListener);
                        tintIcons();
                    } else {
                        hideSubMenus();
                    }
                    view.setSelected(false);
                }
            } else if (id == R.id.bottom_q_edit_reset) {
                // Restores the loaded state: the speed wheel returns to the GIF's own delay, the
                // drawable speed to 1 and the scale to 100%. Both matrices lose their rotations
                // and flips, the order returns to forward, and frame 0 is shown with playback
                // stopped.
                for (int i = 0; i < buttonsLayout.getChildCount(); i++) {
                    buttonsLayout.getChildAt(i).setSelected(false);
                }
                if (subMenuOpen) {
                    StudioUtils.animateHeightWithListener(buttonsLayout, barHeight, mainEditHeight, expandListener);
                    tintIcons();
                } else {
                    hideSubMenus();
                }
                int previousSpeed = (int) (frameDelay) / 10;
                speedWheel.setSelectedItem(StudioUtils.findSpeedIndex((float) previousSpeed));
                frameSeekBar.setProgress(1);
                gifDrawable.setSpeed(1f);
                scaleSeekBar.setProgress(100);
                ((TextView) scaleMenu.findViewById(R.id.text_count)).setText("100%" + "(" + gifWidth + "x" + gifHeight + ")");
                rotationDegrees = 0.0f;
                scaleFactor = 1.0f;
                // Measured again so that later fit ratios start from the current layout.
                baseScale = computeFitScale(0);
                currentScale = 1.0f;
                frameMatrix.reset();
                previewMatrix.reset();
                direction = 1;
                rebuildFrameOrder();
                if (gifPreview != null) {
                    gifDrawable.seekToFrame(0);
                    gifPreview.invalidate();
                }
                frameIndex = 0;
                stopPlayback(false);
            }
            updateControlBarBackground();
        } catch (Exception e) {
            StudioUtils.logError(e);
        }
    }

    /**
     * Reads the chosen Uris from the selected_list argument; without arguments selectedUris stays
     * null, and loadGifAsync then takes its error path.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ((StudioActivity) getActivity()).setSelectedCount(StudioUtils.quickEditMode);

        setHasOptionsMenu(true);
        Bundle arguments = getArguments();
        if (arguments != null) {
            selectedUris = arguments.getParcelableArrayList("selected_list");
        }

        exporter = ((StudioActivity) getActivity()).getDialogController();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        ((StudioActivity) getActivity()).showQuickEditToolbar();
    }

    /**
     * Views are bound before tinting, layout and listener setup. loadGifAsync comes last because
     * its UI runnable uses speedWheel, durationText, scaleMenu and bottomContainer.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup containerView,
                             Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.quick_edit_fragment, containerView, false);
        mainButtonScroll = rootView.findViewById(R.id.main_btn_scroll);
        buttonsLayout = rootView.findViewById(R.id.main_buttons);
        gifPreview = rootView.findViewById(R.id.gif_preview);
        controlButton = rootView.findViewById(R.id.controlBtn);
        controlButton.setOnClickListener(toggleClickListener);
        gifPreview.setOnClickListener(toggleClickListener);
        speedMenu = rootView.findViewById(R.id.q_edit_sub_menu_speed);
        rotateMenu = rootView.findViewById(R.id.q_edit_sub_menu_rotate);
        scaleMenu = rootView.findViewById(R.id.q_edit_sub_menu_scale);
        speedWheel = speedMenu.findViewById(R.id.speed_seekbar);
        scaleSeekBar = scaleMenu.findViewById(R.id.scale_seekbar);
        controlBar = rootView.findViewById(R.id.control_bar);

        forwardIcon = rootView.findViewById(R.id.q_direction_forward);

        backwardIcon = rootView.findViewById(R.id.q_direction_backward);

        loopIcon = rootView.findViewById(R.id.q_direction_loop);
        bottomContainer = rootView.findViewById(R.id.main_bottom_container);
        directionMenu = rootView.findViewById(R.id.q_edit_sub_menu_direction);
        tintIconsInternal();
        layoutBottomButtons();
        bindSeekBars();
        setupScaleSeekBar();
        setupSpeedWheel();
        loadGifAsync();

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Stops the tick loop first so no pending message seeks a recycled drawable, then detaches and
     * recycles the drawable and the marker bitmap.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        animHandler.removeCallbacksAndMessages(null);
        if (gifPreview != null) {
            gifPreview.setImageDrawable(null);
        }
        gifPreview = null;
        if (gifDrawable != null && !gifDrawable.isRecycled()) {
            gifDrawable.recycle();
        }
        gifDrawable = null;
        StudioUtils.recycleBitmap(placeholderBitmap);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * The save item uses a custom action view, so its click reaches saveGif through that view's
     * listener rather than through onOptionsItemSelected.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        LinearLayout saveLayout = (LinearLayout) menu.findItem(R.id.action_save).getActionView();
        saveLayout.setOnClickListener(view -> saveGif());
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * The rotate and flip buttons update previewMatrix about the pivot and frameMatrix about the
     * origin in step. The direction buttons rebuild frameOrder only when the direction actually
     * changes; otherwise they return early, without a redraw.
     */
    @Override
    public void onSubMenuOnClick(View view) {

        int id = view.getId();
        if (id == R.id.q_edit_sub_rotate_cw) {
            // Kept between -270 and 270: clockwise from 270 wraps to 0 and counter-clockwise from
            // -270 wraps to 0; computeFitScale treats both signs alike.
            rotationDegrees += 90.0f;
            if (rotationDegrees >= 360.0f)
                rotationDegrees -= 360.0f;
            StudioUtils.logMessage("TAG", "Rotate: " + rotationDegrees);
            previewMatrix.postRotate(90.0f, pivot.x, pivot.y);
            frameMatrix.postRotate(90.0f);
        } else if (id == R.id.q_edit_sub_rotate_ccw) {
            rotationDegrees -= 90.0f;
            if (rotationDegrees <= -360.0f)
                rotationDegrees += 360.0f;
            StudioUtils.logMessage("TAG", "Rotate: " + rotationDegrees);
            previewMatrix.postRotate(-90.0f, pivot.x, pivot.y);
            frameMatrix.postRotate(-90.0f);
        } else if (id == R.id.q_edit_sub_flip_h) {
            // Mirrors along x and toggles flipHorizontal. The flip_v branch below mirrors along y
            // and toggles flipVertical.
            previewMatrix.postScale(-1, 1, pivot.x, pivot.y);
            frameMatrix.postScale(-1, 1);
            flipHorizontal = !flipHorizontal;
        } else if (id == R.id.q_edit_sub_flip_v) {
            previewMatrix.postScale(1, -1, pivot.x, pivot.y);
            frameMatrix.postScale(1, -1);
            flipVertical = !flipVertical;
        } else if (id == R.id.q_direction_backward) {
            if (direction == -1) {
                return;
            }
            direction = -1;
            updateDirectionIcons();
            rebuildFrameOrder();
        } else if (id == R.id.q_direction_loop) {
            if (direction == 0) {
                return;
            }
            direction = 0;
            updateDirectionIcons();
            rebuildFrameOrder();
        } else if (id == R.id.q_direction_forward) {
            if (direction == 1) {
                return;
            }
            direction = 1;
            updateDirectionIcons();
            rebuildFrameOrder();
        }

        // Redraws so onDraw applies the updated matrix.
        if (gifPreview != null) {
            gifPreview.invalidate();
        }
    }
}
