/*
 * Periodic job that re-runs the recording's storage check through the service, using the original
 * checker.
 */
package cn.m4399.operate.video.record.container;

class StorageCheckTask implements Runnable {
    final RecordStartCallback callback;

    StorageCheckTask(RecordStartCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        // Run on worker thread.
        callback.service.reportStorageCheck(callback.task, new StorageCheckCallback(this));
    }
}
