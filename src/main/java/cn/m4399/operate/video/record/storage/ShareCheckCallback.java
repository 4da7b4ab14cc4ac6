/*
 * Handles the eligibility result for a game-store share: it checks the video is long enough, then
 * launches the game-store app with the icon, video and thumbnail of the dialog's record. On API 30
 * and above it passes FileProvider content URIs with read grants instead of file paths, or only
 * launches the app when its version is below the dialog's fileProviderMinVersion. A failed check
 * does nothing.
 */
package cn.m4399.operate.video.record.storage;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import cn.m4399.operate.GameBoxLauncher;
import cn.m4399.operate.ShareChecker;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.AppContext;
import cn.m4399.operate.support.AppUtils;
import cn.m4399.operate.support.IdentityVerifier;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.SystemInfo;

import java.io.File;

class ShareCheckCallback implements ResultCallback<ShareChecker.CheckResult> {
    final ShareTask task;

    ShareCheckCallback(ShareTask task) {
        this.task = task;
    }

    @Override
    public void onResult(AlResult<ShareChecker.CheckResult> result) {
        if (result.success()) {
            // Milliseconds to whole seconds, half rounding up: 2499 ms gives 2 and 2500 ms gives
            // 3. The same value is checked against minSeconds and passed on as the duration.
            int duration = Math.round(task.dialog.videoRecord.duration / 1000f);
            if (duration < result.data().minSeconds) {
                AppUtils.toast(result.data().message);
                return;
            }

            String iconPath = task.dialog.saveAppIcon();
            String videoPath = task.dialog.videoRecord.videoPath;
            String thumbnailPath = task.dialog.videoRecord.thumbPath;

            // Android 11 及以上，通过 FileProvider 的 URI 传递文件
            if (SystemInfo.sdkInt >= 30) {
                if (IdentityVerifier.compareVersion(IdentityVerifier.gameBoxVersion(), task.dialog.fileProviderMinVersion) >= 0) {
                    // The authority is the host package, the provider suffix and .FileProvider; it
                    // must match a provider declared in the manifest or getUriForFile throws.
                    String authority = task.activity.getApplicationInfo().packageName + "." +
                            AppContext.getInstance().providerSuffix + ".FileProvider";
                    Uri videoUri = FileProvider.getUriForFile(task.activity, authority, new File(videoPath));
                    Uri iconUri = FileProvider.getUriForFile(task.activity, authority, new File(iconPath));
                    Uri thumbUri = FileProvider.getUriForFile(task.activity, authority, new File(thumbnailPath));

                    // The URIs replace the paths as strings so one usePlayerVideo call serves both
                    // cases.
                    iconPath = iconUri + "";
                    videoPath = videoUri + "";
                    thumbnailPath = thumbUri + "";

                    // Read access is granted to the target package for each URI; without it the
                    // receiving app cannot open them.
                    task.activity.grantUriPermission(task.packageName, videoUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    task.activity.grantUriPermission(task.packageName, iconUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    task.activity.grantUriPermission(task.packageName, thumbUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                } else {
                    new GameBoxLauncher().launchGameBoxDefault(task.activity);
                    return;
                }
            }

            // The size is read from the record's real file path, not from videoPath, which may now
            // hold a URI string. The dialog's callback, the wrapper built in open, receives the
            // launch result.
            new GameBoxLauncher()
                    .usePlayerVideo(iconPath, videoPath, thumbnailPath,
                            task.dialog.getFileSize(task.dialog.videoRecord.videoPath), duration)
                    .startGameBox(task.activity, task.dialog.resultCallback);
        }
    }
}
