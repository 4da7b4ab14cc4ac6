/*
 * Continues a clip after the storage check. On success it opens the clip progress dialog for the
 * checked range; on failure it passes BAD straight to the caller's callback.
 */
package cn.m4399.operate.video.edit.ui;

import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResultCallback;

class ClipStartCallback implements ResultCallback<Void> {
    final SpaceCheckCallback spaceCheck;

    ClipStartCallback(SpaceCheckCallback spaceCheck) {
        this.spaceCheck = spaceCheck;
    }

    @Override
    public void onResult(AlResult<Void> result) {
        if (result.success()) {
            spaceCheck.fragment.showClipProgress(spaceCheck.clipRange, new ClipResultCallback(this));
        } else {
            spaceCheck.callback.onResult(AlResult.BAD);
        }
    }
}
