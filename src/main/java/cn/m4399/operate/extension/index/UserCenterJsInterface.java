/*
 * Exposes Java methods to the user-center page in an AlWebView through the JavaScript bridge.
 * Query methods such as device, game, gameBox, user and sdk build JSON strings with JSONStringer
 * and return them directly to the page. Bridge calls arrive off the UI thread, so most action
 * methods post their work with runOnUiThread before opening dialogs, fragments or activities.
 * Results go back to the page through alWebView.callJs or loadJs. hidePlaceholder reports that the
 * page is ready through the constructor's listener. The activity, dialog and web view given to the
 * constructor are shared by all methods.
 */
package cn.m4399.operate.extension.index;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.view.View;
import android.webkit.JavascriptInterface;

import cn.m4399.operate.GameBoxManager;
import cn.m4399.operate.GameInfo;
import cn.m4399.operate.LaunchActions;
import cn.m4399.operate.OpeResultListener;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.Prefs;
import cn.m4399.operate.ScreenRecorder;
import cn.m4399.operate.component.FullscreenImgDialog;
import cn.m4399.operate.component.HtmlFullScreenFragment54;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.extension.person.BindPhoneDialog;
import cn.m4399.operate.extension.person.CancelAccountHtmlDialog;
import cn.m4399.operate.extension.person.ChangePasswordDialog;
import cn.m4399.operate.extension.person.NewBindIdCardFragment;
import cn.m4399.operate.extension.person.ViceDialog;
import cn.m4399.operate.account.AccountActions;
import cn.m4399.operate.coupon.CouponCache;
import cn.m4399.operate.main.authenticate.AuthController;
import cn.m4399.operate.provider.AccountProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.recharge.RechargeManager;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.AppContext;
import cn.m4399.operate.support.ActivityChecker;
import cn.m4399.operate.support.DeviceUtils;
import cn.m4399.operate.support.IdentityVerifier;
import cn.m4399.operate.support.Logger;
import cn.m4399.operate.support.ResUtil;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.app.AbsActivity;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ConfirmDialog;
import cn.m4399.operate.support.component.webview.AlWebView;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

/**
 * The class is a JS remote interface wrapper for {@link AlWebView}. When the JS call them,
 * it will redirect to the real process logic in Java.
 */
public class UserCenterJsInterface {

    /**
     * Context for every dialog and screen opened here, and the activity whose UI thread receives
     * all posted work.
     */
    private final Activity activity;
    /**
     * Returned unchanged to the page inside sdk().
     */
    private final String cid;
    /**
     * The dialog hosting the web view. Its window supplies the sizes reported by sdk(), and its
     * placeholder is hidden by hidePlaceholder.
     */
    private final Dialog dialog;
    /**
     * Receives AlResult.OK each time the page calls hidePlaceholder.
     */
    private final ResultCallback<Void> listener;
    /**
     * Used to answer the page: callJs for callbacks and refreshes, loadJs for the coupon iframe,
     * and getUrl for the image dialog.
     */
    private final AlWebView alWebView;

    /**
     * @param activity  the activity of the web content runs in, it's also the UI thread for Java
     * @param alWebView the webView to run with the JavaScript
     * @param dialog    the container of the {@link AlWebView}
     * @param cid       the cid of the web content
     * @param listener  called when the placeholder is hidden
     */
    public UserCenterJsInterface(Activity activity, AlWebView alWebView, Dialog dialog,
                                 String cid, ResultCallback<Void> listener) {
        this.activity = activity;
        this.alWebView = alWebView;
        this.dialog = dialog;
        this.cid = cid;
        this.listener = listener;
    }

