/*
 * Drives a login or account switch from start to finish and reports one outcome to the caller's
 * callback and to the Observable's observers. login, switchUser and loginWithUser store the
 * activity weakly, along with the action code and the callback. They then pick a route: relay to
 * the game box activity or page, one-key login through OnekeyLoginFlow, or a web oauth page.
 * completeLogin can sync the user; onLoginResult saves the user and either starts phone binding or
 * queries the binding state, and bindPhone's last step updates the session and shows the greeting
 * and notices. All state sits in one singleton, so each new entry call overwrites the previous
 * flow's callback and activity.
 */
package cn.m4399.operate.account;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import cn.m4399.operate.GameBoxManager;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.PhoneBindModel;
import cn.m4399.operate.Prefs;
import cn.m4399.operate.PrivacyChecker;
import cn.m4399.operate.SessionCleaner;
import cn.m4399.operate.User;
import cn.m4399.operate.UserSession;
import cn.m4399.operate.account.notice.NoticeManager;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.component.ToastBuilder;
import cn.m4399.operate.provider.AccountProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.ActivityChecker;
import cn.m4399.operate.support.AppContext;
import cn.m4399.operate.support.AppUtils;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.IdentityVerifier;
import cn.m4399.operate.support.Logger;
import cn.m4399.operate.support.ResUtil;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.app.AbsActivity;
import cn.m4399.operate.support.app.HtmlFragment;
import cn.m4399.operate.support.app.ProgressDialog;
import cn.m4399.operate.support.network.HttpClient;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Observable;

/**
 * Observers receive the result's data, and only when notifyResult finds a callback to deliver to.
 */
class LoginManager extends Observable {
    /**
     * Preference flag read by isQuickLoginEnabled with a default of true; disableQuickLogin is the
     * only writer shown, and it stores false.
     */
    private static final String keyUseQuickLogin = "Login.KEY_USE_QUICK_LOGIN";
    private static final String labelIndexUrl = "https://m.sdkapi.example/openapiv2/label-index.html";

    private static final LoginManager instance = new LoginManager();

    /**
     * Set by notifyResult and reset by each entry method and by startOnekeyLogin; bindPhone's last
     * step checks it so that it does not deliver a second result.
     */
    private boolean finished;
    /**
     * Action code of the current flow; bindPhone compares it against four switch actions.
     */
    private int loginAction;
    /**
     * Title of the web login page; loginWithUser does not set it, so that flow keeps the value
     * from the previous login or switch.
     */
    private int titleResId;

    /**
     * Saved by onLoginResult on success and delivered later by bindPhone's last step, once binding
     * and the privacy check have passed.
     */
    private AlResult<UserModel> lastResult;
    /**
     * Current user read before saveUser stores the new one; it is logged out when a switch action
     * completes.
     */
    private UserModel previousUser;
    private WeakReference<Activity> activityRef;

    /**
     * Cleared by notifyResult on first delivery, so later results of the same flow only log a
     * warning.
     */
    private ResultCallback<UserModel> loginCallback;

    /**
     * Whether quick login is enabled.
     *
     * @return {@code true} if enabled.
     */
    boolean isQuickLoginEnabled() {
        // Quick login counts as enabled for the phone or quick login types whatever the flag says;
        // for any other type, including the default, the flag decides.
        String loginType = Prefs.getString("key_login_type", "4399");

        return "phone".equals(loginType)
                || "quick".equals(loginType)
                || Prefs.getBoolean(keyUseQuickLogin, true);
    }

    /**
     * Get instance of {@link LoginManager}
     *
     * @return the singleton
     */
    static LoginManager getInstance() {
        return instance;
    }

