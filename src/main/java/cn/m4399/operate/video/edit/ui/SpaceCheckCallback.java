package cn.m4399.operate.video.edit.ui;

import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResultCallback;

/**
 * First step of a clip, after the space check: with room enough, makes sure ffmpeg is loaded and
 * goes on to the clip; otherwise reports failure to the caller.
 */
class SpaceCheckCallback implements ResultCallback<Void> {
    final VideoEditFragment fragment;
    final VideoEditFragment.ClipRange clipRange;
    final ResultCallback<Void> callback;

    SpaceCheckCallback(VideoEditFragment fragment, VideoEditFragment.ClipRange clipRange, ResultCallback<Void> callback) {
        this.fragment = fragment;
        this.clipRange = clipRange;
        this.callback = callback;
    }

    @Override
    public void onResult(AlResult<Void> result) {
        if (result.success()) {
            // ClipStartCallback is given this step, so the later steps reach the fragment, the
            // range and the caller through it.
            fragment.ffmpegHelper.load(true, new ClipStartCallback(this));
        } else {
            // Any failed space check reaches the caller as AlResult.BAD; the check's own code and
            // message are not passed on.
            callback.onResult(AlResult.BAD);
        }
    }
}
