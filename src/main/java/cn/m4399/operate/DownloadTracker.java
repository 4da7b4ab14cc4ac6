/*
 * Asks download tasks to start for given URLs and tracks their state in the static tasks registry,
 * keyed by URL. WebView download events and direct calls pass through startDownload or
 * startDownloadTo into handleTask. handleTask reads the status registered for the URL and then
 * shows a toast, tries to install a finished file, or starts the task. Once
 * registerCompleteReceiver has run, each download-complete broadcast makes
 * DownloadCompleteReceiver refresh the status code, local path and file name of every registered
 * task from the system DownloadManager. The registry is static, so all instances and any subclass
 * that overrides handleTask share it.
 */
package cn.m4399.operate;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.webkit.DownloadListener;

import cn.m4399.operate.support.AppUtils;
import cn.m4399.operate.support.IdentityVerifier;
import cn.m4399.operate.support.Logger;
import cn.m4399.operate.support.ResUtil;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Handles file downloads and tracks their status.
 */
public class DownloadTracker implements DownloadListener {
    /**
     * The downloaded app is already installed.
     */
    public static final int STATUS_INSTALLED = 0x0;
    /**
     * The download task is pending.
     */
    public static final int STATUS_IDLE = 0x1;
    /**
     * The download task is running
     */
    public static final int STATUS_RUNNING = 0x2;
    /**
     * The download task paused.
     */
    public static final int STATUS_PAUSED = 0x4;
    /**
     * The download task has completed.
     */
    public static final int STATUS_DONE = 0x8;
    /**
     * The download task encounter some error.
     */
    public static final int STATUS_FAILED = 0x10;

    /**
     * The download tasks with <code>url</code> as key.
     */
    static final Map<String, DownloadTask> tasks = new LinkedHashMap<>();

    // Collect the download task status,and other info from on native system
    // notification.
    public static void registerCompleteReceiver(Context context) {
        // Listens only for the system download-complete broadcast. The receiver is registered on
        // the application context, so it is not tied to the calling activity, and each call adds
        // another receiver.
        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        context.getApplicationContext().registerReceiver(new DownloadCompleteReceiver(), filter);
    }

    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition,
                                String mimetype, long contentLength) {
        // Only the URL is used; the user agent, content disposition, MIME type and length reported
        // by the WebView are ignored.
        startDownload(url);
    }

    /**
     * Download a file
     *
     * @param url The file url
     */
    public void startDownload(String url) {
        // getTask may return a registered task or a fresh unregistered one; either way, handleTask
        // decides what to do from the status stored for this URL.
        handleTask(getTask(url));
    }

    /**
     * Download a file for the given package
     *
     * @param url         The file url
     * @param packageName The package name
     */
    public void startDownloadTo(String url, String packageName) {
        // Always builds a new task instead of looking in tasks, so the package name applies to
        // this object only, while handleTask still reads the status from the registry entry for
        // the URL.
        DownloadTask task = new DownloadTask(url);
        task.setPackageName(packageName);
        handleTask(task);
    }

    /**
     * Returns the registered task for the URL, or else a new task that is not put into tasks, so
     * repeated calls for an unregistered URL give distinct objects.
     */
    public static DownloadTask getTask(String url) {
        DownloadTask task = tasks.get(url);
        if (task != null) {
            return task;
        }
        return new DownloadTask(url);
    }

    /**
     * Get or create Task.
     *
     * @param url         the url
     * @param packageName the package name
     * @return The Task.
     */
    public static DownloadTask getOrCreateTask(String url, String packageName) {
        // Same lookup as getTask; the package name is applied only to a newly created task, never
        // to one already held in tasks.
        DownloadTask task = tasks.get(url);
        if (task != null) {
            return task;
        }
        task = new DownloadTask(url);
        task.setPackageName(packageName);
        return task;
    }

    protected void handleTask(DownloadTask task) {
        // The status comes from the registry lookup by URL, not from the passed task, while the
        // file path check and start() below use the passed task.
        int flag = getTask(task.url).status();
        // The status constants are single bit values, but they are matched here as exact values.
        switch (flag) {
            case STATUS_INSTALLED:
                AppUtils.showToast(ResUtil.getString("m4399_download_toast_install_already"));
                break;
            case STATUS_DONE:
                // A finished download whose file no longer exists is started again instead of
                // being reported as done.
                if (new File(task.path).exists()) {
                    if (IdentityVerifier.tryInstall(task.path)) {
                        AppUtils.showToast(ResUtil.getString("m4399_download_toast_success"));
                    } else {
                        AppUtils.showToast(ResUtil.getString("m4399_download_toast_open_file"));
                    }
                } else {
                    AppUtils.showToast(ResUtil.getString("m4399_download_toast_pending"));
                    task.start();
                }
                break;
            case STATUS_RUNNING:
                AppUtils.showToast(ResUtil.getString("m4399_download_toast_running"));
                break;
            // Idle, paused, failed and any other status value all start the task.
            default:
                task.start();
                AppUtils.showToast(ResUtil.getString("m4399_download_toast_pending"));
                break;
        }
    }

    /**
     * 收集下载完成的广播，实现下载跟踪.
     */
    private static class DownloadCompleteReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            // Every registered task is queried on each broadcast, not only the download named in
            // the intent, so all tracked statuses are refreshed together.
            for (Map.Entry<String, DownloadTask> entry : tasks.entrySet()) {
                DownloadTask task = entry.getValue();
                Cursor cursor = manager.query(new DownloadManager.Query().setFilterById(task.downloadId));
                if (cursor.moveToFirst()) {
                    // Stores the raw DownloadManager status code; DownloadTask.status() turns it
                    // into the value that handleTask switches on.
                    task.statusCode = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                    // Parse the file local path
                    String path = null;
                    // Above API 23 the local URI column is read and its path extracted; older
                    // versions read the local file name column directly.
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                        String fileUri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                        if (fileUri != null) {
                            path = Uri.parse(fileUri).getPath();
                        }
                    } else {
                        path = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME));
                    }
                    if (path != null) {
                        task.path = path;
                        // Keeps the text after the last slash, e.g. /sdcard/Download/box.apk gives
                        // box.apk; with no slash, lastIndexOf returns -1 and the whole path is
                        // kept.
                        task.fileName = path.substring(path.lastIndexOf('/') + 1);
                    }
                    Logger.debug("Receive download completed: %s", task);
                }
                // Closed after each task, whether or not a row matched the download id.
                cursor.close();
            }
        }
    }
}
