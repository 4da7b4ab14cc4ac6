package cn.m4399.operate.video.edit.ui;

import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResultCallback;

/** Last step of a clip: remembers a clipped range, so the same range is not clipped again, and tells the caller. */
class ClipResultCallback implements ResultCallback<Void> {
    final ClipStartCallback clipStart;

    ClipResultCallback(ClipStartCallback clipStart) {
        this.clipStart = clipStart;
    }

    @Override
    public void onResult(AlResult<Void> result) {
        SpaceCheckCallback spaceCheck = clipStart.spaceCheck;
        if (result.success()) {
            // Only a successful clip is kept as the last range, so a failed range can be clipped
            // again. The caller hears every result, success or not.
            spaceCheck.fragment.lastRange = spaceCheck.clipRange;
        }
        spaceCheck.callback.onResult(result);
    }
}
