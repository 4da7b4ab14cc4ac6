/*
 * Full-screen portrait screen that previews a recorded video on a SurfaceView, trims it with a
 * range seek bar, and then publishes it or saves it on exit. The MediaPlayer is built when the
 * surface is created and released when the surface is destroyed. resumePosition carries the
 * playback position across that gap. A handler runnable moves the seek bar during playback and
 * pauses at the range end. Publish and exit share exitGuard, so only one of them runs at a time. A
 * changed range is clipped after a storage check, and finishEditing releases the player, the
 * editor and the ffmpeg helper before closing.
 */
package cn.m4399.operate.video.edit.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import cn.m4399.operate.component.AbsFullScreenFragment;
import cn.m4399.operate.VideoRecordFacade;
import cn.m4399.operate.ffmpeg.FfmpegDynamicLoadHelper;
import cn.m4399.operate.Prefs;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ActionDialog;
import cn.m4399.operate.support.app.ConfirmDialog;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.Logger;
import cn.m4399.operate.support.DateFormatter;
import cn.m4399.operate.support.ResUtil;
import cn.m4399.operate.StorageChecker;
import cn.m4399.operate.VideoEditTips;
import cn.m4399.operate.StatsReporter;
import cn.m4399.operate.VideoEditor;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoEditFragment extends AbsFullScreenFragment {
    /**
     * Within this many ms of the range end, playback starts again from the range start instead of
     * resuming.
     */
    private static final int NEAR_END_MS = 100;
    public static final String TIPS_OKAYED_KEY = "video_edit_tips_okayed";
    public static final String INPUT_KEY = "input";
    public static final String OUTPUT_KEY = "output";

    private FrameLayout videoContainer;
    private SurfaceView surfaceView;
    private FrameLayout tipsLayout;
    private ImageButton playButton;
    private VideoEditSeekBarView seekBar;

    private MediaPlayer mediaPlayer;
    private String inputPath;
    private String outputPath;
    private int videoWidth;
    private int videoHeight;
    private int resumePosition;
    private boolean playing;
    private ValueAnimator animator;

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Held while a publish or exit flow runs, so repeated taps start only one; each flow clears it
     * when it ends or is abandoned.
     */
    private final AtomicBoolean exitGuard = new AtomicBoolean(false);
    /**
     * Lets finishEditing release and close only once, even when several callbacks call it.
     */
    private final AtomicBoolean finishGuard = new AtomicBoolean(false);
    /**
     * Runs each tick while playing. It moves the seek bar to the player position and reposts
     * itself after at most 33 ms, or sooner when the range end is closer: with end 10000 and
     * current 9980, the next tick comes in 20 ms.
     */
    private final Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (mediaPlayer == null) {
                return;
            }
            int end = seekBar.getEndTime();
            int current = mediaPlayer.getCurrentPosition();
            if (current < end) {
                seekBar.scrollToTime(current);
                handler.postDelayed(this, Math.min(33, end - current));
            } else if (end != mediaPlayer.getDuration()) {
                pausePlayback();
            }
        }
    };

    FfmpegDynamicLoadHelper ffmpegHelper;
    VideoEditor editor;
    /**
     * Range of an earlier clip; checkSpaceAndClip compares the new request with it to skip an
     * unchanged clip.
     */
    ClipRange lastRange;

    /**
     * Value describing one clip: source path, start and length in ms, and output path. equals
     * compares all four fields, so an unchanged request can be recognised.
     */
    static class ClipRange {
        public final String path;
        public final long startMs;
        public final long durationMs;
        public final String outputPath;

        public ClipRange(String path, long startMs, long durationMs, String outputPath) {
            this.path = path;
            this.startMs = startMs;
            this.durationMs = durationMs;
            this.outputPath = outputPath;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj instanceof ClipRange) {
                ClipRange range = (ClipRange) obj;
                return TextUtils.equals(path, range.path)
                        && startMs == range.startMs
                        && durationMs == range.durationMs
                        && TextUtils.equals(outputPath, range.outputPath);
            }
            return false;
        }
    }

    @Override
    protected int getLayoutId() {
        return ResUtil.layout("m4399_ope_video_edit");
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        setOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    protected boolean initData() {
        ffmpegHelper = new FfmpegDynamicLoadHelper(getHostActivity());
        // If the ffmpeg helper fails to load, the screen closes through finishEditing.
        ffmpegHelper.load(false, new ResultCallback<Void>() {
            @Override
            public void onResult(AlResult<Void> result) {
                if (!result.success()) {
                    finishEditing();
                }
            }
        });

        editor = new VideoEditor();
        Bundle args = getArguments();
        inputPath = args.getString(INPUT_KEY);
        outputPath = args.getString(OUTPUT_KEY);
        return true;
    }

    @Override
    protected void initView() {
        videoContainer = (FrameLayout) findView(ResUtil.id("m4399_ope_id_fl_video"));
        surfaceView = (SurfaceView) findView(ResUtil.id("m4399_ope_id_sv_video"));
        tipsLayout = (FrameLayout) findView(ResUtil.id("m4399_ope_id_fl_tips"));
        playButton = (ImageButton) findView(ResUtil.id("m4399_ope_id_ibtn_play"));
        seekBar = (VideoEditSeekBarView) findView(ResUtil.id("m4399_ope_id_sb_seek_bar"));

        setupAnimator();

        setOnClick(ResUtil.id("m4399_ope_id_ibtn_back"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmExit();
            }
        });
        setOnClick(ResUtil.id("m4399_ope_id_btn_publish"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPublish();
            }
        });
        // Tips start hidden. They appear only after a successful load, and only until the user
        // confirms them once, which is stored in Prefs.
        hideTips();
        if (!isTipsOkayed()) {
            loadTips();
        }
        setOnClick(ResUtil.id("m4399_ope_id_btn_tips_ok"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveTipsOkayed();
                hideTips();
            }
        });

        seekBar.setPath(inputPath);
        seekBar.setOnChangedListener(new VideoEditSeekBarView.OnChangedListener() {
            @Override
            public void onPositionChanged(int time, boolean fromUser) {
                // Only user drags pause and seek the player. Moves made by progressRunnable's
                // scrollToTime do not feed back into the player.
                if (fromUser) {
                    pausePlayback();
                    seekTo(time);
                }
            }
        });
        // Tapping the video toggles playback; taps before the player exists do nothing.
        videoContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mediaPlayer != null) {
                    if (mediaPlayer.isPlaying()) {
                        pausePlayback();
                    } else {
                        startPlayback();
                    }
                }
            }
        });
        surfaceView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Only a real change of bounds recomputes the fitted video size.
                if (left != oldLeft || top != oldTop || right != oldRight || bottom != oldBottom) {
                    updateVideoLayout();
                }
            }
        });
        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                try {
                    // The player needs a surface, so it is created here. A setup exception shows
                    // the error dialog, and confirming that dialog closes the screen.
                    prepareMediaPlayer(holder);
                } catch (Exception e) {
                    Logger.error(e);
                    showErrorDialog();
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                // The player does not outlive its surface. releasePlayer stores the position, so a
                // recreated surface resumes there.
                pausePlayback();
                releasePlayer();
            }
        });
    }

    private void loadTips() {
        VideoEditTips.load(new ResultCallback<VideoEditTips.Data>() {
            @Override
            public void onResult(AlResult<VideoEditTips.Data> result) {
                if (result.success()) {
                    String source = result.data().text;
                    if (DateFormatter.allNotEmpty(source)) {
                        showTips(source);
                    }
                }
            }
        });
    }

    private void saveTipsOkayed() {
        Prefs.putBoolean(TIPS_OKAYED_KEY, true);
    }

    private boolean isTipsOkayed() {
        return Prefs.getBoolean(TIPS_OKAYED_KEY, false);
    }

    private void showTips(String source) {
        setText(ResUtil.id("m4399_ope_id_tv_tips_text"), source);
        tipsLayout.setVisibility(View.VISIBLE);
        // The tips banner takes room, so the video margins shrink to 16 dp at the top and 22 dp at
        // the bottom; hideTips sets both back to 40 dp.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) videoContainer.getLayoutParams();
        params.topMargin = ResUtil.dpToPx(16.0F);
        params.bottomMargin = ResUtil.dpToPx(22.0F);
        videoContainer.setLayoutParams(params);
    }

    private void hideTips() {
        tipsLayout.setVisibility(View.GONE);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) videoContainer.getLayoutParams();
        params.bottomMargin = params.topMargin = ResUtil.dpToPx(40.0F);
        videoContainer.setLayoutParams(params);
    }

    @Override
    public boolean onBackPressed() {
        confirmExit();
        // Back is always consumed, and leaving goes through confirmExit so trims are not dropped
        // without asking.
        return true;
    }

    /**
     * With edits, the video is clipped to outputPath and that file is recorded; without edits, the
     * input is recorded unchanged. The guard stays held for 500 ms after recording starts so a
     * double tap cannot start a second record. It is released at once if clipping fails.
     */
    private void onPublish() {
        if (!acquireExitGuard()) {
            return;
        }
        if (hasUnsavedEdits()) {
            checkSpaceAndClip(new ResultCallback<Void>() {
                @Override
                public void onResult(AlResult<Void> result) {
                    if (result.success()) {
                        saveVideo(outputPath);
                        resetExitGuardDelayed(500);
                    } else {
                        clearExitGuard();
                    }
                }
            });
        } else {
            saveVideo(inputPath);
            resetExitGuardDelayed(500);
        }
    }

    private void resetExitGuardDelayed(long delay) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                clearExitGuard();
            }
        }, delay);
    }

    private boolean acquireExitGuard() {
        return exitGuard.compareAndSet(false, true);
    }

    private void clearExitGuard() {
        exitGuard.set(false);
    }

    /**
     * With nothing trimmed, the screen leaves directly. Otherwise it asks whether to discard the
     * trim (negative) or clip it (positive). Every branch, including the close button, clears
     * exitGuard. A failed clip keeps the screen open.
     */
    private void confirmExit() {
        if (!acquireExitGuard()) {
            return;
        }
        if (!hasUnsavedEdits()) {
            finishEditing();
            clearExitGuard();
            return;
        }
        AbsDialog.Builder builder = new AbsDialog.Builder()
                .layout(ResUtil.layout("m4399_ope_video_edit_exit_dialog"))
                .width(ResUtil.dimen("m4399_dialog_width_medium"))
                .title(ResUtil.string("m4399_ope_video_edit_exit_dialog_title"))
                .cancelable(false)
                .negative(ResUtil.string("m4399_ope_video_edit_exit_dialog_negative_text"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finishEditing();
                        clearExitGuard();
                    }
                })
                .positive(ResUtil.string("m4399_ope_video_edit_exit_dialog_positive_text"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        checkSpaceAndClip(new ResultCallback<Void>() {
                            @Override
                            public void onResult(AlResult<Void> result) {
                                if (result.success()) {
                                    // The clipped file becomes the share target before the screen
                                    // closes.
                                    VideoRecordFacade.setShareUrl(outputPath);
                                    finishEditing();
                                }
                                clearExitGuard();
                            }
                        });
                    }
                });
        final ActionDialog exitDialog = new ActionDialog(getHostActivity(), builder) {
            @Override
            protected void initView() {
                setOnClick(ResUtil.id("m4399_ope_id_ib_close"), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismiss();
                        clearExitGuard();
                    }
                });
            }
        };
        exitDialog.show();
    }

    private boolean hasUnsavedEdits() {
        // Counts as edited when the start handle moved or the range changed, as the seek bar
        // reports.
        return seekBar.isStartMoved() || seekBar.hasRangeChanged();
    }

    /**
     * seekTo uses this to slide toward the range end over 500 ms, seeking on each frame so the
     * preview scrubs instead of jumping.
     */
    private void setupAnimator() {
        animator = new ValueAnimator();
        animator.setDuration(500);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                seekToWithListener((Integer) animation.getAnimatedValue(), null);
            }
        });
    }

    private void startPlayback() {
        if (mediaPlayer == null || mediaPlayer.isPlaying()) {
            return;
        }
        // When stopped near the range end, playback first seeks back to the range start and only
        // starts in the seek-complete callback.
        if (shouldSeekBeforePlay()) {
            seekAndPause(seekBar.getStartTime(), new MediaPlayer.OnSeekCompleteListener() {
                @Override
                public void onSeekComplete(MediaPlayer mp) {
                    hideControls();
                    mediaPlayer.start();
                    playing = true;
                    startProgressUpdates();
                }
            });
        } else {
            hideControls();
            mediaPlayer.start();
            playing = true;
            startProgressUpdates();
        }
    }

    private boolean shouldSeekBeforePlay() {
        return isNearEnd(seekBar.getCurrentTime());
    }

    @SuppressWarnings("deprecation")
    private void prepareMediaPlayer(SurfaceHolder sh) throws Exception {
        mediaPlayer = new MediaPlayer();
        // AudioAttributes exist from Lollipop; older systems use the music stream type instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MOVIE)
                    .build();
            mediaPlayer.setAudioAttributes(audioAttributes);
        } else {
            // noinspection deprecation
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        }
        mediaPlayer.setDisplay(sh);
        mediaPlayer.setScreenOnWhilePlaying(true);

        mediaPlayer.setDataSource(inputPath);
        mediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
            @Override
            public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                videoWidth = width;
                videoHeight = height;
                updateVideoLayout();
            }
        });
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Color.alpha(0) is 0, a fully transparent color, so the view background stops
                // covering the video once it is ready.
                surfaceView.setBackgroundColor(Color.alpha(0));
                // The seek bar range spans the whole video once its duration is known.
                seekBar.setRange(0, mediaPlayer.getDuration(), 1000);

                // Restores the position saved by releasePlayer; it is 0 on the first prepare.
                seekTo(resumePosition);
            }
        });

        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Reacts only when startPlayback set playing. It snaps the bar to the range end
                // and shows the play button again.
                if (playing) {
                    stopProgressUpdates();
                    seekBar.scrollToTime(seekBar.getEndTime());
                    showControls();
                    playing = false;
                }
            }
        });
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                if (Logger.isEnabled()) {
                    Logger.debug("video error: what %d, extra %d", what, extra);
                }
                showErrorDialog();
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener.
                return true;
            }
        });

        // Preparation is asynchronous; the range and the first seek happen in onPrepared.
        mediaPlayer.prepareAsync();
    }

    /**
     * Fits the video into the parent while keeping its aspect ratio. A relatively wider video
     * fills the parent's width; otherwise it fills the height. For example, 1920x1080 in a
     * 1000x1000 parent: 1920000 > 1080000, so the view becomes 1000x562.
     */
    private void updateVideoLayout() {
        ViewGroup parent = (ViewGroup) surfaceView.getParent();
        int parentWidth = parent.getWidth();
        int parentHeight = parent.getHeight();

        // Waits until both the video size and the parent's laid-out size are known; the size and
        // layout listeners call this again.
        if (videoWidth == 0 || videoHeight == 0 || parentWidth == 0 || parentHeight == 0) {
            return;
        }

        ViewGroup.LayoutParams params = surfaceView.getLayoutParams();
        // Cross-multiplying compares the two aspect ratios without integer division losing
        // precision.
        if (videoWidth * parentHeight > videoHeight * parentWidth) {
            params.width = parentWidth;
            params.height = parentWidth * videoHeight / videoWidth;
        } else {
            params.width = videoWidth * parentHeight / videoHeight;
            params.height = parentHeight;
        }
        surfaceView.setLayoutParams(params);
    }

    private void showControls() {
        playButton.setVisibility(View.VISIBLE);

        AlphaAnimation alphaAnimation = new AlphaAnimation(0, 1);
        alphaAnimation.setDuration(300);
        playButton.startAnimation(alphaAnimation);
    }

    private void hideControls() {
        playButton.setVisibility(View.INVISIBLE);
    }

    private void startProgressUpdates() {
        handler.post(progressRunnable);
    }

    private void stopProgressUpdates() {
        handler.removeCallbacks(progressRunnable);
    }

    private void pausePlayback() {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            playing = false;
            stopProgressUpdates();
            showControls();
        }
    }

    private void releasePlayer() {
        if (mediaPlayer != null) {
            // The position is read before reset so it survives. Afterwards mediaPlayer is null,
            // which the callers check.
            resumePosition = mediaPlayer.getCurrentPosition();
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    private boolean isNearEnd(int currentPos) {
        // True within 100 ms on either side of the range end; for example, end 8000 and current
        // 7950.
        return Math.abs(currentPos - seekBar.getEndTime()) <= NEAR_END_MS;
    }

    private void seekTo(int time) {
        cancelAnimator();
        if (mediaPlayer == null) {
            return;
        }
        // A target of exactly the range end slides there from at most 5 s before it: with current
        // 2000 and end 10000, the slide runs from 5000 to 10000. Other targets seek at once.
        if (animator != null && time == seekBar.getEndTime()) {
            int from = Math.max(mediaPlayer.getCurrentPosition(), time - 5000);
            animator.setIntValues(from, time);
            animator.start();
        } else {
            seekToWithListener(time, null);
        }
    }

    private void seekToWithListener(int time, MediaPlayer.OnSeekCompleteListener listener) {
        if (mediaPlayer != null) {
            // Each seek replaces the listener; passing null clears it, so an earlier start
            // callback does not fire on later seeks.
            mediaPlayer.setOnSeekCompleteListener(listener);
            // Android O adds a seek mode argument; earlier versions only have seekTo(int).
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                mediaPlayer.seekTo(time, MediaPlayer.SEEK_CLOSEST_SYNC | MediaPlayer.SEEK_CLOSEST);
            } else {
                mediaPlayer.seekTo(time);
            }
        }
    }

    private void seekAndPause(int time, MediaPlayer.OnSeekCompleteListener listener) {
        // A running scrub animation is stopped first so its frames cannot override this seek.
        cancelAnimator();
        seekToWithListener(time, listener);
    }

    private void cancelAnimator() {
        if (animator != null && animator.isStarted()) {
            animator.cancel();
        }
    }

    private void checkSpaceAndClip(ResultCallback<Void> callback) {
        // Length is end minus start: start 2000 and end 12000 give a duration of 10000.
        ClipRange newRange = new ClipRange(inputPath,
                seekBar.getStartTime(), (seekBar.getEndTime() - seekBar.getStartTime()), outputPath);
        // Same range as the last clip: nothing to do
        if (newRange.equals(lastRange)) {
            callback.onResult(AlResult.OK);
            return;
        }
        long inputFileSize = new File(inputPath).length();
        // Concatenating with an empty string yields a String even when getParent returns null.
        String destDir = "" + new File(outputPath).getParent();
        // Needs the input size plus 50,000,000 bytes free in the output directory
        StorageChecker helper = new StorageChecker(inputFileSize + 50000000);
        // SpaceCheckCallback carries this fragment, the new range and the caller's callback into
        // the next step.
        helper.check(getHostActivity(), destDir, new SpaceCheckCallback(this, newRange, callback));
    }

    /**
     * Opens the non-cancelable clip dialog; the clip itself starts in ClipProgressDialog.initView.
     */
    void showClipProgress(ClipRange clipRange, ResultCallback<Void> callback) {
        AbsDialog.Builder builder = new AbsDialog.Builder()
                .layout(ResUtil.layout("m4399_ope_video_edit_progress_dialog"))
                .width(ResUtil.dimen("m4399_dialog_width_medium"))
                .theme(ResUtil.style("m4399.Theme.Dialog.Base"))
                .cancelable(false)
                .title(ResUtil.string("m4399_ope_video_edit_progress_bar_dialog_title"));
        final ClipProgressDialog dialog = new ClipProgressDialog(this, getHostActivity(), builder, clipRange, callback);
        dialog.show();
    }

    private void saveVideo(String path) {
        // The screen closes only if recording starts successfully; otherwise it stays open.
        VideoRecordFacade.startRecord(getHostActivity(), path, new ResultCallback<Void>() {
            @Override
            public void onResult(AlResult<Void> result) {
                if (result.success()) {
                    finishEditing();
                }
            }
        });
    }

    private void showErrorDialog() {
        // This dialog cannot be cancelled, so confirming it is the only way out, and confirming
        // always closes the editor.
        AbsDialog.Builder builder = new AbsDialog.Builder()
                .title(ResUtil.string("m4399_ope_video_edit_video_error_dialog_title"))
                .width(ResUtil.dimen("m4399_dialog_width_medium"))
                .cancelable(false)
                .positive(ResUtil.string("m4399_action_confirm"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finishEditing();
                    }
                });
        ConfirmDialog dialog = new ConfirmDialog(getHostActivity(), builder, ResUtil.string("m4399_ope_video_edit_video_error_dialog_message"));

        dialog.show();
    }

    private void finishEditing() {
        // Release order is player, then editor, then the ffmpeg helper. close waits for the
        // helper's release callback, whatever its result.
        if (finishGuard.compareAndSet(false, true)) {
            pausePlayback();
            releasePlayer();
            editor.release();

            ffmpegHelper.release(new ResultCallback<Void>() {
                @Override
                public void onResult(AlResult<Void> result) {
                    close();
                }
            });
        }
    }

    void reportDuration(long duration) {
        try {
            // The duration goes out as a string field under stats event 77; a JSON error is only
            // printed.
            JSONObject json = new JSONObject().put("duration", Long.toString(duration));
            StatsReporter.report(77, json.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
