/*
 * Hosts a video trimming screen made of a VideoView preview, a horizontal RecyclerView strip of
 * thumbnails, a RangeSeekBarView with two handles, and a SeekBar that shows playback progress. The
 * caller sets the max duration, the restore flag and the listener, then the URI. Once the player
 * is prepared, the view sizes the preview, either initialises or restores the trim range, and
 * starts thumbnail extraction. Handle drags and strip scrolls are converted from pixels to
 * milliseconds through scaledDuration and update startPosition and endPosition. While the video
 * plays, PlaybackHandler polls progress and loops back to the start at endPosition; release frees
 * the views and bitmaps.
 */
package com.media.zatashima.studio.video.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.media.zatashima.studio.StudioActivity;
import com.media.zatashima.studio.utils.ScreenUtils;
import com.media.zatashima.studio.utils.StudioUtils;
import com.media.zatashima.studio.video.VideoSelectorActivity;
import com.media.zatashima.studio.video.format.DisplayUtil;
import com.media.zatashima.studio.video.format.KeyedHandler;
import com.media.zatashima.studio.video.format.ThumbnailExtractor;
import com.media.zatashima.studio.video.format.TimeFormatter;
import com.media.zatashima.studio.video.trim.OnRangeChangeListener;
import com.media.zatashima.studio.video.trim.OnSeekListener;
import com.media.zatashima.studio.video.trim.ThumbnailCallback;
import com.media.zatashima.studio.video.widget.RangeSeekBarView;

import org.androidannotations.api.BackgroundExecutor;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import pro.gif.videotogif.gifeditor.gifmaker.R;

public class VideoTrimmerView extends FrameLayout {

    /**
     * Accumulated horizontal scroll of the strip in pixels, summed from each onScrolled dx. It is
     * added to the handle offsets to get a position along the whole strip.
     */
    private int scrollOffset;
    private int handlePadding;
    private int screenWidth;
    private TextView tutorialText;
    /**
     * Handle positions in pixels relative to the visible strip, as last reported by the range bar;
     * scroll handling adds scrollOffset to them.
     */
    private float leftHandleOffset;
    private float rightHandleOffset;
    /**
     * Package-private so TrimmerFrameCallback can reach it; it is null after release.
     */
    ThumbAdapter thumbAdapter;

    public VideoTrimmerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VideoTrimmerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private ThumbnailCallback trimListener;
    /**
     * Package-private for TrimmerFrameCallback. Release sets it to null, which makes pending
     * thumbnail updates skip themselves.
     */
    Context context;
    private FrameLayout surfaceContainer;
    private VideoView videoView;
    private ImageButton playPauseButton = null;
    private RangeSeekBarView rangeSeekBar;
    private SeekBar progressBar;
    private RecyclerView thumbRecycler;
    private TextView startText, endText, shootTipText;
    private Uri videoUri;
    private String trimmedVideoPath;
    /**
     * Video length in ms, taken once the player is prepared. It stays zero before that, and
     * notifyProgressUpdate then does nothing.
     */
    private long videoDuration = 0;

    /**
     * Last playback position in ms reported to progressListener; notifyProgressUpdate only reports
     * again once the player is more than 50 ms past it.
     */
    private long lastPosition = 0;
    /**
     * Trim range in ms; updateHandlePosition clamps endPosition to videoDuration.
     */
    private long startPosition = 0;
    private long endPosition = 0;
    /**
     * Pixel width of the whole video on the strip, videoDuration * trimWidth / maxDuration. For
     * example, a trimWidth of 936, a maxDuration of 10000 and a 20000 ms video give 1872 px, so
     * the visible width covers exactly maxDuration.
     */
    private long scaledDuration;
    private long trimWidth;

    private OnSeekListener progressListener;
    /**
     * Set in initTrimRange to the smaller of videoDuration and 60000; setProgressBarPosition
     * divides by it.
     */
    private float maxTrimDuration;

    private long maxDuration;
    /**
     * When true, the next prepare keeps the current range and offsets instead of resetting them,
     * and clears this flag.
     */
    private boolean restoreState = false;

