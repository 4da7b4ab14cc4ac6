/*
 * Hosts the web login page and handles what it hands back to native code. Loading registers two
 * URL interceptors: an oauth callback URL is fetched natively as an OauthModel, and URLs
 * containing sdk_54kf open a separate full-screen page. A fetched model either completes the login
 * or, when it needs verification, runs a captcha and fetches the same URL again with the captcha,
 * repeating while verification is asked. Each end of the oauth request dismisses the loading
 * dialog, closes the fragment and passes the result to the login manager, except a cancelled
 * captcha, which reloads the page. A JavaScript bridge and a downloader let the page check
 * installs, download the game box and start game-box oauth.
 */
package cn.m4399.operate.account;

import android.app.DownloadManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import cn.m4399.operate.account.verify.RetValue;
import cn.m4399.operate.account.verify.CaptchaVerifier;
import cn.m4399.operate.component.HtmlFullScreenFragment54;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.DownloadTask;
import cn.m4399.operate.DownloadTracker;
import cn.m4399.operate.Prefs;
import cn.m4399.operate.provider.AccountProvider;
import cn.m4399.operate.support.ActivityChecker;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.AppUtils;
import cn.m4399.operate.support.IdentityVerifier;
import cn.m4399.operate.support.Logger;
import cn.m4399.operate.support.ResUtil;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.app.HtmlFragment;
import cn.m4399.operate.support.app.ProgressDialog;
import cn.m4399.operate.support.component.webview.PageListener;
import cn.m4399.operate.support.component.webview.UrlInterceptor;
import cn.m4399.operate.support.network.HttpClient;
import cn.m4399.operate.DeviceUtil;
import cn.m4399.operate.ErrorReporter;

import java.io.File;

/**
 * This class is a container fragment for webview, which used to display H5 login page.
 */
public class LoginWebFragment extends HtmlFragment {
    private static final String OAUTH_CALLBACK_URL =
            "https://api.example/openapi/oauth-callback.html";

    /**
     * Created for each oauth request in requestOauth and dismissed on every outcome; the methods
     * that dismiss it assume that a request has already started.
     */
    private ProgressDialog loadingDialog;
    /**
     * One launcher both starts game-box oauth from the page and matches the activity result that
     * comes back.
     */
    private GameBoxLogin oauthLauncher;
    private String oauthAction;

    @Override
    protected boolean initArguments() {
        // Falls back to the default action when the key is missing; getArguments must be non-null
        // here.
        oauthAction = getArguments().getString("LoginRelayFragment.KEY_ACTION_OAUTH", "com.m4399.gamecenter.action.OAUTH");
        oauthLauncher = new GameBoxLogin();

        return super.initArguments();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The bridge and downloader are attached before the first load, so the page can use them
        // from the start.
        webView.addJsInterface(new WechatSupport(), "javaWechatLoginSupport");
        webView.setDownloader(new GameBoxDownloader());

        setupWebView();
        DeviceUtil.adaptScreen(getActivity());
    }

    private void setupWebView() {
        // Also called after a cancelled captcha to reload the start URL with the same listener and
        // interceptors.
        webView.load(startUrl, new PageListener() {
            @Override
            public void onPageFinished(String url, String title) {
                // Keeps the base class's page-finished handling, then reports the loaded URL, the
                // user agent and the page title.
                LoginWebFragment.super.onPageFinished(url, title);

                new ErrorReporter()
                        .event("login.web.load_url")
                        .url(url)
                        .userAgent(webView.getUserAgent())
                        .message(title)
                        .report();
            }
        }, new UrlInterceptor() {
            @Override
            public boolean matches(String url) {
                return url.startsWith(LoginWebFragment.OAUTH_CALLBACK_URL);
            }

            @Override
            public boolean intercept(WebView view, String url) {
                requestOauth(url);

                // Returning true keeps the web view from loading the callback URL itself; the
                // native request handles it instead.
                return true;
            }
        }, new UrlInterceptor() {
            @Override
            public boolean matches(String url) {
                return url.contains("sdk_54kf");
            }

            @Override
            public boolean intercept(WebView view, String url) {
                HtmlFullScreenFragment54.newBuilder()
                        .url(url)
                        .start(getActivity(), OperateActivity.class);

                // Returns false after opening the full-screen page, unlike the oauth interceptor.
                return false;
            }
        });
    }