    /**
     * Starts an account switch. If the game box is preferred, it opens the game box activity when
     * installed and the game box page otherwise. If the game box is enabled and installed, it
     * opens the activity. Only the remaining case shows a progress dialog and fetches oauth
     * itself. The first two branches return without calling notifyResult.
     */
    void switchUser(final Activity activity, int action,
                    ResultCallback<UserModel> callback) {
        finished = false;
        activityRef = new WeakReference<>(activity);
        loginAction = action;
        titleResId = ResUtil.stringId("m4399_ope_account_switch");

        loginCallback = callback;
        if (AccountProvider.instance().settings().loginWindow.preferGameBox) {
            if (ActivityChecker.isGameBoxInstalled()) {
                startOauthActivity(activity, "com.m4399.gamecenter.action.SWITCH_USER");
            } else {
                new GameBoxManager().launchGameBoxPage(activity,
                        GameBoxManager.getConfig().switchUrl, false);
            }
        } else if (ActivityChecker.isGameBoxInstalled()
                && AccountProvider.instance().settings().loginWindow.gameBoxEnabled) {
            startOauthActivity(activity, "com.m4399.gamecenter.action.SWITCH_USER");
        } else {
            final Dialog dialog = ProgressDialog.show(activity,
                    ResUtil.stringId("m4399_ope_loading"));
            final OauthClient client = new OauthClient();
            client.fetchOauth(false, new ResultCallback<OauthModel>() {
                @Override
                public void onResult(AlResult<OauthModel> oauth) {
                    if (oauth.success()) {
                        OauthModel model = oauth.data();
                        if (isQuickLoginEnabled()) {
                            startOnekeyLogin(activity, dialog, client, model);
                        } else {
                            loadWebOauth(activity, dialog, model.webMainUrl,
                                    model.webBackupUrl, client);
                        }
                    } else {
                        // A failed fetch ends the flow through notifyResult, which maps the oauth
                        // failure code, and then the dialog is closed.
                        notifyResult(new AlResult<UserModel>(oauth));
                        dismissDialog(activity, dialog);
                    }
                }
            });
        }
    }

    /**
     * Opens OperateActivity translucent, hosting GameBoxFragment, with the given intent action
     * string passed as an extra.
     */
    private void startOauthActivity(Activity activity, String action) {
        AbsActivity.with(activity, OperateActivity.class)
                .fragment(GameBoxFragment.class)
                .extra("LoginRelayFragment.KEY_ACTION_OAUTH", action)
                .theme(ResUtil.styleId("m4399.Operate.Theme.Activity.Translucent"))
                .start();
    }

    /**
     * Posts the device id, the current user's state and a fixed key to the label-index endpoint,
     * and parses the reply into LoginWindowInfo.
     */
    void fetchLoginWindow(ResultCallback<LoginWindowInfo> callback) {
        HashMap<String, String> params = new HashMap<>();
        params.put("device", AccountProvider.instance().deviceId());
        params.put("state", AccountProvider.instance().currentUser().state);
        params.put("key", "sdk_login_window");

        HttpClient.getInstance().url(labelIndexUrl).params(params)
                .execute(LoginWindowInfo.class, callback);
    }

    /**
     * Starts a login. The checks run in order, so an oauth that already holds a valid user skips
     * every window. The dialog is dismissed here in every branch except the one-key and web
     * routes, which pass it on to the callbacks that dismiss it later.
     */
    void login(final Activity activity, int action, ResultCallback<UserModel> callback) {
        finished = false;
        activityRef = new WeakReference<>(activity);
        loginAction = action;
        titleResId = ResUtil.stringId("m4399_ope_account_login");

        loginCallback = callback;
        final Dialog dialog = ProgressDialog.show(activity,
                ResUtil.stringId("m4399_ope_loading"));
        final OauthClient client = new OauthClient();
        client.fetchOauth(true, new ResultCallback<OauthModel>() {
            @Override
            public void onResult(AlResult<OauthModel> oauth) {
                if (!oauth.success()) {
                    notifyResult(new AlResult<UserModel>(oauth));
                    dismissDialog(activity, dialog);
                    return;
                }
                OauthModel model = oauth.data();
                if (model.userValid()) {
                    // Rewraps the oauth with code 20, which is one of the codes notifyResult keeps
                    // unchanged.
                    handleOauthResult(new AlResult<OauthModel>(20,
                            oauth.success(), oauth.message(), oauth.data()));
                    dismissDialog(activity, dialog);
                } else if (AccountProvider.instance().settings().loginWindow.preferGameBox) {
                    if (ActivityChecker.isGameBoxInstalled()) {
                        startOauthActivity(activity, "com.m4399.gamecenter.action.OAUTH");
                    } else {
                        new GameBoxManager().launchGameBoxPage(activity,
                                GameBoxManager.getConfig().loginUrl, false);
                    }
                    dismissDialog(activity, dialog);
                } else if (ActivityChecker.isGameBoxInstalled()
                        && AccountProvider.instance().settings().loginWindow.gameBoxEnabled) {
                    startOauthActivity(activity, "com.m4399.gamecenter.action.OAUTH");
                    dismissDialog(activity, dialog);
                } else if (isQuickLoginEnabled()) {
                    startOnekeyLogin(activity, dialog, client, model);
                } else {
                    loadWebOauth(activity, dialog, model.webMainUrl,
                            model.webBackupUrl, client);
                }
            }
        });
    }

