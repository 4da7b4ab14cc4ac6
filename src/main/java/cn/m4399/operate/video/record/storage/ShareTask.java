/*
 * Runs the share a PublishDialog tap requested, after a delay, on the container's handler. It
 * first reads the record again by the dialog's static path when needsReload is set, and gives up
 * if none exists. The game-store target goes through a version check and ShareChecker, which
 * continues in ShareCheckCallback; any other target gets an ACTION_SEND intent with the video,
 * aimed at the given activity class.
 */
package cn.m4399.operate.video.record.storage;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import cn.m4399.operate.GameBoxLauncher;
import cn.m4399.operate.ShareChecker;
import cn.m4399.operate.provider.AccountProvider;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.AppContext;
import cn.m4399.operate.support.IdentityVerifier;
import cn.m4399.operate.support.SystemInfo;

import java.io.File;

class ShareTask implements Runnable {
    final PublishDialog dialog;
    final String packageName;
    final Activity activity;
    /**
     * Empty for the game-store target, which never builds an intent.
     */
    final String className;

    ShareTask(PublishDialog dialog, String packageName, Activity activity, String className) {
        this.dialog = dialog;
        this.packageName = packageName;
        this.activity = activity;
        this.className = className;
    }

    @Override
    public void run() {
        if (dialog.needsReload)
            dialog.videoRecord = PublishDialog.getVideoContainer().storage.findByPath(PublishDialog.videoPath);

        // Also reached when the thumbnail task has not saved the record yet; the tap then has no
        // effect.
        if (dialog.videoRecord == null) {
            return;
        }

        if (packageName.equals("com.m4399.gamecenter")) {
            // Versions are compared part by part as numbers. For example, "6.10.0" passes and
            // "6.6.9" does not.
            if (IdentityVerifier.compareVersion(IdentityVerifier.gameBoxVersion(), dialog.gameStoreMinVersion) >= 0) {
                ShareChecker.check(new ShareCheckCallback(this));
            } else {
                new GameBoxLauncher().launchGameBoxDefault(activity);
            }
        } else {
            // Success is reported before the intent is sent, so the wrapper built in open may
            // already delete the record's database entry; the in-memory record still supplies the
            // path below.
            dialog.resultCallback.onResult(AlResult.OK);
            // 分享到其他渠道
            Uri uri = Uri.fromFile(new File(dialog.videoRecord.videoPath));
            // From API 24 a file URI may not leave the app, so a FileProvider content URI is used
            // instead.
            if (SystemInfo.sdkInt >= 24) {
                String authority = dialog.getOwnerActivity()
                        .getApplicationInfo().packageName + "." + AppContext.getInstance()
                        .providerSuffix + ".FileProvider";
                //android 7.0及以上
                uri = FileProvider.getUriForFile(dialog.getOwnerActivity(),
                        authority, new File(dialog.videoRecord.videoPath));
            }
            Intent intent = new Intent();

            intent.setAction(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            intent.setType("video/*");

            // An explicit component sends the video straight to that app's share activity, with no
            // chooser.
            intent.setComponent(new ComponentName(packageName, className));
            AccountProvider.getInstance().getContext().startActivity(intent);
        }
    }
}
