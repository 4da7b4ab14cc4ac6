/*
 * Receives the result of the ffmpeg load started by ActivityWatcher. On success it schedules the
 * delayed recording start. On failure it reopens the menu, deletes the prepared video file, shows
 * a failure toast and resets the container to idle.
 */
package cn.m4399.operate.video.record.container;

import cn.m4399.operate.FileUtils;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.AppUtils;
import cn.m4399.operate.support.ResUtil;
import cn.m4399.operate.support.ResultCallback;

class DynamicLoadCallback implements ResultCallback<Void> {

    final ActivityWatcher watcher;

    DynamicLoadCallback(ActivityWatcher watcher) {
        this.watcher = watcher;
    }

    @Override
    public void onResult(AlResult<Void> result) {
        // Cleared before branching, so a later resume of the watched activity can try the load
        // again.
        watcher.loading = false;
        if (result.success()) {
            // 加载依赖库成功，开始录制。
            watcher.container.startDelayed(watcher.activity);
        } else {
            // 加载依赖库失败，重新展示录制菜单
            RecordHelper.showMenu(watcher.activity);
            // 删除录制产生的视频文件
            FileUtils.delete(watcher.container.storage.prepareVideoFile(false));
            AppUtils.showToast(ResUtil.stringId("m4399_record_container_sus_dynamic_load_failure"));
            watcher.container.state = RecordContainer.STATE_IDLE;
        }
    }
}