    /**
     * A valid user continues to completeLogin. Otherwise the user is reported and the oauth
     * session revoked without clearing account actions, and the failure is delivered with an empty
     * UserModel.
     */
    void handleOauthResult(AlResult<OauthModel> result) {
        OauthModel oauth = result.data();
        if (oauth != null && oauth.userModel.isValid()) {
            completeLogin(oauth);
        } else {
            LogoutHelper.logout(AccountProvider.instance().currentUser(), false);
            notifyResult(new AlResult<UserModel>(result, new UserModel()));
        }
    }

    /**
     * OnekeyLoginCallback continues the flow. It requests one-key login if the flow starts, and
     * otherwise falls back to loadWebOauth with the same dialog.
     */
    private void startOnekeyLogin(Activity activity, Dialog dialog, OauthClient client,
                                  OauthModel model) {
        finished = false;
        OnekeyLoginFlow flow = new OnekeyLoginFlow();
        flow.start(new OnekeyLoginCallback(this, flow, activity, dialog, model, client));
    }

    /**
     * An invalid activity ends the binding step silently, with no result delivered.
     */
    void bindPhone() {
        if (!ActivityChecker.isValid(activityRef.get())) {
            Logger.warn("Activity not valid, ignore bind phone operation...");
            return;
        }
        LoginBindPhone.startBindPhone(activityRef.get(), new ResultCallback<Void>() {
            @Override
            public void onResult(AlResult<Void> result) {
                // Only a successful result with code 0 continues. A forced binding left unfinished
                // logged the player out, which told the game; a binding that could not start ends
                // the login with its failure.
                if (!result.success() || result.code() != AlResult.CODE_OK) {
                    // Failure is reported only while a current user is valid; otherwise the method
                    // returns with nothing delivered.
                    if (AccountProvider.instance().currentUser().isValid()) {
                        LogoutHelper.logout(AccountProvider.instance().currentUser(), true);
                        notifyResult(new AlResult<UserModel>(result, new UserModel()));
                    }
                    return;
                }
                // If the privacy check fails, or the activity is gone before it runs, no result is
                // delivered.
                runPrivacyCheck(new ResultCallback<Void>() {
                    @Override
                    public void onResult(AlResult<Void> result) {
                        if (!result.success()) {
                            return;
                        }
                        // A result was already delivered for this flow, so the session update and
                        // notices are not repeated.
                        if (finished) {
                            return;
                        }

                        // Update UserSession; lastResult is set in onLoginResult().
                        UserModel user = AccountProvider.instance().currentUser();
                        UserSession.setUser(user.isValid(), user.toUser());

                        // For the four switch actions the account from before the login is logged
                        // out and the global listener is told, with a flag that is true only for
                        // TYPE_TWENTY_TWO.
                        if (loginAction == AccountActions.TYPE_TWENTY_FOUR
                                || loginAction == AccountActions.TYPE_TWENTY_TWO
                                || loginAction == AccountActions.TYPE_TWENTY_ONE
                                || loginAction == AccountActions.TYPE_TWENTY_THREE) {
                            LogoutHelper.logout(previousUser, false);
                            OperateCenter.getInstance().getOnInitGlobalListener()
                                    .onSwitchUserAccountFinished(
                                            loginAction == AccountActions.TYPE_TWENTY_TWO,
                                            user.toUser());
                        }

                        AccountProvider.instance().userStore().clearLoginState();
                        notifyResult(lastResult);

                        // The greeting and notices come after the result has been delivered.
                        showGreeting(user);

                        NoticeManager.getInstance().show();
                    }
                });
            }
        });
    }

    /**
     * Only affects login types other than phone and quick; those stay quick.
     */
    void disableQuickLogin() {
        Prefs.putBoolean(keyUseQuickLogin, false);
    }