    private final PlaybackHandler playbackHandler = new PlaybackHandler(this);

    /**
     * Each message with code 2 updates progress and reschedules itself 50 ms later, but only while
     * the video is still playing, so a pause ends the loop. The weak reference keeps pending
     * messages from holding the view.
     */
    private static class PlaybackHandler extends Handler {
        private final WeakReference<VideoTrimmerView> viewRef;

        PlaybackHandler(VideoTrimmerView view) {
            this.viewRef = new WeakReference<>(view);
        }

        @Override
        public void handleMessage(Message msg) {
            VideoTrimmerView view = viewRef.get();
            if (view == null || view.videoView == null) return;

            view.notifyProgressUpdate();

            if (view.videoView.isPlaying()) {
                sendEmptyMessageDelayed(2, 50);
            }
        }
    }

    private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            // Handles accept touches only while the strip is idle, so a drag cannot mix with a
            // scroll.
            rangeSeekBar.setEnabled(newState == RecyclerView.SCROLL_STATE_IDLE);
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            // Each scroll pauses playback and re-derives both times from the handle offsets plus
            // the new scroll position.
            scrollOffset += dx;
            pausePlayback();
            updateHandlePosition(0, scrollOffset + leftHandleOffset);
            updateHandlePosition(1, scrollOffset + rightHandleOffset);
            rangeSeekBar.invalidate();
        }
    };

    /**
     * Inflates the layout into this view and looks up its children; the other methods use these
     * children directly, so this runs first.
     */
    private void initView(Context context) {
        this.context = context;
        LayoutInflater.from(context).inflate(R.layout.video_trimmer_view, this, true);
        handlePadding = ScreenUtils.dpToPx(context, 24.0f);
        // Screen width less 24 dp of padding on each side; for example, a 1080 px screen with 72
        // px of padding gives 936 px.
        trimWidth = DisplayUtil.getScreenWidth() - handlePadding * 2;
        screenWidth = DisplayUtil.getScreenWidth();

        progressBar = findViewById(R.id.handlerTop);
        rangeSeekBar = findViewById(R.id.timeLineBar);
        surfaceContainer = findViewById(R.id.layout_surface_view);
        videoView = findViewById(R.id.video_loader);
        playPauseButton = findViewById(R.id.controlBtn);
        tutorialText = findViewById(R.id.tutorial);
        startText = findViewById(R.id.video_start);
        endText = findViewById(R.id.video_end);
        shootTipText = findViewById(R.id.video_shoot_tip);
        thumbRecycler = findViewById(R.id.video_thumb_listview);
        thumbRecycler.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        LinearLayoutManager layoutManager = new LinearLayoutManager(
                this.context,
                LinearLayoutManager.HORIZONTAL,
                false);

        thumbRecycler.setLayoutManager(layoutManager);

        thumbAdapter = new ThumbAdapter(this.context);
        thumbRecycler.setAdapter(thumbAdapter);
        thumbRecycler.addOnScrollListener(scrollListener);

        setupListeners();
        // The progress bar starts disabled, so it only displays the playback position.
        disableProgressBar();
    }

    private void setupListeners() {
        // Progress from notifyProgressUpdate and from the loop resets arrives as a time in ms and
        // moves the bar; the width and sum arguments are ignored.
        progressListener = (position, width, sum) -> updateVideoProgress(position);

        findViewById(R.id.cancelBtn).setOnClickListener(v -> cancelTrim());
        findViewById(R.id.finishBtn).setOnClickListener(v -> finishTrim());

        rangeSeekBar.addOnRangeChangeListener(new OnRangeChangeListener() {
            @Override
            public void onTouchEnd(RangeSeekBarView rangeSeekBarView, int index, float value) {
                // When a handle is released, polling stops, playback pauses and the progress bar
                // reappears at startPosition after onTouchStart hid it.
                onRangeDragStart();
            }

            @Override
            public void onTouchStart(RangeSeekBarView rangeSeekBarView, int currentPoint, float value) {
                if (progressBar.getVisibility() == VISIBLE) {
                    progressBar.setVisibility(GONE);
                }
            }

            @Override
            public void onLeftChanged(RangeSeekBarView rangeSeekBarView, int thumb, float newPosition) {
                onRangeChanged(rangeSeekBarView, 0, newPosition);
            }

            @Override
            public void onRightChanged(RangeSeekBarView rangeSeekBarView, int thumb, float newPosition) {
                onRangeChanged(rangeSeekBarView, 1, newPosition);
            }

            /** Either thumb moved. */
            public void onRangeChanged(RangeSeekBarView rangeSeekBarView, int thumb, float value) {
                // Thumb 0 is the left handle; any other index is treated as the right one.
                if (thumb == 0) {
                    leftHandleOffset = value;
                } else {
                    rightHandleOffset = value;
                }
                // Adding the scroll offset measures the time from the video's start rather than
                // from the visible edge of the strip.
                updateHandlePosition(thumb, value + Math.abs(scrollOffset));
            }

            @Override
            public void onRangeSeeked(RangeSeekBarView rangeSeekBarView, int thumb, float value) {
            }

        });

        progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                pauseForSeek();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                onSeekBarStopTracking(seekBar);
            }
        });

        // The preview is muted. Extraction starts only after onVideoPrepared, so scaledDuration is
        // already set when ThumbViewHolder sizes items.
        videoView.setOnPreparedListener(mediaPlayer -> {
            mediaPlayer.setVolume(0f, 0f);
            onVideoPrepared(mediaPlayer);
            ThumbnailExtractor.extractThumbnails(
                    context, videoUri, maxDuration, new TrimmerFrameCallback(this));
        });

        videoView.setOnCompletionListener(mp -> onVideoCompleted());
        surfaceContainer.setOnClickListener(v -> togglePlayPause());
        playPauseButton.setOnClickListener(v -> togglePlayPause());
    }

    private void onSeekBarStopTracking(SeekBar seekBar) {
        videoView.pause();
    }

    /**
     * Fits the video inside the container while keeping its aspect ratio, then sets up the trim
     * range.
     */
    private void onVideoPrepared(MediaPlayer mp) {
        ViewGroup.LayoutParams params = videoView.getLayoutParams();
        float videoRatio = (float) mp.getVideoWidth() / mp.getVideoHeight();
        int containerWidth = surfaceContainer.getMeasuredWidth();
        int containerHeight = surfaceContainer.getMeasuredHeight();
        float containerRatio = (float) containerWidth / containerHeight;

        // A wider video fills the width; for example, 1920x1080 in a 1080x1080 container gives a
        // ratio of 1.78 against 1, so the view becomes 1080x607.
        if (videoRatio > containerRatio) {
            params.width = containerWidth;
            params.height = (int) (containerWidth / videoRatio);
        } else {
            params.width = (int) (videoRatio * containerHeight);
            params.height = containerHeight;
        }

        videoView.setLayoutParams(params);
        videoDuration = videoView.getDuration();
        // The restore flag is consumed here, so only one prepare restores the range.
        if (!getRestoreState()) initTrimRange();
        else {
            setRestoreState(false);
            restoreTrimState();
        }

        videoView.pause();
        // After 500 ms, hides the host activities' preview and snapshot if they exist; any
        // exception is logged rather than thrown.
        videoView.postDelayed(() -> {
            try {
                if (StudioActivity.getInstance() != null)
                    StudioActivity.getInstance().setPreviewVisible(false);
                if (VideoSelectorActivity.getInstance() != null)
                    VideoSelectorActivity.getInstance().hideSnapshot();
            } catch (Exception e) {
                StudioUtils.logError(e);
            }
        }, 500);
    }

    /**
     * Reapplies the kept range and handle offsets. It does not recompute scaledDuration or
     * maxTrimDuration, so those must still hold their earlier values.
     */
    private void restoreTrimState() {
        seekVideo(startPosition);
        // The right margin is whatever lies past the right handle, less the padding.
        setProgressBarMargins((int) leftHandleOffset, (int) (screenWidth - rightHandleOffset - handlePadding));
        setSeekBarMax();
        setProgressBarPosition(startPosition);
        rangeSeekBar.setStartEndTime(startPosition, endPosition);
        updateTimeLabels();
    }

    /**
     * Requires a nonzero maxDuration, since scaledDuration divides by it.
     */
    private void initTrimRange() {
        seekVideo(startPosition);
        scaledDuration = videoDuration * trimWidth / maxDuration;
        maxTrimDuration = videoDuration < 60000.0f ? videoDuration : 60000.0f;
        rangeSeekBar.initDuration(videoDuration, scaledDuration);

        // The range starts at zero and ends at the smaller of videoDuration and maxDuration.
        endPosition = videoDuration >= maxDuration ? maxDuration : videoDuration;
        // With a 1080 px screen, 72 px of padding, a 1872 px scaledDuration and a 20000 ms video,
        // an end of 10000 maps to 936 px, giving a right margin of 1080 - 936 - 72 = 72.
        setProgressBarMargins(handlePadding, screenWidth - (int) timeToPixel(endPosition) - handlePadding);
        rangeSeekBar.setThumbValue(0, 0.0f);
        rangeSeekBar.setThumbValue(1, (float) timeToPixel(endPosition));

        videoView.pause();
        setSeekBarMax();
        setProgressBarPosition(startPosition);
        rangeSeekBar.refreshRange();
        rangeSeekBar.setStartEndTime(startPosition, endPosition);
        updateTimeLabels();
        leftHandleOffset = 0;
        // The right handle offset is the pixel of the range end, matching the thumb value set
        // above.
        rightHandleOffset = videoDuration <= maxDuration ? timeToPixel(videoDuration) : timeToPixel(maxDuration);
    }

    private void updateVideoProgress(int time) {
        if (videoView == null) return;

        StudioUtils.logMessage("TAG1234", "updateVideoProgress time = " + time + " : " + endPosition + " : " + startPosition);

        // Reaching endPosition stops polling, rewinds to startPosition and resets lastPosition, so
        // the next play starts from the range start.
        if (time >= endPosition) {
            playbackHandler.removeMessages(2);
            videoView.pause();
            seekVideo(startPosition);

            String formatted = TimeFormatter.formatDurationWithMillis(startPosition);
            shootTipText.setText(formatted);

            setPlayPauseViewIcon(false);
            progressListener.onSeek((int) startPosition, 0, 0);
            lastPosition = startPosition;
        } else if (progressBar != null) {
            setProgressBarPosition(time);
            String formatted = TimeFormatter.formatDurationWithMillis(time);
            shootTipText.setText(formatted);
        }
    }

    /**
     * The value is a pixel position along the whole strip. Index 0 sets startPosition and moves
     * the progress bar there; index 1 sets endPosition. Every path then seeks to startPosition and
     * resets lastPosition.
     */
    private void updateHandlePosition(int touchIndex, float value) {
        switch (touchIndex) {
            case 0: {
                startPosition = pixelToTime(value);
                setProgressBarPosition(startPosition);
                break;
            }
            case 1: {
                endPosition = pixelToTime(value);
                if (endPosition > videoDuration) {
                    endPosition = videoDuration;
                }
                break;
            }
            default: {
                break;
            }
        }

        setSeekBarMax();
        rangeSeekBar.setStartEndTime(startPosition, endPosition);
        updateTimeLabels();
        seekVideo(startPosition);
        lastPosition = startPosition;
    }

    private void setProgressBarMargins(int left, int right) {
        // A left margin of zero is replaced by handlePadding, and the width is set to whatever
        // space remains between the margins.
        if (left == 0) left = handlePadding;

        RelativeLayout.LayoutParams layoutParams
                = (RelativeLayout.LayoutParams) progressBar.getLayoutParams();
        layoutParams.setMargins(left, 0, right, 0);
        layoutParams.width = screenWidth - left - right;
        progressBar.setLayoutParams(layoutParams);
        progressBar.requestLayout();
    }

    private void seekVideo(long timeMs) {
        if (videoView != null) {
            // VideoView seeks take an int, so the time is narrowed here.
            videoView.seekTo((int) timeMs);
        }
    }

    /**
     * Lấy vị trí pixel trên màn hình hiện tại
     *
     * @param time : Đơn vị mili giây
     */
    private long timeToPixel(long time) {
        // Rounds scaledDuration * time / videoDuration to the nearest pixel; with 1872 px and a
        // 20000 ms video, 5000 ms maps to 468 px.
        return (long) ((float) (scaledDuration * time) / videoDuration + 0.5f);
    }

    /**
     * Lấy thời gian thực tế
     *
     * @param pixel : vị trí pixel trên màn hình hiện tại
     */
    private long pixelToTime(float pixel) {
        // Before prepare, scaledDuration is zero, so the method returns 0 instead of dividing.
        // Otherwise 468 px maps back to 20000 * 468 / 1872, which is 5000 ms.
        if (scaledDuration == 0L) return 0;
        return (long) (videoDuration * pixel / (float) scaledDuration + 0.5f);
    }

    private boolean getRestoreState() {
        return restoreState;
    }

    /**
     * Caches the external cache directory path on first use; if none is available it stays null
     * and is looked up again on the next call.
     */
    private String getTrimmedVideoPath() {
        if (trimmedVideoPath == null) {
            File externalCache = context.getExternalCacheDir();
            if (externalCache != null) {
                trimmedVideoPath = externalCache.getAbsolutePath();
            }
        }
        return trimmedVideoPath;
    }

    private void cancelTrim() {
        // Cancel reports completion without a range.
        trimListener.onComplete();
    }

    /**
     * Starting playback shows the progress bar and begins polling; pausing stops the polling. The
     * play button is hidden while playing.
     */
    private void togglePlayPause() {
        if (videoView == null) return;

        if (videoView.isPlaying()) {
            videoView.pause();
            playbackHandler.removeMessages(2);
        } else {
            videoView.start();
            progressBar.setVisibility(VISIBLE);
            playbackHandler.sendEmptyMessage(2);
        }
        setPlayPauseViewIcon(videoView.isPlaying());
    }

    /**
     * Stops polling and pauses, then pushes the current position once.
     */
    private void pauseForSeek() {
        playbackHandler.removeMessages(2);
        videoView.pause();
        notifyProgressUpdate();
    }

    private void finishTrim() {
        StudioUtils.logMessage("TAG1234", "start: " + startPosition + " end: " + endPosition);
        if (trimListener != null) {
            // Bitmap.copy yields a separate RGB_565 bitmap, so recycling the adapter's placeholder
            // in release does not touch the one handed out.
            trimListener.onThumbnail(
                    videoUri,
                    startPosition,
                    endPosition,
                    (thumbAdapter != null && thumbAdapter.getPlaceholderBitmap() != null)
                            ? thumbAdapter.getPlaceholderBitmap().copy(Bitmap.Config.RGB_565, false)
                            : null);
        }
    }

    private void onRangeDragStart() {
        playbackHandler.removeMessages(2);
        setProgressBarPosition(startPosition);
        progressBar.setVisibility(VISIBLE);
        pausePlayback();
    }

    private void onVideoCompleted() {
        seekVideo(startPosition);
        setPlayPauseViewIcon(false);
        playbackHandler.removeMessages(2);

        // This uses formatDuration, while the other label updates use formatDurationWithMillis.
        String formattedTime = TimeFormatter.formatDuration(startPosition);
        shootTipText.setText(formattedTime);

        progressListener.onSeek((int) startPosition, 0, 0);
        lastPosition = startPosition;
    }

    private void pausePlayback() {
        if (videoView != null) videoView.pause();
        setPlayPauseViewIcon(false);
    }

    private void notifyProgressUpdate() {
        // Does nothing until the video is prepared. Only a forward move of more than 50 ms past
        // lastPosition is reported; for example, 1030 after 1000 is ignored, while 1060 is
        // reported.
        if (videoDuration == 0L) return;
        int position = videoView.getCurrentPosition();
        StudioUtils.logMessage("TAG1234", "notifyProgressUpdate position = " + position + " mLastPosition: " + lastPosition);
        if (position - lastPosition > 50) {
            lastPosition = position;
            progressListener.onSeek(position, 0, 0);
        }
    }

    private void setSeekBarMax() {
        // The progress scale runs from 0 to 30000 and has to match maxProgress in
        // setProgressBarPosition.
        final int MAX_PROGRESS = 30000;
        progressBar.setMax(MAX_PROGRESS);
    }

    private void disableProgressBar() {
        progressBar.setEnabled(false);
    }

    public void updateTimeLabels() {
        String formattedStart = TimeFormatter.formatDurationWithMillis(startPosition);
        String formattedEnd = TimeFormatter.formatDurationWithMillis(endPosition);
        startText.setText(formattedStart);
        endText.setText(formattedEnd);
        // The shoot tip follows the start time only while paused, because playback updates it
        // instead.
        if (!videoView.isPlaying()) shootTipText.setText(formattedStart);
    }

    private void showMaxDurationNotice() {
        // The notice string is formatted with the argument 1.
        String noticeMsg = getResources().getString(R.string.video_max_notice, 1);
        Toast.makeText(getContext(), noticeMsg, Toast.LENGTH_LONG).show();
    }

    private void setPlayPauseViewIcon(boolean isPlaying) {
        // The play button is visible only while paused.
        playPauseButton.setVisibility(isPlaying ? GONE : VISIBLE);
    }

    private void setProgressBarPosition(long timeMs) {
        int maxProgress = 30000;
        // Time is measured from the strip's visible left edge (pixelToTime of scrollOffset) and
        // scaled by maxTrimDuration. For example, 5000 ms with no scroll in a 20000 ms video gives
        // 5000 / 20000 * 30000 = 7500.
        int progress = (int) ((timeMs - pixelToTime((float) scrollOffset)) / maxTrimDuration * (float) maxProgress);
        progressBar.setProgress(progress);
    }

    public void release() {
        // Clearing the context first makes any thumbnail update already posted skip itself, and
        // the keyed posts are then cancelled.
        context = null;
        BackgroundExecutor.cancelAll("", true);
        KeyedHandler.cancel("");
        // Detaches bitmaps from the holders on screen before releaseBitmaps recycles them, so no
        // ImageView still holds a recycled bitmap.
        for (int i = 0; i < thumbRecycler.getAdapter().getItemCount(); i++) {
            ThumbViewHolder holder = (ThumbViewHolder) thumbRecycler.findViewHolderForAdapterPosition(i);
            if (holder != null) {
                holder.thumbImage.setImageDrawable(null);
            }
        }
        thumbRecycler.setAdapter(null);
        if (thumbAdapter != null) {
            thumbAdapter.releaseBitmaps();
            thumbAdapter = null;
        }

        if (thumbRecycler != null) {
            thumbRecycler.removeAllViewsInLayout();
            thumbRecycler = null;
        }
        // The completion listener is removed before stopping, so stopping playback does not run
        // onVideoCompleted on a released view.
        videoView.setOnCompletionListener(null);
        videoView.stopPlayback();
        videoView.suspend();
        videoView = null;
    }

    public void pauseIfPlaying() {
        // Pausing here also rewinds to startPosition, unlike togglePlayPause.
        if (videoView != null && videoView.isPlaying()) {
            playbackHandler.removeMessages(2);
            videoView.pause();
            seekVideo(startPosition);
            lastPosition = startPosition;
            setPlayPauseViewIcon(false);
        }
    }

    /**
     * Has to be called before the video is prepared, because initTrimRange divides by maxDuration.
     * Below 60000 ms the strip has no scrollbar and the progress bar takes the full frame height.
     * From 60000 ms up, the scrollbar's size is subtracted, the tutorial shows and a notice toast
     * appears.
     */
    public void setMaxDuration(long maxDuration) {
        this.maxDuration = maxDuration;
        RelativeLayout.LayoutParams layoutParams
                = (RelativeLayout.LayoutParams) progressBar.getLayoutParams();
        if (maxDuration < 60000) {
            thumbRecycler.setHorizontalFadingEdgeEnabled(false);
            thumbRecycler.setScrollBarSize(0);
            layoutParams.height = getResources().getDimensionPixelSize(R.dimen.frames_video_height);
            rangeSeekBar.setHasScrollBar(false);
            tutorialText.setVisibility(INVISIBLE);
        } else {
            thumbRecycler.setHorizontalFadingEdgeEnabled(true);
            thumbRecycler.setScrollBarSize(getResources().getDimensionPixelSize(R.dimen.frames_video_scrollbar_size));
            layoutParams.height = getResources().getDimensionPixelSize(R.dimen.frames_video_height)
                    - getResources().getDimensionPixelSize(R.dimen.frames_video_scrollbar_size);
            rangeSeekBar.setHasScrollBar(true);
            tutorialText.setVisibility(VISIBLE);
            showMaxDurationNotice();
        }

        progressBar.setLayoutParams(layoutParams);
    }

    public void setOnTrimVideoListener(ThumbnailCallback thumbnailCallback) {
        trimListener = thumbnailCallback;
    }

    /**
     * Read once in onVideoPrepared, so it has to be set before preparation completes.
     */
    public void setRestoreState(boolean restoreState) {
        this.restoreState = restoreState;
    }

    public void setVideoURI(Uri videoUri) {
        // The URI is kept for thumbnail extraction and for finishTrim.
        this.videoUri = videoUri;
        videoView.setVideoURI(this.videoUri);
        videoView.getHolder().setFormat(PixelFormat.RGB_888);
        videoView.requestFocus();
    }

    private class ThumbViewHolder extends RecyclerView.ViewHolder {
        public ImageView thumbImage;

        /**
         * Each item's width is scaledDuration divided by the passed count, plus 1 px when the
         * count is over 10; for example, 1872 / 20 = 93.6 becomes 94.
         */
        public ThumbViewHolder(View itemView, long videoDuration) {
            super(itemView);
            thumbImage = itemView.findViewById(R.id.thumb);
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) thumbImage.getLayoutParams();
            float scaledWidth = (float) scaledDuration / (float) videoDuration;
            params.width = (int) (videoDuration > 10 ? (scaledWidth + 1) : scaledWidth);
            thumbImage.setLayoutParams(params);

            FrameLayout container = itemView.findViewById(R.id.container);
        }
    }

    /**
     * The item count is the frame count from the first extraction callback, not the size of the
     * bitmap list. Positions that have no bitmap yet show the placeholder.
     */
    class ThumbAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private Bitmap placeholderBitmap;
        private final ArrayList<Bitmap> thumbBitmaps = new ArrayList<>();
        private final LayoutInflater inflater;
        private int frameCount;

        @Override
        public int getItemCount() {
            return frameCount;
        }

        public ThumbAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        public void setPlaceholderBitmap(Bitmap bitmap) {
            placeholderBitmap = bitmap;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = inflater.inflate(R.layout.video_thumb_itme_layout, parent, false);
            return new ThumbViewHolder(itemView, frameCount);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ThumbViewHolder viewHolder = (ThumbViewHolder) holder;
            // The old image is cleared first, so a recycled holder never shows another position's
            // bitmap.
            viewHolder.thumbImage.setImageBitmap(null);
            Bitmap thumbBitmap = position < thumbBitmaps.size() ? thumbBitmaps.get(position) : null;
            thumbBitmap = (thumbBitmap == null) ? placeholderBitmap : thumbBitmap;
            viewHolder.thumbImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
            viewHolder.thumbImage.setImageBitmap(thumbBitmap);
        }

        public void releaseBitmaps() {
            // Zeroing the count makes the strip report no items once the bitmaps are recycled.
            frameCount = 0;
            if (placeholderBitmap != null && !placeholderBitmap.isRecycled()) {
                placeholderBitmap.recycle();
                placeholderBitmap = null;
            }
            for (int i = 0; i < thumbBitmaps.size(); i++) {
                Bitmap bitmap = thumbBitmaps.get(i);
                if (bitmap != null && !bitmap.isRecycled()) {
                    bitmap.recycle();
                }
            }
        }

        public ArrayList<Bitmap> getThumbBitmaps() {
            return thumbBitmaps;
        }

        public Bitmap getPlaceholderBitmap() {
            return placeholderBitmap;
        }

        public void setFrameCount(int count) {
            frameCount = count;
        }
    }
}
