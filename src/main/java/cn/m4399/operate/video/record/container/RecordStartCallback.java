/*
 * Completes the start of a recording once the storage check reports back. On success with a
 * prepared recorder, it starts the MediaRecorder, marks the container as recording and schedules
 * StorageCheckTask on the service's executor. Otherwise it hides the suspension and returns the
 * state to idle.
 */
package cn.m4399.operate.video.record.container;

import cn.m4399.operate.StorageChecker;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.AppUtils;
import cn.m4399.operate.support.ResUtil;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.video.record.sus.SuspensionManager;

import java.util.concurrent.TimeUnit;

class RecordStartCallback implements ResultCallback<Void> {
    /**
     * Both fields are kept so StorageCheckTask can reach the service and reuse the same checker.
     */
    final RecordService service;
    final StorageChecker task;

    RecordStartCallback(RecordService service, StorageChecker task) {
        this.service = service;
        this.task = task;
    }

    @Override
    public void onResult(AlResult<Void> data) {
        if (data.success() && service.recorder != null) {
            try {
                service.recorder.mediaRecorder.start();
                service.getController().state = RecordContainer.STATE_RECORDING;

                // The first recheck runs after 5 minutes, then every 10 minutes until the executor
                // is shut down.
                service.executor.scheduleAtFixedRate(new StorageCheckTask(this),
                        5, 10, TimeUnit.MINUTES);
            } catch (Exception e) {
                SuspensionManager.getInstance().hide();
                AppUtils.toast(ResUtil.getStringId("m4399_record_msg_error_recording"));
                service.getController().state = RecordContainer.STATE_IDLE;
                e.printStackTrace();
            }
        } else {
            SuspensionManager.getInstance().hide();
            service.getController().state = RecordContainer.STATE_IDLE;
        }
    }
}