    /**
     * Logs in as a given user by refreshing its oauth. An invalid model goes straight to the
     * callback as BAD, bypassing notifyResult, so observers are not told and loginCallback is left
     * as it was.
     */
    void loginWithUser(final Activity activity, final UserModel model, int action,
                       ResultCallback<UserModel> callback) {
        finished = false;
        activityRef = new WeakReference<>(activity);
        if (!model.isValid()) {
            callback.onResult(new AlResult<UserModel>(AlResult.BAD, model));
            return;
        }
        loginAction = action;
        loginCallback = callback;
        new OauthClient().refreshOauth(model, new ResultCallback<OauthModel>() {
            @Override
            public void onResult(AlResult<OauthModel> oauthModel) {
                final OauthModel oauth = oauthModel.data();
                if (oauth != null && oauth.userModel.isValid()) {
                    AgreementProtocol.checkAgreement(activity, new ResultCallback<Void>() {
                        @Override
                        public void onResult(AlResult<Void> result) {
                            if (result.success()) {
                                completeLogin(oauth);
                            } else if (result.code() == 5) {
                                IdentityVerifier.verify(AccountProvider.instance().context());
                            } else {
                                // Any other agreement failure clears the session, logs the user
                                // out silently and shows the intercept, again without calling
                                // notifyResult.
                                UserSession.setUser(false, new User());
                                LogoutHelper.logout(oauth.userModel, true);
                                AccountIntercept.showIfNeeded(
                                        AccountProvider.instance().context());
                            }
                        }
                    });
                } else {
                    LogoutHelper.logout(AccountProvider.instance().currentUser(), true);
                    notifyResult(new AlResult<UserModel>(oauthModel, new UserModel()));
                }
            }
        });
    }

    /**
     * Runs the privacy check while the activity is still valid.
     */
    private void runPrivacyCheck(ResultCallback<Void> callback) {
        Activity activity = activityRef.get();
        if (!ActivityChecker.isValid(activity)) return;
        PrivacyChecker.getInstance().startProviderLogin(activity, callback);
    }

    /**
     * Opens the oauth URL in LoginWebFragment inside OperateActivity, titled with titleResId.
     */
    final void openLoginWeb(Activity activity, String oauthUrl) {
        HtmlFragment.builder()
                .fragment(LoginWebFragment.class)
                .title(titleResId)
                .url(oauthUrl)
                .start(activity, OperateActivity.class);
    }

    /**
     * A lost activity ends the flow with code 3, which notifyResult maps to 25. When no sync is
     * needed, the oauth's user is wrapped as OK and handled directly.
     */
    private void completeLogin(OauthModel oauth) {
        Activity activity = activityRef.get();
        if (!ActivityChecker.isValid(activity)) {
            notifyResult(new AlResult<UserModel>(3, false,
                    ResUtil.stringId("m4399_error_broken_state"), new UserModel()));
            return;
        }
        if (oauth.needSync()) {
            new UserSyncer().sync(activity, oauth, new ResultCallback<UserModel>() {
                @Override
                public void onResult(AlResult<UserModel> user) {
                    onLoginResult(user);
                }
            });
        } else {
            onLoginResult(new AlResult<UserModel>(AlResult.OK, oauth.userModel));
        }
    }

    /**
     * Failures pass straight to notifyResult. On success the result is kept for bindPhone, and the
     * current user is read before saveUser stores the new user.
     */
    private void onLoginResult(final AlResult<UserModel> result) {
        if (!result.success()) {
            notifyResult(result);
            return;
        }

        UserModel user = result.data();
        lastResult = result;
        previousUser = AccountProvider.instance().currentUser();
        saveUser(user);
        AgreementProtocol.retryNotice();
        SessionCleaner.retryShowProtocol();

        // For example, idCardState 4 with validateState 1 forces binding now, while idCardState 4
        // with validateState 0 goes to the binding query.
        if ((user.idCardState == 3
                || user.idCardState == 4)
                && user.validateState == 1) {
            bindPhone();
            AccountProvider.instance().userStore().setBindingState(true);
        } else {
            AccountProvider.instance().userStore().setBindingState(false);
            // Query the phone binding state of the user.
            AccountProvider.instance().userStore().queryPhoneBind(user, new ResultCallback<PhoneBindModel>() {
                @Override
                public void onResult(AlResult<PhoneBindModel> result) {
                    // A result that is neither failed nor needs binding ends this callback with
                    // nothing delivered.
                    if (ResultStatus.isFailed(result)) {
                        AppUtils.showToast(result.message());
                        // The retry dialog asks again with this callback; without it no answer
                        // follows, so the login ends here.
                        if (!AccountProvider.instance().config().retryPolicy.enabled) {
                            LogoutHelper.logout(AccountProvider.instance().currentUser(), true);
                            notifyResult(new AlResult<UserModel>(result, new UserModel()));
                        }
                    } else if (ResultStatus.needBindPhone(result)) {
                        bindPhone();
                    }
                }
            });
        }
    }