    /**
     * Caches the given coupon states for the current user and returns all cached states.
     */
    @JavascriptInterface
    public String sync(String states) throws JSONException {
        // Runs on the bridge thread and works on the shared coupon cache directly. Each key is
        // stored as uid-key so that entries of different users stay apart, and the cache is saved
        // after every entry.
        CouponCache cache = AccountProvider.getInstance().getCouponCache();
        JSONObject couponSucc = new JSONObject(states);
        Iterator<String> keys = couponSucc.keys();
        while (keys.hasNext()) {
            String key = keys.next();

            // getInt throws JSONException for a non-numeric value, and entries saved before it are
            // kept. For example, uid 42 with {"a":1} stores 42-a with value 1.
            cache.getData().put(AccountProvider.getInstance().getCurrentUser().uid + "-" + key, couponSucc.getInt(key));
            cache.save();
        }

        String data = cache.getData().toString();
        // Removes the current user's prefix from the whole JSON text, so {"42-a":1} comes back as
        // {"a":1}. Entries belonging to other uids keep their prefix.
        return data.replaceAll(AccountProvider.getInstance().getCurrentUser().uid + "-", "");
    }

    /**
     * Returns the device model, OS version, API level and current network type as one JSON object.
     */
    @JavascriptInterface
    public String device() throws JSONException {
        return new JSONStringer().object()
                .key("model").value(Build.MODEL)
                .key("version").value(DeviceUtils.osVersion)
                .key("api").value(Build.VERSION.SDK_INT)
                .key("network").value(DeviceUtils.networkType())
                .endObject().toString();
    }

    /**
     * union falls back to an empty string when no game info is loaded. The configuration and
     * game-config objects are dereferenced directly, so they must already be set up when the page
     * asks.
     */
    @JavascriptInterface
    public String game() throws JSONException {
        GameInfo game = RechargeManager.getInstance().getGameInfo();
        return new JSONStringer().object()
                .key("union").value(game == null ? "" : game.union)
                .key("key").value(OperateCenter.getInstance().getConfig().getGameKey())
                .key("pkgName").value(AppContext.getContext().getPackageName())
                .key("clientId").value(AccountProvider.getInstance().getGameConfig().game.clientId)
                .key("boxId").value(AccountProvider.getInstance().getGameConfig().box.boxId)
                .key("forumId").value(AccountProvider.getInstance().getGameConfig().box.forumsId)
                .key("circleId").value(AccountProvider.getInstance().getGameConfig().box.circleId)
                .key("orientation").value(OperateCenter.getInstance().getConfig().getOrientation())
                .key("team").value(AccountProvider.getInstance().getGameConfig().game.team)
                .endObject().toString();
    }

    /**
     * Returns whether the game box is installed, its version name and code, and the udid.
     */
    @JavascriptInterface
    public String gameBox() throws JSONException {
        return new JSONStringer().object()
                .key("installed").value(ActivityChecker.isGameBoxInstalled())
                .key("udid").value(AccountProvider.getInstance().getUdid())
                .key("versionName").value(IdentityVerifier.gameBoxVersion())
                .key("versionCode").value(IdentityVerifier.boxVersionCode())
                .endObject().toString();
    }

    @JavascriptInterface
    public String user() throws JSONException {
        UserModel user = AccountProvider.getInstance().getCurrentUser();

        return new JSONStringer().object()
                .key("uid").value(user.uid)
                .key("accessToken").value(user.accessToken)
                .key("state").value(user.state)
                .key("avatar").value(user.avatar)
                .key("nick").value(user.nick)
                .key("name").value(user.name)
                .key("server").value(user.server)
                .key("accountType").value(Prefs.getString("key_login_type", "4399"))
                .key("vipLevel").value(user.level)
                .endObject().toString();
    }

