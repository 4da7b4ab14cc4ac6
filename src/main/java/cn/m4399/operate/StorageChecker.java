package cn.m4399.operate;

import android.app.Activity;
import android.os.StatFs;
import android.text.format.Formatter;

import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.AppUtils;
import cn.m4399.operate.support.ResUtil;
import cn.m4399.operate.support.ResultCallback;

/**
 * Whether a directory's storage has room for the next video: by default ten minutes of screen
 * recording; a check that fails tells the player how much is free.
 */
public class StorageChecker {
    /**
     * 300 MiB is 314,572,800 bytes.
     */
    private static final long DEFAULT_REQUIRED = 300L * 1024 * 1024;
    private final long requiredBytes;

    public StorageChecker() {
        this(DEFAULT_REQUIRED);
    }

    public StorageChecker(long requiredBytes) {
        // A value of 0 or less makes every check pass.
        this.requiredBytes = requiredBytes;
    }

    public boolean isEnough(String dir) {
        return available(dir) >= requiredBytes;
    }

    public void check(Activity activity, String dir, ResultCallback<Void> callback) {
        if (isEnough(dir)) {
            callback.onResult(AlResult.OK);
        } else {
            // Free space is read again for the toast, so the amount shown can differ slightly from
            // the one checked.
            AppUtils.showToast(ResUtil.format(ResUtil.string("m4399_ope_storage_insufficient"),
                    Formatter.formatFileSize(activity, available(dir))));
            callback.onResult(AlResult.BAD);
        }
    }

    private static long available(String dir) {
        try {
            return new StatFs(dir).getAvailableBytes();
        } catch (IllegalArgumentException e) {
            return 0;
        }
    }
}
