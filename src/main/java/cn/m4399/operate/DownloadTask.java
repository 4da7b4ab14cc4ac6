package cn.m4399.operate;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;

import cn.m4399.operate.support.ActivityChecker;
import cn.m4399.operate.support.AppContext;

/**
 * One file downloaded by the system DownloadManager. Once started it is tracked in
 * {@link DownloadTracker#tasks} under its url, and DownloadTracker's completion receiver fills in
 * its status and local path. Status values are the DownloadTracker.STATUS_* ones.
 */
public class DownloadTask {
    final String url;
    String packageName;
    String path;
    String fileName;
    long downloadId = -1;
    int statusCode = DownloadTracker.STATUS_IDLE;

    public DownloadTask(String url) {
        this.url = url;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getUrl() {
        return url;
    }

    /**
     * The local file of a finished download, null before.
     */
    public String getPath() {
        return path;
    }

    /**
     * A task of an app that is installed and not downloaded in this run is STATUS_INSTALLED; any
     * other task has the status DownloadManager last reported for it.
     */
    public int status() {
        if (downloadId < 0 && !TextUtils.isEmpty(packageName) && ActivityChecker.isInstalled(packageName)) {
            return DownloadTracker.STATUS_INSTALLED;
        }
        return statusCode;
    }

    /**
     * Enqueues the download and tracks it under its url.
     */
    public void start() {
        Context context = AppContext.getContext();
        String name = TextUtils.isEmpty(packageName) ? Uri.parse(url).getLastPathSegment() : packageName + ".apk";
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url))
                .setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS, name)
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        downloadId = ((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(request);
        statusCode = DownloadTracker.STATUS_RUNNING;
        path = null;
        DownloadTracker.tasks.put(url, this);
    }
}
