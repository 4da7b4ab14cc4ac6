package cn.m4399.operate.video.record.container;

import cn.m4399.operate.provider.AccountProvider;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResultCallback;

/**
 * The answer of a storage check during recording (on the service's executor): too little space
 * marks the service and stops the recording on the main thread, keeping the video.
 */
class StorageCheckCallback implements ResultCallback<Void> {
    final StorageCheckTask task;

    StorageCheckCallback(StorageCheckTask task) {
        this.task = task;
    }

    @Override
    public void onResult(AlResult<Void> result) {
        if (result.success()) {
            return;
        }
        final RecordService service = task.callback.service;
        // Set here, on the executor, before the stop is posted, so the stop sees the flag and
        // keeps the video.
        service.storageInsufficient = true;
        // A zero delay only moves the stop onto the controller's thread; it does not wait.
        service.getController().postDelayed(new Runnable() {
            @Override
            public void run() {
                service.getController().stopRecord(AccountProvider.getInstance().getActivity());
            }
        }, 0);
    }
}
