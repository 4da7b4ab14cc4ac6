/*
 * Runs one clip of the video inside a progress dialog. initView asks the fragment's editor to clip
 * the stored range and sends its progress to a ClipProgressListener. The cancel button is wired to
 * a ClipCancelListener that holds the running task. The cancelled flag is shared with the
 * listener, which reads it when the clip completes.
 */
package cn.m4399.operate.video.edit.ui;

import android.app.Activity;

import cn.m4399.operate.FfmpegCommandTask;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.ResUtil;
import cn.m4399.operate.VideoEditor;

class ClipProgressDialog extends ProgressBarDialog {
    @SuppressWarnings("rawtypes")
    final ResultCallback callback;
    /**
     * Read by ClipProgressListener.onComplete: when true, a failed clip shows no failure toast.
     */
    boolean cancelled = false;
    final VideoEditFragment.ClipRange clipRange;
    final VideoEditFragment videoFragment;

    @SuppressWarnings("rawtypes")
    ClipProgressDialog(VideoEditFragment videoFragment,
                       Activity activity,
                       AbsDialog.Builder builder,
                       VideoEditFragment.ClipRange clipRange,
                       ResultCallback callback) {
        super(activity, builder);
        this.videoFragment = videoFragment;
        this.clipRange = clipRange;
        this.callback = callback;
    }

    @Override
    protected void initView() {
        super.initView();

        // A max of 10000 turns the editor's float fraction into bar steps of 0.01%; the percent
        // label still rounds to whole numbers.
        setMax(10000);
        setProgress(0);

        VideoEditor editor = videoFragment.editor;
        final FfmpegCommandTask task = editor.clip(clipRange.path, clipRange.startMs, clipRange.durationMs, clipRange.outputPath, new ClipProgressListener(this));

        setOnClick(ResUtil.id("m4399_ope_id_btn_cancel"), new ClipCancelListener(this, task));
    }
}
