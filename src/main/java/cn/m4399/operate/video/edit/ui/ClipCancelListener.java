package cn.m4399.operate.video.edit.ui;

import android.view.View;

import cn.m4399.operate.FfmpegCommandTask;

/** The clip dialog's cancel: marks the dialog cancelled (no failure toast) and stops the clip. */
class ClipCancelListener implements View.OnClickListener {
    final ClipProgressDialog dialog;
    final FfmpegCommandTask task;

    ClipCancelListener(ClipProgressDialog dialog, FfmpegCommandTask task) {
        this.dialog = dialog;
        this.task = task;
    }

    @Override
    public void onClick(View v) {
        // The flag is set before the cancel, so a failure reported while cancelling already finds
        // it and shows no toast.
        dialog.cancelled = true;
        task.cancel();
    }
}