    /**
     * Info of the sdk and, from Android M on, the window sizes.
     */
    @JavascriptInterface
    public String sdk() throws JSONException {
        // Orientation picks the sizes: portrait uses a 64dp side margin and a 20dp close button,
        // landscape uses 16dp and 48dp.
        boolean portrait = OperateCenter.getInstance().getConfig().isPortrait();

        int deltaLeftWidth = ResUtil.dpToPx(portrait ? 64.0f : 16.0f);
        int closeBtnWidth = ResUtil.dpToPx(portrait ? 20.0f : 48.0f);

        // The API level is checked first, so ScreenRecorder.isSupported is only consulted on API
        // 21 and above.
        JSONStringer json = new JSONStringer().object()
                .key("device").value(AccountProvider.getInstance().deviceId())
                .key("versionName").value(AccountProvider.SDK_VERSION)
                .key("versionCode").value(AccountProvider.versionCode())
                .key("ua").value(AppContext.getInstance().userAgent)
                // Whether support for screen recording
                .key("screenRecordSupport").value(Build.VERSION.SDK_INT >= 21 && ScreenRecorder.isSupported())
                .key("cid").value(cid);
        // Window sizes are only reported from API 23 on. Each pixel size from WindowHelper is
        // doubled before conversion to dp. width and viceWidth then have the doubled side margin
        // subtracted. In portrait, for example, closeWidth comes from twice 64dp in pixels and
        // closeHeight from twice 20dp.
        if (Build.VERSION.SDK_INT >= 23) {
            json.key("width").value(ResUtil.pxToDp(WindowHelper.getSize(dialog.getWindow(), "width") * 2)
                    - ResUtil.pxToDp(deltaLeftWidth * 2))
                    .key("height").value(ResUtil.pxToDp(WindowHelper.getSize(dialog.getWindow(), "height") * 2))
                    .key("mainWidth").value(ResUtil.pxToDp(WindowHelper.getSize(dialog.getWindow(), "left") * 2))
                    .key("viceWidth").value(ResUtil.pxToDp(WindowHelper.getSize(dialog.getWindow(), "viceWidth") * 2)
                            - ResUtil.pxToDp(deltaLeftWidth * 2))
                    .key("closeWidth").value(ResUtil.pxToDp(deltaLeftWidth * 2))
                    .key("closeHeight").value(ResUtil.pxToDp(closeBtnWidth * 2));
        }

        return json.endObject().toString();
    }

