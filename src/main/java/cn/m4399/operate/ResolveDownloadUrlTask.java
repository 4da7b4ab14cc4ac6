package cn.m4399.operate;

import android.app.Activity;
import android.text.TextUtils;

import cn.m4399.operate.support.Logger;
import cn.m4399.operate.support.app.ProgressDialog;
import cn.m4399.operate.support.network.HttpClient;
import cn.m4399.operate.support.network.Method;

import java.net.HttpURLConnection;

import org.json.JSONObject;

/**
 * Run off the UI thread: finds where a download address redirects to (a HEAD request whose
 * redirect is not followed), then on the UI thread closes the loading dialog and starts the
 * download of that address. Without a redirect the address is kept.
 */
class ResolveDownloadUrlTask implements Runnable {
    private final String url;
    private final JSONObject args;
    private final Activity activity;
    private final ProgressDialog dialog;

    ResolveDownloadUrlTask(String url, JSONObject args, Activity activity, ProgressDialog dialog) {
        this.url = url;
        this.args = args;
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void run() {
        try {
            // A HEAD request, since only the headers are needed, not the file.
            HttpURLConnection conn = Method.HEAD.openConnection(HttpClient.getInstance().resolve(url));
            // Must be set before getHeaderField, which sends the request. A followed redirect
            // would leave no Location header to read.
            conn.setInstanceFollowRedirects(false);
            String location = conn.getHeaderField("Location");
            conn.disconnect();
            // With no redirect (a null or empty Location), args keeps the address it came with.
            if (!TextUtils.isEmpty(location)) {
                args.put("url", location);
            }
        } catch (Exception e) {
            // Any failure, a JSONException from put included, is only logged; the download still
            // starts.
            Logger.warn("Resolve download url %s failed: %s", url, e);
        }
        // Dismissing the dialog and starting the download need the UI thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dialog.dismiss();
                LaunchActions.startDownload(activity, args);
            }
        });
    }
}
