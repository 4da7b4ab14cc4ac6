/*
 * Application-wide lifecycle callback that ties recording to one Activity. When any activity
 * pauses, it either ends a pending save or stops an active recording. When the chosen activity
 * resumes while the container is preparing, it starts recording, first loading ffmpeg through a
 * callback if the container is in dynamic-load mode.
 */
package cn.m4399.operate.video.record.container;

import android.app.Activity;

import cn.m4399.operate.ffmpeg.FfmpegDynamicLoadHelper;
import cn.m4399.operate.support.component.LifecycleAdapter;
import cn.m4399.operate.video.record.sus.SuspensionManager;

/**
 * 监听录屏过程中 Activity 的切换
 */
class ActivityWatcher extends LifecycleAdapter {
    final RecordContainer container;
    final Activity activity;

    /**
     * Set while an ffmpeg load is running, so repeated resumes don't start a second load;
     * DynamicLoadCallback clears it on either outcome.
     */
    boolean loading;

    ActivityWatcher(RecordContainer container, Activity activity) {
        this.container = container;
        this.activity = activity;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // 优先检查保存状态
        if (container.state == RecordContainer.STATE_SAVING) {
            SuspensionManager.getInstance().hide();
            container.state = RecordContainer.STATE_IDLE;
        }

        // 停止录制
        if (container.state == RecordContainer.STATE_RECORDING) {
            container.stopRecord(activity);
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (container.state == RecordContainer.STATE_PREPARING
                && activity.equals(this.activity)) {
            // 恢复到指定的 Activity
            if (container.dynamicLoad) {
                if (!loading) {
                    loading = true;
                    // 动态加载 ffmpeg，成功后启动录制
                    new FfmpegDynamicLoadHelper(this.activity)
                            .load(new DynamicLoadCallback(this));
                }
            } else {
                container.startDelayed(this.activity);
            }
        }
    }
}
