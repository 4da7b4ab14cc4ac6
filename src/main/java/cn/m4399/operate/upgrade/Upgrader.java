package cn.m4399.operate.upgrade;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import cn.m4399.operate.DownloadTracker;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.provider.AccountProvider;
import cn.m4399.operate.support.AppContext;
import cn.m4399.operate.support.ResUtil;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ConfirmDialog;
import cn.m4399.operate.support.network.HttpClient;

/**
 * Asks the server at start-up whether a newer version of the game is out, and offers it to the
 * player: the new APK is downloaded with the system download manager, then installed.
 */
public class Upgrader {
    /**
     * The upgrade check always asks this one address.
     */
    private static final String CHECK_URL = "https://m.api.example/openapiv2/upgrade-check.html";

    /**
     * Sends the installed version; the answer is code 200 (with or without a new version), 10501
     * when the game publishes no upgrades, or 610 when upgrades are off for this build.
     */
    public static void quickCheck(ResultCallback<UpgradeInfo> callback) {
        Context context = AppContext.getContext();
        PackageInfo installed;
        try {
            installed = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            // A blank PackageInfo sends version code 0 and a null name, which goes out below as an
            // empty string.
            installed = new PackageInfo();
        }
        HttpClient.getInstance().url(CHECK_URL)
                .param("game_key", OperateCenter.getInstance().getConfig().getGameKey())
                .param("package", context.getPackageName())
                .param("version_code", String.valueOf(installed.versionCode))
                .param("version_name", installed.versionName == null ? "" : installed.versionName)
                .param("sdk_version", AccountProvider.SDK_VERSION)
                .param("device", AccountProvider.getInstance().deviceId())
                .execute(UpgradeInfo.class, callback);
    }

    /** Offers the new version over the activity in front; the listener runs however the dialog closes. */
    public static void showDialog(final UpgradeInfo info, DialogInterface.OnDismissListener listener) {
        // The dialog goes over whatever activity the account provider holds at this moment.
        Activity activity = AccountProvider.getInstance().getActivity();
        ConfirmDialog dialog = new ConfirmDialog(activity, new AbsDialog.Builder()
                .width(ResUtil.dimen("m4399_dialog_width_medium"))
                .cancelable(false)
                .title(ResUtil.format(ResUtil.stringId("m4399_ope_upgrade_title_fmt"), info.versionName))
                .message(info.description)
                .negative(ResUtil.stringId("m4399_ope_upgrade_later"), null)
                .positive(ResUtil.stringId("m4399_ope_upgrade_now"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // The download is handed to DownloadTracker after the dismiss, so it goes
                        // on without the dialog.
                        new DownloadTracker().startDownload(info.url);
                    }
                }));
        // The listener is set after building, so it covers a close by either button alike.
        dialog.setOnDismissListener(listener);
        dialog.show();
    }
}
