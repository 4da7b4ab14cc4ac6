/*
 * Hosts the user center page in a corner fragment and exposes two JavaScript bridges,
 * personalCenter and screenRecord, through which the page reads account data and opens native
 * screens. Most bridge methods parse a JSON option, check that the activity is alive, and then
 * launch a game box page or dialog on the UI thread, because bridge calls arrive off the main
 * thread. The fragment observes the account provider to tell the page when the user changes and
 * checks for an unread message after every page load. It also reports every touch to the
 * user-center state and marks that state closed when destroyed.
 */
package cn.m4399.operate.extension.index;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.component.HtmlFullScreenFragment54;
import cn.m4399.operate.ScreenRecorder;
import cn.m4399.operate.GameBoxLauncher;
import cn.m4399.operate.GameBoxManager;
import cn.m4399.operate.ActivatedResult;
import cn.m4399.operate.RedDotChecker;
import cn.m4399.operate.GameInfo;
import cn.m4399.operate.account.AccountActions;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.provider.MessageRequest;
import cn.m4399.operate.provider.AccountInfo;
import cn.m4399.operate.provider.AccountProvider;
import cn.m4399.operate.recharge.RechargeManager;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ActivityChecker;
import cn.m4399.operate.support.IdentityVerifier;
import cn.m4399.operate.support.ResUtil;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.component.webview.AlWebViewClient;

import java.util.Observable;
import java.util.Observer;

import org.json.JSONException;
import org.json.JSONObject;

public class UserCenterFragment extends BaseCornerFragment implements Observer {
    /**
     * Installed game box versions below this one only start the game box, instead of opening the
     * VIP or creator-center page.
     */
    private static final String MIN_GAME_BOX_VERSION = "6.6.0.0";

