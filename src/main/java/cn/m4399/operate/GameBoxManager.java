/*
 * Holds the box configuration parsed from server JSON in a static field shared by all instances,
 * and sends box-page requests into the download flow. parseConfig must run first, because
 * resolveDownloadUrl, launchDefault and launchGameBoxPage all read the stored config, and
 * launchGameBoxPage does nothing while it is null. resolveDownloadUrl replaces config.downloadUrl
 * in the background with the redirect target of the configured URL.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.os.AsyncTask;
import android.text.TextUtils;

import cn.m4399.operate.support.AppUtils;
import cn.m4399.operate.support.IdentityVerifier;
import cn.m4399.operate.support.ResUtil;
import cn.m4399.operate.support.network.HttpClient;
import cn.m4399.operate.support.network.Method;

import java.io.File;
import java.net.HttpURLConnection;

import org.json.JSONObject;

/**
 * 保存游戏盒配置信息。
 * <p>Note: 会解析 Location Url。
 */
public class GameBoxManager {
    /**
     * Null until parseConfig receives non-null data; each later call with data replaces it.
     */
    private static GameBoxConfig config;

    /**
     * Get the game-box config holder
     *
     * @return The config
     */
    public static GameBoxConfig getConfig() {
        return config;
    }

    /**
     * 重定向 Location，获得下载游戏盒的 URL 给游戏盒的 {@link DownloadTask}
     */
    public void resolveDownloadUrl() {
        // Reads config without a null check, so parseConfig must already have run.
        if (!TextUtils.isEmpty(config.downloadUrl)) {
            new RedirectResolver().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, config.downloadUrl);
        }
    }

    /**
     * 解析游戏盒配置信息
     *
     * @param data 游戏盒配置信息
     */
    public void parseConfig(JSONObject data) {
        if (data != null) {
            // A null argument keeps the previous config instead of clearing it.
            config = new GameBoxConfig();
            config.parseFrom(data);
        }
    }

    /**
     * 进入默认入口。
     *
     * @param activity 当前界面
     * @param showTips tip flag
     */
    public void launchDefault(Activity activity, boolean showTips) {
        launchGameBoxPage(activity, config == null ? null : config.defaultUrl, showTips);
    }

    /**
     * 进入游戏盒。
     * <p>
     * 如果游戏盒未下载完成，打开下载页面。
     *
     * @param activity 当前界面
     * @param url      游戏盒功能地址
     * @param showTips tip flag
     */
    public void launchGameBoxPage(Activity activity, String url, boolean showTips) {
        // Returns without any toast or callback when no config is available.
        if (config == null) {
            return;
        }
        // The task is looked up by the current download URL, which RedirectResolver may already
        // have replaced.
        DownloadTask task = DownloadTracker.getTask(config.downloadUrl);
        task.setPackageName("com.m4399.gamecenter");
        launchDownload(activity, task, url, showTips);
    }

    private void launchDownload(final Activity activity, DownloadTask task, final String url,
                                final boolean showTips) {
        // Written before the task is handled, overwriting any page stored by an earlier request.
        config.downloadInfo.pageUrl = url;
        new DownloadTracker() {
            @Override
            protected void handleTask(DownloadTask task) {
                // The status comes from the registry by URL. The task passed in is the result of
                // startDownload's own getTask lookup, so it is the outer task, with its package
                // name set, only when tasks already holds it.
                int status = DownloadTracker.getTask(task.getUrl()).status();
                switch (status) {
                    case STATUS_RUNNING:
                        AppUtils.showToast(ResUtil.getString("m4399_download_toast_running"));
                        break;
                    case STATUS_DONE:
                        if (new File(task.getPath()).exists()) {
                            if (IdentityVerifier.tryInstall(task.getPath())) {
                                AppUtils.showToast(ResUtil.getString("m4399_download_toast_success"));
                            } else {
                                AppUtils.showToast(ResUtil.getString("m4399_download_toast_open_file"));
                            }
                        } else {
                            new DownloadDialog(activity, task, showTips).show();
                        }
                        break;
                    // Any status other than running or done, including installed, shows the
                    // DownloadDialog instead of starting a download directly.
                    default:
                        new DownloadDialog(activity, task, showTips).show();
                        break;
                }
            }
        }.startDownload(task.getUrl());
    }

    private class RedirectResolver extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            String redirectUrl;
            try {
                HttpURLConnection conn = Method.HEAD.openConnection(HttpClient.getInstance()
                        .resolve(params[0]));
                // With redirects turned off, the HEAD response exposes the Location header of the
                // first hop instead of the final response.
                conn.setInstanceFollowRedirects(false);
                redirectUrl = conn.getHeaderField("Location");
                conn.disconnect();
                // When there is no Location header, the original URL is returned.
                params[0] = TextUtils.isEmpty(redirectUrl) ? params[0] : redirectUrl;
                return params[0];
            } catch (Exception e) {
                e.printStackTrace();
                // The empty string tells onPostExecute to keep the configured URL.
                return "";
            }
        }

        @Override
        protected void onPostExecute(String url) {
            // Keep the configured url when the redirect could not be resolved
            if (TextUtils.isEmpty(url)) {
                return;
            }
            url = url.startsWith("http://") || url.startsWith("https://") ? url : "https://" + url;
            config.downloadUrl = url;
        }
    }
}