    @Override
    public boolean onBackPressed() {
        // When the web view doesn't go back, close and report the cancel.
        if (!webView.navigateBack(startUrl)) {
            close();
            // The cancel is reported with code 18 and the cancelled string id once close has been
            // called.
            LoginManager.getInstance().handleOauthResult(new AlResult<OauthModel>(
                    18, false,
                    ResUtil.stringId("m4399_ope_account_login_user_cancelled")));
        }

        // Back is always consumed here, whether the web view went back or the fragment closed.
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Forwards results to the launcher so that game-box oauth started from the page can
        // complete.
        oauthLauncher.handleResult(getActivity(), requestCode, resultCode, data);
    }

    /**
     * Shows a loading dialog, then fetches the callback URL; a failed fetch is reported and the
     * fragment closes, while a successful one goes to handleOauthResult.
     */
    private void requestOauth(final String url) {
        loadingDialog = new ProgressDialog(getActivity(),
                ResUtil.stringId("m4399_ope_loading"));
        loadingDialog.show();

        HttpClient.get()
                .url(url)
                .execute(OauthModel.class, new ResultCallback<OauthModel>() {
                    @Override
                    public void onResult(AlResult<OauthModel> result) {
                        if (!result.success()) {
                            reportCallbackResult(url, result);
                        } else {
                            handleOauthResult(url, result);
                        }
                    }
                });
    }

    private void handleOauthResult(final String url, AlResult<OauthModel> result) {
        final OauthModel oauth = result.data();
        // Codes 101, 103 and 104 need verification; any other code that passed isSuccess completes
        // the login at once and turns off quick login.
        if (oauth.needVerify()) {
            // Verify for safety.
            if (ActivityChecker.isAlive(getActivity())) {
                new CaptchaVerifier()
                        .verify(getActivity(), oauth.verifyModel, "", new ResultCallback<RetValue>() {
                            @Override
                            public void onResult(AlResult<RetValue> result) {
                                if (result.success()) {
                                    submitCaptcha(url, result.data());
                                } else {
                                    // A cancel is recognized by comparing the message with the
                                    // cancelled-string resource; it reloads the start page instead
                                    // of ending the login.
                                    if (ResUtil.getString(ResUtil.stringId("m4399_ope_verify_cancelled")).equals(result.message())) {
                                        // Renew
                                        setupWebView();
                                        loadingDialog.dismiss();
                                    } else {
                                        // Other captcha failures end the login with a new result
                                        // built from the captcha result.
                                        completeLogin(new AlResult<>(result));
                                    }
                                }
                            }
                        });
            } else {
                // With the activity gone no captcha can be shown, so the verify-needed result is
                // passed on wrapped in a new result.
                completeLogin(new AlResult<>(result));
            }
        } else {
            completeLogin(result);
            LoginManager.getInstance().disableQuickLogin();
        }
    }

    /**
     * Repeats the callback request with the captcha result as JSON; the answer may ask for
     * verification again, which runs through handleOauthResult once more.
     */
    private void submitCaptcha(final String url, RetValue retValue) {
        HttpClient.get()
                .url(url)
                .param("captcha", retValue.jsonfy())
                .execute(OauthModel.class, new ResultCallback<OauthModel>() {
                    @Override
                    public void onResult(AlResult<OauthModel> result) {
                        if (!result.success()) {
                            reportCallbackResult(url, result);
                            return;
                        }

                        handleOauthResult(url, result);
                    }
                });
    }