    public static void openUserCenter(Activity owner, String entry) {
        // The corner flag is static, so it is set here before the fragment is opened.
        BaseCornerFragment.cornerEnabled = false;
        open(owner, UserCenterFragment.class, 2, ResUtil.style("m4399.Operate.Theme.Activity.Translucent"), null, entry);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        webView.addJsInterface(new UserCenterJsInterface(), "personalCenter");
        webView.addJsInterface(new ScreenRecordJsInterface(), "screenRecord");
        // Registering the observer here pairs with its removal in onDestroy.
        AccountProvider.getInstance().addUserObserver(this);
        // Replaces the web view client so that every finished page load, reloads included,
        // triggers the red-dot check.
        webView.setWebViewClient(new AlWebViewClient(getActivity(), webView) {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                checkMsgRedDot();
            }
        });
        // Unlike in UserCenterDialog, every touch on the web view counts. Returning false keeps
        // normal web view handling.
        findView(ResUtil.id("m4399_native_webview")).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                AccountProvider.getInstance().userCenterState().handleTouch();
                return false;
            }
        });
    }

    /**
     * Same check as in UserCenterDialog, but the page is told by calling window.msgRedDotVisible.
     * A failed request or an already-read id does nothing.
     */
    private void checkMsgRedDot() {
        new MessageRequest().request(new ResultCallback<ActivatedResult>() {
            @Override
            public void onResult(AlResult<ActivatedResult> result) {
                if (!result.success()) {
                    return;
                }
                JSONObject data = result.data().json();
                String id = data.optString("id");
                if (!new RedDotChecker().isRead(id)) {
                    webView.load("javascript:window.msgRedDotVisible();");
                }
            }
        });
    }

    @Override
    public boolean onBack() {
        // Window parameters are restored only while the activity is alive; the base back handling
        // then decides the return value.
        if (ActivityChecker.isAlive(getActivity())) {
            WindowParamsFactory.restore(getActivity());
        }
        return super.onBack();
    }

    @Override
    public void onDestroy() {
        // The observer is removed and the state marked closed before the base teardown runs.
        AccountProvider.getInstance().removeUserObserver(this);
        AccountProvider.getInstance().userCenterState().setClosed(true);
        super.onDestroy();
    }

    @Override
    public void update(Observable o, Object arg) {
        if (arg instanceof UserModel) {
            // The refresh is signalled by loading a javascript: URL that calls window.userRefresh.
            webView.load("javascript:window.userRefresh();");
        }
    }

    /**
     * The WebView invokes methods annotated with JavascriptInterface on a background thread, so
     * anything that shows UI is posted with runOnUiThread.
     */
    private class UserCenterJsInterface {
        @JavascriptInterface
        public String user() {
            UserModel model = AccountProvider.getInstance().currentUser();
            JSONObject value = new JSONObject();
            // If a JSONException occurs, the fields added so far are kept and a string is still
            // returned. JSONObject.put with a null object removes the key, so null fields are left
            // out.
            try {
                value.put("uid", model.uid);
                value.put("accessToken", model.accessToken);
                value.put("state", model.state);
                value.put("avatar", model.avatar);
                value.put("nick", model.nick);
                value.put("name", model.name);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return value.toString();
        }

        @JavascriptInterface
        public String udId() {
            // These getters return provider and config values as they are, on the bridge thread.
            return AccountProvider.getInstance().getUdid();
        }

        @JavascriptInterface
        public String device() {
            return AccountProvider.getInstance().getDevice();
        }

        @JavascriptInterface
        public String gameKey() {
            return OperateCenter.getInstance().getConfig().getGameKey();
        }

        @JavascriptInterface
        public void switchAccount() {
            if (!ActivityChecker.isAlive(getActivity())) {
                return;
            }

            // The game box login page is used only when not restricted and the account info
            // enables game-box login. Otherwise the SDK login flow runs and its result is ignored.
            if (!ActivityChecker.isRestricted()
                    && AccountProvider.getInstance().accountInfo().gameBox.loginEnabled) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new GameBoxManager().launchGameBoxPage(getActivity(), GameBoxManager.getConfig().loginUrl, false);
                    }
                });
            } else {
                AccountActions.requestLogin(getActivity(), AccountActions.TYPE_TWENTY_TWO, new ResultCallback<UserModel>() {
                    @Override
                    public void onResult(AlResult<UserModel> result) {
                        // Nothing to do.
                    }
                });
            }
        }

        @JavascriptInterface
        public void backPressed() {
            if (ActivityChecker.isAlive(getActivity())) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        UserCenterFragment.this.close();
                    }
                });
            }
        }

        @JavascriptInterface
        public void alHtmlClick(String option) {
            try {
                // Expects an option such as
                // {"name":"Report","url":"...","isReportViolationType":true}. Missing keys become
                // empty strings and a missing flag counts as false. Malformed JSON is only logged,
                // and no dialog opens.
                JSONObject object = new JSONObject(option);
                final String title = object.optString("name");
                final String url = object.optString("url");
                // 为 true 则为举报内容
                final boolean isReportViolation = object.optBoolean("isReportViolationType", false);
                final FragmentActivity activity = getActivity();
                if (ActivityChecker.isAlive(activity)) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (isReportViolation) {
                                // Report dialogs get sdk_version appended to the URL query; every
                                // other link opens in a plain HTML dialog with the given title.
                                Dialog dialog = new ReportViolationDialog(
                                        activity,
                                        null,
                                        title,
                                        UrlHelper.appendQuery(url,
                                                "sdk_version=" + AccountProvider.sdkVersion())
                                );
                                dialog.show();
                            } else {
                                Dialog dialog = new UserCenterHtmlDialog(activity, title, url);
                                dialog.show();
                            }
                        }
                    });
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @JavascriptInterface
        public void itemClick(String option) {
            try {
                // The parsed object is final so the UI runnable can read serviceUrl and config
                // from it later.
                final JSONObject object = new JSONObject(option);
                final String source = object.optString("source");
                if (ActivityChecker.isAlive(getActivity())) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Dispatches on the source field. A missing source gives an empty
                            // string, which, like any unknown value, matches no case and does
                            // nothing.
                            switch (source) {
                                case "service":
                                    // 在线客服
                                    new HtmlFullScreenFragment54().open(
                                            getActivity(),
                                            object.optString("serviceUrl"),
                                            object.optJSONObject("config")
                                    );
                                    break;
                                case "circle":
                                    // 圈子
                                    new GameBoxLauncher().useGameForum().launchGameBox(getActivity());
                                    break;
                                case "strategy":
                                    // 攻略
                                    new GameBoxLauncher().useGameBoxStrategy().launchGameBox(getActivity());
                                    break;
                                case "coupon":
                                    // 优惠券
                                    String couponUrl = AccountProvider.getInstance().accountInfo()
                                            .coupon.url;
                                    // The coupon page reuses UserCenterDialog with no entry,
                                    // firstOpen false and changeScreenNotify true, so the page
                                    // receives onChangeScreen once it is shown.
                                    new UserCenterDialog(
                                            getActivity(),
                                            couponUrl,
                                            "", // 入口不传
                                            false,
                                            true
                                    ).show();
                                    break;
                            }
                        }
                    });
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @JavascriptInterface
        public void personalSettingClick() {
            // Nothing to do.
        }

        @JavascriptInterface
        public void giftClick(String option) {
            try {
                // A missing action reaches the gift page as an empty string.
                final String action = new JSONObject(option).optString("action");
                if (ActivityChecker.isAlive(getActivity())) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            new GameBoxLauncher().useGiftPage(action).launchGameBox(getActivity());
                        }
                    });
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @JavascriptInterface
        public void dynamicClick() {
            if (ActivityChecker.isAlive(getActivity())) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new GameBoxLauncher()
                                .useZoneTopic().launchGameBox(getActivity());
                    }
                });
            }
        }

        @JavascriptInterface
        public void vipClick() {
            if (ActivityChecker.isAlive(getActivity())) {
                if (!TextUtils.isEmpty(IdentityVerifier.gameBoxVersion())
                        && IdentityVerifier.compareVersion(IdentityVerifier.gameBoxVersion(), MIN_GAME_BOX_VERSION) < 0) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            OperateCenter.getInstance().startGameBox(getActivity());
                        }
                    });
                } else {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            new GameBoxLauncher().useVipPage().launchGameBox(getActivity());
                        }
                    });
                }
            }
        }

        @JavascriptInterface
        public void creatorCenterClick() {
            if (ActivityChecker.isAlive(getActivity())) {
                // Same version gate as vipClick, ending on the creator center page instead.
                if (!TextUtils.isEmpty(IdentityVerifier.gameBoxVersion())
                        && IdentityVerifier.compareVersion(IdentityVerifier.gameBoxVersion(), MIN_GAME_BOX_VERSION) < 0) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            OperateCenter.getInstance().startGameBox(getActivity());
                        }
                    });
                } else {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            new GameBoxLauncher().useCreatorCenter().launchGameBox(getActivity());
                        }
                    });
                }
            }
        }

        @JavascriptInterface
        public void serviceClick() {
            AccountInfo info = AccountProvider.getInstance().accountInfo();
            // Opens the service page in full screen only when the account info enables the
            // service.
            if (info.service.enabled) {
                new HtmlFullScreenFragment54().open(getActivity(), info.service.url, null);
            }
        }

        @JavascriptInterface
        public void circleItemClick(String option) {
            try {
                JSONObject object = new JSONObject(option);
                // getInt throws when tid is missing or not a number, so no post detail opens. The
                // circle's game id is read from account info when the runnable runs.
                final int id = object.getInt("tid");
                if (ActivityChecker.isAlive(getActivity())) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            new GameBoxLauncher()
                                    .usePostDetail(id, AccountProvider.getInstance().accountInfo().circle.gameId, "extra_user_center_dialog")
                                    .launchGameBox(getActivity());
                        }
                    });
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @JavascriptInterface
        public void toolItemClick(final String option) {
            if (ActivityChecker.isAlive(getActivity())) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Parsing happens inside the UI runnable, so bad JSON is logged on the
                        // main thread. A missing id defaults to 0.
                        try {
                            JSONObject object = new JSONObject(option);
                            int id = object.optInt("id");
                            final String title = object.optString("title");
                            final String url = object.optString("url");
                            new GameBoxLauncher()
                                    .setHtmlUrl(url)
                                    .useToolWebview(id, title, url)
                                    .setDialogTitle(title)
                                    .launchGameBox(getActivity());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }

        @JavascriptInterface
        public void recommendItemClick(String option) {
            JSONObject object;
            try {
                object = new JSONObject(option);
                final String title = object.optString("name");
                final String url = object.optString("url");
                final int id = object.optInt("id");

                if (!ActivityChecker.isAlive(getActivity())) {
                    return;
                }

                // With the game box router installed, the recommended game opens by id; otherwise
                // its url opens in an HTML dialog titled with its name.
                if (GameBoxLauncher.isGameBoxInstalled("com.m4399.gamecenter.action.ROUTER")) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            new GameBoxLauncher()
                                    .gameId(id)
                                    .launchGameBox(getActivity());
                        }
                    });
                } else {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Dialog dialog = new UserCenterHtmlDialog(getActivity(), title, url);
                            dialog.show();
                        }
                    });
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @JavascriptInterface
        public void websiteClick() {
            // Opens the game box home page while the activity is alive.
            if (ActivityChecker.isAlive(getActivity())) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new GameBoxLauncher().useGameBoxHome().launchGameBox(getActivity());
                    }
                });
            }
        }

        @JavascriptInterface
        public void qaClick() {
            if (ActivityChecker.isAlive(getActivity())) {
                // Opens the game box's post-publishing page while the activity is alive.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new GameBoxLauncher()
                                .usePostPublish()
                                .launchGameBox(getActivity());
                    }
                });
            }
        }

        @JavascriptInterface
        public boolean isNewCouponState() {
            return false;
        }

        @JavascriptInterface
        public String gameUnion() {
            // Returns the union field of the recharge game info, or an empty string when there is
            // no game info.
            GameInfo unionInfo = RechargeManager.getInstance().getGameInfo();
            return unionInfo == null ? "" : unionInfo.union;
        }
    }

    /**
     * Lets the page start screen recording and ask whether recording is supported.
     */
    public class ScreenRecordJsInterface {
        @JavascriptInterface
        public void act() {
            final Activity activity = hostActivity();
            // Recording is started on the host activity's UI thread, since bridge calls run off
            // it.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ScreenRecorder.start(activity);
                }
            });
        }

        @JavascriptInterface
        public boolean support() {
            // Answers directly from ScreenRecorder on the bridge thread.
            return ScreenRecorder.isSupported();
        }
    }
}
