/*
 * Relays clip events from the editor into a ClipProgressDialog. Progress fractions become bar
 * values, and completion fills the bar, dismisses the dialog and passes OK or BAD to the dialog's
 * callback.
 */
package cn.m4399.operate.video.edit.ui;

import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.AppUtils;
import cn.m4399.operate.support.ResUtil;
import cn.m4399.operate.ClipCallback;

class ClipProgressListener implements ClipCallback {
    final ClipProgressDialog clipDialog;

    ClipProgressListener(ClipProgressDialog clipDialog) {
        this.clipDialog = clipDialog;
    }

    @Override
    public void onStart() {
        clipDialog.setProgress(0);
    }

    @Override
    public void onProgress(float progress) {
        // progress is a fraction of the whole clip, so with max 10000 a value of 0.25 sets 2500,
        // shown as 25%.
        clipDialog.setProgress((int) (clipDialog.getMax() * progress));
    }

    @Override
    public void onComplete(boolean success, String msg) {
        clipDialog.setProgress(clipDialog.getMax());
        clipDialog.dismiss();
        // A failure after a user cancel is expected, so only failures that were not cancelled show
        // the toast.
        if (!clipDialog.cancelled && !success) {
            AppUtils.toast(ResUtil.string("m4399_ope_video_clip_failed"));
        }
        // Report duration.
        if (success) {
            clipDialog.videoFragment.reportDuration(clipDialog.clipRange.durationMs);
        }
        clipDialog.callback.onResult(success ? AlResult.OK : AlResult.BAD);
    }
}
