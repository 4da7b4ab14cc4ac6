package cn.m4399.operate;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.Collections;
import java.util.Map;

import cn.m4399.operate.support.ActivityChecker;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.AppContext;
import cn.m4399.operate.support.ProgressCallback;
import cn.m4399.operate.support.ResUtil;
import cn.m4399.operate.support.network.HttpClient;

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
    /**
     * -1 until start() enqueues; status() reads a negative id as "not downloaded in this run".
     */
    long downloadId = -1;
    int statusCode = DownloadTracker.STATUS_IDLE;

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private ProgressCallback<Void> callback;
    /**
     * Empty unless the callback constructor sets them; download() sends each entry as a request
     * header.
     */
    private Map<String, String> headers = Collections.emptyMap();

    public DownloadTask(String url) {
        this.url = url;
    }

    public DownloadTask(ProgressCallback<Void> callback, Map<String, String> headers) {
        // The url stays null: execute() takes its address from args instead.
        this(null);
        this.callback = callback;
        this.headers = headers;
    }

    /**
     * Downloads the url args[0] to the file args[1] on a background thread, then checks the file
     * against the MD5 args[2]. The callback hears (done, total) and the result on the main thread;
     * a wrong MD5 fails with the text m4399_download_error_md5.
     */
    public void execute(final String... args) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs on the background thread because the connection and the file writes block.
                final AlResult<Void> result = download(args[0], args[1], args[2]);
                MAIN.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResult(result);
                    }
                });
            }
        }).start();
    }

    private AlResult<Void> download(String address, String path, String md5) {
        try {
            HttpURLConnection connection = (HttpURLConnection) HttpClient.getInstance().resolve(address).openConnection();
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                // The HTTP status becomes the result code, so callers can tell e.g. 404 from a
                // network failure.
                return new AlResult<>(connection.getResponseCode(), false, ResUtil.string("m4399_network_error_no_connection"));
            }
            // getContentLength() is -1 when the server sends no length; onProgress then gets a
            // total of -1.
            final long total = connection.getContentLength();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(path)) {
                byte[] buffer = new byte[8192];
                long done = 0;
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                    done += n;
                    // Copied into a final local so each posted update keeps the count at the time
                    // it was read.
                    final long progress = done;
                    // One post per read of up to 8192 bytes, so a 1 MiB file posts at least
                    // 1048576 / 8192 = 128 updates.
                    MAIN.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onProgress(progress, total);
                        }
                    });
                }
            }
        } catch (IOException e) {
            return new AlResult<>(AlResult.CODE_NETWORK_ERROR, false, ResUtil.string("m4399_network_error_no_connection"));
        }
        // Checked only after try-with-resources has closed both streams, so the whole file is
        // written before it is hashed.
        if (!Crypto.checkMd5(path, md5)) {
            return new AlResult<>(AlResult.CODE_BAD, false, ResUtil.string("m4399_download_error_md5"));
        }
        return new AlResult<>(AlResult.CODE_OK, true, "OK");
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
        // A negative downloadId means start() has not run on this object.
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
        // Without a package name the file takes the url's last path segment, e.g. a url ending in
        // /files/game.apk gives game.apk; with one it is the package name plus ".apk".
        String name = TextUtils.isEmpty(packageName) ? Uri.parse(url).getLastPathSegment() : packageName + ".apk";
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url))
                .setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS, name)
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        downloadId = ((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(request);
        // Set here; from now on only the tracker's receiver changes it.
        statusCode = DownloadTracker.STATUS_RUNNING;
        // The previous path is cleared; the tracker's receiver sets the new one when the download
        // ends.
        path = null;
        // Put only after downloadId and status are set, so the tracker never sees a half-started
        // task.
        DownloadTracker.tasks.put(url, this);
    }
}
