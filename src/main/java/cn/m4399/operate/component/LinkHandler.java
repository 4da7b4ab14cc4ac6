package cn.m4399.operate.component;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import cn.m4399.operate.support.ActivityChecker;
import cn.m4399.operate.support.Logger;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.app.AbsDialog;

/**
 * Opens a link clicked in the SDK's texts: web links in a full-screen web dialog over the
 * activity, other links (tel:, mailto:, app schemes) with the app that handles them.
 */
public class LinkHandler {

    /**
     * @param activity the activity to open the link over
     * @param source   the label-click callback the link came from (not called back: that would
     *                 open the link again)
     * @param url      the link
     */
    public static void open(Activity activity, ResultCallback<String> source, String url) {
        Uri uri = Uri.parse(url);
        // Only http and https links open inside the SDK's dialog.
        if ("http".equals(uri.getScheme()) || "https".equals(uri.getScheme())) {
            new HtmlFullScreenDialog(activity, url, new AbsDialog.Builder()).show();
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // Checking first keeps startActivity from throwing ActivityNotFoundException; a link no
        // app handles is only logged.
        if (ActivityChecker.canResolve(intent)) {
            activity.startActivity(intent);
        } else {
            Logger.warn("No app opens the link %s", url);
        }
    }
}