    /**
     * Failed fetch: reports the URL, code and message, then hands the failed result to the login
     * manager and closes.
     */
    private void reportCallbackResult(String url, AlResult<OauthModel> result) {
        loadingDialog.dismiss();

        new ErrorReporter()
                .event("login.web.calllback")
                .url(url)
                .code(result.code())
                .message(result.message())
                .report();

        // Return failed result.
        LoginManager.getInstance().handleOauthResult(result);
        close();
    }

    private void completeLogin(AlResult<OauthModel> result) {
        loadingDialog.dismiss();

        // Saves the account type as the login type when the result carries a user model.
        if (result.data() != null && result.data().userModel != null) {
            // Record login type.
            Prefs.putString("key_login_type", result.data().userModel.accountType);
        }
        close();

        LoginManager.getInstance().handleOauthResult(result);
    }

    /**
     * Bridge methods are called from the web view's JavaScript thread, which is why starting the
     * download moves to the UI thread.
     */
    public class WechatSupport {
        @JavascriptInterface
        @Deprecated
        public boolean isWechatInstalled() {
            return ActivityChecker.isWechatInstalled();
        }

        @JavascriptInterface
        @Deprecated
        public boolean isGameBoxInstalled() {
            return ActivityChecker.isGameBoxInstalled();
        }

        @JavascriptInterface
        @Deprecated
        public void startDownloadGameBox() {
            if (ActivityChecker.isAlive(getActivity())) {
                // Run on the UI thread.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new DownloadTracker().startDownloadTo(
                                AccountProvider.getInstance().config().gameBox.downloadUrl, "com.m4399.gamecenter");
                    }
                });
            }
        }

        /**
         * Returns the tracked task's status for the URL, creating a task if none exists yet.
         */
        @JavascriptInterface
        public int getUrlStatus(String url) {
            return DownloadTracker.getOrCreateTask(url, "com.m4399.gamecenter").status();
        }

        @JavascriptInterface
        public void doOauthLogin() {
            // Starts game-box oauth with the action read from the arguments; the result comes back
            // through onActivityResult.
            oauthLauncher.startGameBox(LoginWebFragment.this, oauthAction);
        }
    }

    /**
     * Downloader that always targets the game box package and acts on the current status of the
     * task.
     */
    static private class GameBoxDownloader extends DownloadTracker {

        @Override
        public void startDownload(String url) {
            super.startDownloadTo(url, "com.m4399.gamecenter");
        }

        @Override
        protected void handleTask(DownloadTask task) {
            final int status = DownloadTracker.getOrCreateTask(task.getUrl(),
                    "com.m4399.gamecenter").status();
            // Status 0 is only logged, running shows a toast, successful tries an install if the
            // file still exists, and any other status starts the download again.
            switch (status) {
                case 0:
                    Logger.warn("game box already download and use it");
                    break;
                case DownloadManager.STATUS_RUNNING:
                    AppUtils.showToast(ResUtil.stringId("m4399_download_toast_running"));
                    break;
                case DownloadManager.STATUS_SUCCESSFUL:
                    // Check the downloaded file: whether is valid.
                    if (new File(task.getPath()).exists()) {
                        // The toast shows whether the install attempt went ahead or the user
                        // should open the file instead.
                        if (IdentityVerifier.tryInstall(task.getPath())) {
                            AppUtils.showToast(ResUtil.stringId("m4399_download_toast_success"));
                        } else {
                            AppUtils.showToast(ResUtil.stringId("m4399_download_toast_open_file"));
                        }
                    } else {
                        // File is gone, download again.
                        AppUtils.showToast(ResUtil.stringId("m4399_download_toast_pending"));
                        task.start();
                    }
                    break;
                default:
                    task.start();
                    AppUtils.showToast(ResUtil.stringId("m4399_download_toast_pending"));
            }
        }
    }
}