    @JavascriptInterface
    public void logoutClick() {
        // Only shows a confirmation from the UI thread. Logout happens in the positive button,
        // which turns verification back on, closes the confirmation and then hides the user-center
        // window.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final ConfirmDialog confirm =
                        new ConfirmDialog(activity,
                                new AbsDialog.Builder()
                                        .setPositive(ResUtil.string("m4399_ope_uc_action_logout"),
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        AccountActions.setVerifyEnabled(true);
                                                        dialog.dismiss();
                                                        WindowHelper.hideWindow(activity);
                                                    }
                                                })
                                        .setMessage(ResUtil.string("m4399_ope_uc_logout_warning_msg"))
                                        .setNegative(ResUtil.string("m4399_action_cancel"),
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        dialog.dismiss();
                                                    }
                                                }));
                confirm.show();
            }
        });
    }

    /**
     * Call it when the UC page is loaded to hide the mask view.
     */
    @JavascriptInterface
    public void hidePlaceholder() {
        // Both steps run on the UI thread, and the listener is told before the mask is hidden.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                listener.onResult(AlResult.OK);
                WindowHelper.setPlaceholderVisibility(dialog, View.GONE);
            }
        });
    }

    /**
     * The event of confirming switching account in JS
     */
    @JavascriptInterface
    public void switchAccount() {
        // When the game box is missing and the account-switch config asks to guide users to it,
        // the box's account page opens instead of the login flow.
        if (!ActivityChecker.isGameBoxInstalled() && AccountProvider.getInstance().getGameConfig().accountSwitch.guideToBox) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new GameBoxManager().launchGameBoxPage(activity,
                            GameBoxManager.getConfig().accountPage, false);
                }
            });
        } else {
            // Requested straight from the bridge thread. The callback does not use the result.
            AccountActions.requestLogin(activity, AccountActions.TYPE_TWENTY_TWO,
                    new ResultCallback<UserModel>() {
                        @Override
                        public void onResult(AlResult<UserModel> result) {
                        }
                    });
        }
    }

    @JavascriptInterface
    public void performAction(final String params) throws JSONException {
        // Parsing and the action both run on the bridge thread. Malformed JSON throws
        // JSONException before LaunchActions is reached.
        JSONObject jsonParams = new JSONObject(params);

        final LaunchActions.LaunchParams lp = new LaunchActions.LaunchParams();
        lp.parse(jsonParams);

        LaunchActions.runAction(activity, lp);
    }

    /**
     * Open the full screen video
     *
     * @param url video http url
     */
    @JavascriptInterface
    public void openFullscreenVideo(final String url) {
        // Starts OperateActivity hosting the video fragment, with the URL passed as the VIDEO_URL
        // extra.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AbsActivity.with(activity, OperateActivity.class)
                        .fragment(CompatibilityFullscreenVideoFragment.class)
                        .extra("VIDEO_URL", url)
                        .start();
            }
        });
    }

    /**
     * Hide the window.
     */
    @JavascriptInterface
    public void hideWindow() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                WindowHelper.hideWindow(activity);
            }
        });
    }

    /**
     * Jump to the system settings page.
     */
    @JavascriptInterface
    public void actionSettings() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.startActivity(new Intent(Settings.ACTION_SETTINGS));
            }
        });
    }

    /**
     * Open the cancel account page.
     */
    @JavascriptInterface
    public void cancelAccountClick(final String title, final String url, final boolean cancelable) {
        // Title, URL and cancelable are passed unchanged to the cancel-account dialog.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final CancelAccountHtmlDialog cancelAccount =
                        new CancelAccountHtmlDialog(activity, title, url, cancelable);
                cancelAccount.show();
            }
        });
    }

    /**
     * Open the web page in a vice dialog.
     *
     * @param params json with title, url, showNavigationBar and closeVisibility
     */
    @JavascriptInterface
    public void openNewWindow(final String params) throws JSONException {
        // Parsed on the bridge thread, so bad JSON throws to the caller before anything is posted.
        // The fields are read later on the UI thread.
        JSONObject json = new JSONObject(params);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String title = json.optString("title");
                String url = json.optString("url");
                boolean showNav = json.optBoolean("showNavigationBar");
                boolean showClose = json.optBoolean("closeVisibility");
                // Any open vice window is closed first, so the new one replaces it.
                WindowHelper.closeViceWindow(activity);

                ViceDialog vice;
                // Missing flags read as false. The title is only used when the navigation bar is
                // shown.
                if (!showNav) {
                    vice = new ViceDialog(activity, url, showClose);
                } else {
                    vice = new ViceDialog(activity, url,
                            new AbsDialog.Builder().setTitle(title), showClose);
                }
                vice.show();
            }
        });
    }

    @JavascriptInterface
    public void closeNewWindow() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                WindowHelper.closeViceWindow(activity);
            }
        });
    }

    @JavascriptInterface
    public void closePersonalCenterWindow() { }

    /**
     * Open the full screen image
     *
     * @param url image http uri
     */
    @JavascriptInterface
    public void openFullscreenImg(final String url) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The current page URL is passed along with the image URL.
                final FullscreenImgDialog imgDialog =
                        new FullscreenImgDialog(activity, alWebView.getUrl(), url);
                imgDialog.show();
            }
        });
    }

    /**
     * Show log info in local
     *
     * @param tag Log label wrapper
     * @param msg message
     */
    @JavascriptInterface
    public void log(String tag, String msg) {
        // Logged at error level whatever the tag.
        Logger.e("%s, %s", tag, msg);
    }

    /**
     * Go to the customer service.
     *
     * @param params the customer conf, etc {"serviceUrl" : "called in url", "config": { }}
     */
    @JavascriptInterface
    public void serviceClick(final String params) throws JSONException {
        // Parsed before posting. config is null when absent, because optJSONObject returns null
        // for a missing key.
        final JSONObject json = new JSONObject(params);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new HtmlFullScreenFragment54()
                        .open(activity, json.optString("serviceUrl"),
                                json.optJSONObject("config"));
            }
        });
    }

    /**
     * Runs the authentication and passes its result to the given JS callback.
     */
    @JavascriptInterface
    public void authenticate(final String callbackId) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AuthController controller = new AuthController();
                controller.authenticate(activity, new OpeResultListener() {
                    @Override
                    public void onResult(int code, String content) {
                        // The page-supplied callback id routes the code and content back to the
                        // matching JS handler.
                        alWebView.callJs(callbackId, code, content);
                    }
                });
            }
        });
    }

    /**
     * Forcing offline common logic, you need to clear the account information
     *
     * @param json json with the toast to show
     */
    @JavascriptInterface
    public void kickOut(String json) throws JSONException {
        JSONObject object = new JSONObject(json);
        // Runs on the bridge thread with the fixed code 606. A missing toast yields an empty
        // string.
        AccountActions.handleFatalError(activity, 606, object.optString("toast"));
    }

    @JavascriptInterface
    public void bindIdCardClick(final String title, final String explain) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The refresh call does not look at the result, so the page refreshes whenever the
                // fragment reports back.
                NewBindIdCardFragment.launch(activity, title, explain, new ResultCallback<Void>() {
                    @Override
                    public void onResult(AlResult<Void> result) {
                        // Refresh the page after authentication
                        alWebView.callJs("opeApi.personalSettingLayoutRefresh");
                    }
                });
            }
        });
    }

    @JavascriptInterface
    public void bindPhoneClick(final String title, final String url, final boolean cancelable) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final BindPhoneDialog bindPhone = new BindPhoneDialog(activity, title, url, cancelable);
                bindPhone.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Only results 1 and 2 refresh the page. Any other result, including
                        // closing without binding, leaves the page as it is.
                        if (bindPhone.result == 1 ||
                                bindPhone.result == 2) {
                            alWebView.callJs("opeApi.personalSettingLayoutRefresh");
                        }
                    }
                });
                bindPhone.show();
            }
        });
    }

    @JavascriptInterface
    public void changePasswordClick(final String title, final String content, final boolean cancelable) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Note the argument order: content comes before title in this constructor call.
                new ChangePasswordDialog(activity, content, title, cancelable).show();
            }
        });
    }

    @JavascriptInterface
    public void bindPhone(String json) throws JSONException {
        final JSONObject jsonObject = new JSONObject(json);

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                String title = jsonObject.optString("title");
                // The close button is shown whenever a btn_x object is present, whatever it
                // contains.
                boolean showClose = jsonObject.optJSONObject("btn_x") != null;
                String content = jsonObject.optString("content");
                String closeTip = "";
                String url = "";
                JSONArray linksArry = jsonObject.optJSONArray("buttons");
                JSONObject linksObj;
                // Only the first button and the first entry of its url array are read, and
                // anything missing leaves closeTip or url empty. For example, buttons
                // [{"name":"Later","url":[{"value":"U"}]}] gives closeTip Later and url U.
                if (linksArry != null && (linksObj = linksArry.optJSONObject(0)) != null) {
                    closeTip = linksObj.optString("name");

                    JSONArray urlArry = linksObj.optJSONArray("url");
                    if (urlArry != null) {
                        JSONObject urlObj = urlArry.optJSONObject(0);
                        if (urlObj != null) {
                            url = urlObj.optString("value");
                        }
                    }
                }

                // 优惠券二次验证弹窗
                CouponVerifyDialog coupon = new CouponVerifyDialog(activity,
                        title, content, closeTip, url, showClose, new ResultCallback<Void>() {
                    @Override
                    public void onResult(AlResult<Void> result) {
                        // 绑定手机号成功，调用 js 方法来通知远程页面
                        alWebView.loadJs("javascript:window.frames['couponIframe'].frameElement."
                                + "contentWindow.opeApi.onBindPhoneSuccess()");
                    }
                });

                coupon.show();

            }
        });
    }

    @JavascriptInterface
    public void screenRecordAct() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Below API 21 the call does nothing.
                if (Build.VERSION.SDK_INT >= 21) {
                    ScreenRecorder.start(activity);
                }
            }
        });
    }
}
