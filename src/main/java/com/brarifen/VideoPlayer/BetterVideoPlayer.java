/*
 * Builds a whole video player view in code: a VideoView filling a black frame, with a translucent
 * title bar at the top and a control bar at the bottom laid over it. A main-thread handler drives
 * two runnables. One refreshes the seek bar every half second while the video plays; the other
 * hides the bars two seconds after playback starts or after a tap. start and onStopped keep the
 * play button icon, the window's keep-screen-on flag, the progress loop and the bars in step. The
 * previous and next buttons call static methods of the activity.
 */
package com.brarifen.VideoPlayer;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.brarifen.AppActivities.VideoPlayerActivity;

/**
 * The video view of VideoPlayerActivity: an android.widget.VideoView under a title bar and a
 * control bar (previous, play/pause, position, next). A tap shows or hides the bars; previous and
 * next go through VideoPlayerActivity's playlist.
 */
public class BetterVideoPlayer extends FrameLayout {

    /** Shows the title of the video; the activity sets its text. */
    public TextView videoTitleView;

    /**
     * Delay before the bars hide, in milliseconds.
     */
    private static final int HIDE_DELAY_MS = 2000;
    /**
     * Refresh period of the seek bar while playing: 500 ms, so two updates per second.
     */
    private static final int PROGRESS_INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private VideoView videoView;
    private LinearLayout titleBar;
    private LinearLayout controlBar;
    private ImageButton playPauseButton;
    private SeekBar seekBar;
    private boolean autoPlay;
    private boolean hideControlsOnPlay;
    /**
     * Null until attachWindow is called; the keep-screen-on flag is skipped while it is null.
     */
    private Window window;

    private final Runnable hideControls = () -> setControlsVisible(false);
    private final Runnable updateProgress = new Runnable() {
        @Override
        public void run() {
            // getDuration is -1 while the duration is unknown, so the maximum is clamped to 0.
            seekBar.setMax(Math.max(videoView.getDuration(), 0));
            seekBar.setProgress(videoView.getCurrentPosition());
            // The loop stops by itself when playback pauses or ends; start posts it again.
            if (videoView.isPlaying()) {
                handler.postDelayed(this, PROGRESS_INTERVAL_MS);
            }
        }
    };

    public BetterVideoPlayer(Context context) {
        super(context);
        init(context);
    }

    public BetterVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public BetterVideoPlayer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        setBackgroundColor(Color.BLACK);

        videoView = new VideoView(context);
        // Added first, so the bars added later draw above it.
        addView(videoView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));

        titleBar = new LinearLayout(context);
        titleBar.setBackgroundColor(0x99000000);
        videoTitleView = new TextView(context);
        videoTitleView.setTextColor(Color.WHITE);
        videoTitleView.setSingleLine(true);
        videoTitleView.setPadding(24, 24, 24, 24);
        titleBar.addView(videoTitleView);
        addView(titleBar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.TOP));

        controlBar = new LinearLayout(context);
        controlBar.setGravity(Gravity.CENTER_VERTICAL);
        controlBar.setBackgroundColor(0x99000000);
        // Buttons are appended to the control bar in call order, so the row reads previous,
        // play/pause, seek bar, next.
        ImageButton previousButton = addButton(context, android.R.drawable.ic_media_previous);
        previousButton.setOnClickListener(v -> VideoPlayerActivity.playPreviousVideo());
        playPauseButton = addButton(context, android.R.drawable.ic_media_play);
        playPauseButton.setOnClickListener(v -> {
            if (videoView.isPlaying()) {
                pause();
            } else {
                start();
            }
        });
        seekBar = new SeekBar(context);
        // Width 0 with weight 1 lets the seek bar take all the space the buttons leave.
        controlBar.addView(seekBar, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        ImageButton nextButton = addButton(context, android.R.drawable.ic_media_next);
        nextButton.setOnClickListener(v -> VideoPlayerActivity.playNextVideo());
        addView(controlBar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                if (fromUser) {
                    // Only drags by the user seek; the progress that updateProgress sets is
                    // ignored here.
                    videoView.seekTo(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
                // Keeps the bars showing while the thumb is dragged.
                handler.removeCallbacks(hideControls);
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
                scheduleHide();
            }
        });
        videoView.setOnPreparedListener(mp -> {
            // Posted once the video is prepared, so the seek bar gets the real duration, and with
            // auto play the hide timer starts once playback runs.
            handler.post(updateProgress);
            handler.post(this::scheduleHide);
        });
        videoView.setOnCompletionListener(mp -> onStopped());
        // A tap flips both bars according to the control bar's state and restarts the hide timer
        // while playing.
        setOnClickListener(v -> {
            setControlsVisible(controlBar.getVisibility() != View.VISIBLE);
            scheduleHide();
        });
    }

    private ImageButton addButton(Context context, int icon) {
        ImageButton button = new ImageButton(context);
        button.setImageResource(icon);
        button.setBackgroundColor(Color.TRANSPARENT);
        controlBar.addView(button);
        return button;
    }

    /** Plays the video from the start when it is ready if auto play is on. */
    public void setSource(Uri source) {
        videoView.setVideoURI(source);
        // VideoView accepts start before preparation and begins playing once the source is ready.
        if (autoPlay) {
            start();
        }
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    /** Whether the bars hide by themselves a moment after playback starts. */
    public void setHideControlsOnPlay(boolean hideControlsOnPlay) {
        this.hideControlsOnPlay = hideControlsOnPlay;
    }

    /** The window kept awake while a video plays. */
    public void attachWindow(Window window) {
        this.window = window;
        if (videoView.isPlaying()) {
            // A window attached during playback gets the flag at once; otherwise start adds it.
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /** Stops the current video so that another source can be set. */
    public void reset() {
        videoView.stopPlayback();
        seekBar.setProgress(0);
        // Resets the icon, the flag and the bars just as the end of a video does.
        onStopped();
    }

    public void pause() {
        videoView.pause();
        onStopped();
    }

    private void start() {
        videoView.start();
        playPauseButton.setImageResource(android.R.drawable.ic_media_pause);
        if (window != null) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        // Removing first keeps a single progress loop when start is called while one is already
        // pending.
        handler.removeCallbacks(updateProgress);
        handler.post(updateProgress);
        scheduleHide();
    }

    private void onStopped() {
        handler.removeCallbacks(updateProgress);
        handler.removeCallbacks(hideControls);
        playPauseButton.setImageResource(android.R.drawable.ic_media_play);
        if (window != null) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        // The bars are always shown when playback stops, so the controls stay reachable.
        setControlsVisible(true);
    }

    private void scheduleHide() {
        handler.removeCallbacks(hideControls);
        // Nothing is scheduled while paused, so the bars of a stopped video stay up.
        if (hideControlsOnPlay && videoView.isPlaying()) {
            handler.postDelayed(hideControls, HIDE_DELAY_MS);
        }
    }

    private void setControlsVisible(boolean visible) {
        titleBar.setVisibility(visible ? View.VISIBLE : View.GONE);
        controlBar.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Drops every pending runnable so that none runs against a detached view.
        handler.removeCallbacksAndMessages(null);
        super.onDetachedFromWindow();
    }
}