    /**
     * A missing view, missing activity or any other throwable abandons the banner silently; an
     * empty greeting shows nothing.
     */
    private void showGreeting(UserModel user) {
        try {
            final TextView greetingView = (TextView) AppContext.findView(
                    ResUtil.viewId("m4399_ope_banner_login_greeting"));
            if (TextUtils.isEmpty(user.greeting)) {
                return;
            }
            greetingView.setText(user.greeting);
            greetingView.getViewTreeObserver()
                    .addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                        @Override
                        public boolean onPreDraw() {
                            // The listener removes itself so that it runs once, and returning
                            // false cancels this draw pass so the gravity change takes effect
                            // before the text is shown.
                            greetingView.getViewTreeObserver().removeOnPreDrawListener(this);
                            // If the text takes more than one line, left-justify it.
                            if (greetingView.getLineCount() > 1) {
                                greetingView.setGravity(Gravity.LEFT);
                            }
                            return false;
                        }
                    });

            final ToastBuilder banner = ToastBuilder.builder()
                    .view(greetingView)
                    .gravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP)
                    .style(android.R.style.Animation_Toast)
                    .width(activityRef.get().getResources().getDimensionPixelOffset(
                            ResUtil.dimenId("m4399_ope_login_banner_width")))
                    .duration(1000L);

            // The banner appears after a 1000 ms delay and is shown for 3000 ms. The view is not in
            // a window yet, so the main thread's handler runs the delay.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    banner.show(3000L);
                }
            }, 1000L);
        } catch (Throwable throwable) {
            // it's ok, we don't care, just give up.
        }
    }

    /**
     * Stores the user with the provider and keeps its name in NicknameStore.
     */
    private void saveUser(UserModel user) {
        AccountProvider.instance().saveUser(user);
        NicknameStore.save(user.name);
    }

    /**
     * Maps the code and delivers the result once. For example, 0, 100 and 200 become 16; 18, 20,
     * 22, 23, 26, 607 and 608 are kept; 404 becomes 25. Observers are notified only when a
     * callback exists.
     */
    private void notifyResult(AlResult<UserModel> result) {
        if (loginCallback != null) {
            finished = true;
            UserModel user = result.data();

            int code;
            switch (result.code()) {
                case 0:
                case 200:
                case 100:
                    code = 16;
                    break;
                case 22:
                case 18:
                case 20:
                case 23:
                case 26:
                case 607:
                case 608:
                    code = result.code();
                    break;
                default:
                    code = 25;
            }

            // The field is cleared before the call, so a new login started inside the callback
            // keeps the callback it sets.
            ResultCallback<UserModel> callback = loginCallback;
            loginCallback = null;
            // Success needs both the original success flag and a code other than 607 or 608, so a
            // successful 607 is delivered as a failure.
            callback.onResult(new AlResult<>(code, !isAnyStatusFailed(code) && result.success(),
                    result.message(), user));

            setChanged();
            notifyObservers(user);
        } else {
            Logger.warn("WARNING: Login callback is NULL!");
        }
    }

    /**
     * @param resultCode The result code of login.
     * @return True if it's a failed status.
     */
    private boolean isAnyStatusFailed(int resultCode) {
        return resultCode == 607
                || resultCode == 608;
    }

    /**
     * Fetches the web oauth URL from the main and backup addresses. Success opens the web page and
     * failure ends the flow; the dialog closes either way.
     */
    final void loadWebOauth(final Activity activity, final Dialog dialog,
                            String webMainUrl, String webBackupUrl, OauthClient client) {
        client.fetchWebOauth(webMainUrl, webBackupUrl, new ResultCallback<String>() {
            @Override
            public void onResult(AlResult<String> oauth) {
                if (oauth.success()) {
                    openLoginWeb(activity, oauth.data());
                } else {
                    notifyResult(new AlResult<UserModel>(oauth));
                }
                dismissDialog(activity, dialog);
            }
        });
    }

    void dismissDialog(Activity activity, Dialog dialog) {
        // Skips a finishing or destroyed activity, where dismissing could throw; any other
        // exception is printed rather than propagated.
        if (!ActivityChecker.isValid(activity) || dialog == null) {
            return;
        }
        try {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
