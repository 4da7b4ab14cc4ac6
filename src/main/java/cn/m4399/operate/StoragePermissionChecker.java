package cn.m4399.operate;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;

import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResultCallback;

import java.io.File;

/**
 * Whether the SDK may write its files into a directory: the app's own external folder needs no
 * permission, any other folder the storage permission; the directory must then exist and be
 * writable.
 */
public class StoragePermissionChecker {

    public void check(Activity activity, String dir, ResultCallback<Void> callback) {
        File external = activity.getExternalFilesDir(null);
        // The parent of the files dir is the app's own external folder. When external storage is
        // missing, the permission alone decides.
        boolean own = external != null && dir != null && dir.startsWith(external.getParent());
        boolean permitted = own || ActivityCompat.checkSelfPermission(activity,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        // Runs whether or not permission is granted, and a null dir fails here without touching
        // storage.
        boolean writable = dir != null && FileUtils.mkdirs(dir) && new File(dir).canWrite();
        callback.onResult(permitted && writable ? AlResult.OK : AlResult.BAD);
    }
}
