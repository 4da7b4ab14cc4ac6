/*
 * Drives SDK startup through a static state of idle, initializing and initialized. start refuses
 * re-entry and hands off to startInit, which sets up AppContext once through initSdk, loads the
 * native library, then loads AccountProvider asynchronously. On a non-cloud success the chain runs
 * ad fetch, optional upgrade check, optional notice dialog, then finishStartup with its paid
 * check, user check, launch flow, stats and order retry. Results reach the global init listener
 * through dispatchInitResult; finishInit dispatches only on its first call after each move away
 * from the initialized state.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import cn.m4399.operate.account.AccountIntercept;
import cn.m4399.operate.flavor.pad.PaidCheckHelper;
import cn.m4399.operate.provider.AccountProvider;
import cn.m4399.operate.provider.SdkConfig;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.recharge.RechargeManager;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.AppContext;
import cn.m4399.operate.support.AppUtils;
import cn.m4399.operate.support.IdentityVerifier;
import cn.m4399.operate.support.Logger;
import cn.m4399.operate.support.ResUtil;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.SystemInfo;
import cn.m4399.operate.upgrade.UpgradeInfo;
import cn.m4399.operate.upgrade.Upgrader;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class UserSession {
    /**
     * The reflection in hideHiddenApiWarning runs only when SystemInfo.sdkInt is above this value.
     */
    private static final int HIDDEN_API_CHECK_SDK = 27;
    private static final int STATE_IDLE = 0;
    private static final int STATE_INITIALIZING = 1;
    private static final int STATE_INITIALIZED = 2;
    /**
     * Guards only initSdk and is never cleared here, while state can fall back to idle, so a later
     * start reuses the first AppContext setup.
     */
    private static boolean initialized;
    protected static int state = STATE_IDLE;

    /**
     * Holds the activity and config so the startup dialog can still be shown when the asynchronous
     * upgrade check answers.
     */
    static class UpgradeCheckCallback implements ResultCallback<UpgradeInfo> {
        final Activity activity;
        final SdkConfig startupInfo;

        UpgradeCheckCallback(Activity activity, SdkConfig startupInfo) {
            this.activity = activity;
            this.startupInfo = startupInfo;
        }

        @Override
        public void onResult(AlResult<UpgradeInfo> result) {
            // A 200 with a new version shows the upgrade dialog and resumes startup when it is
            // dismissed. 10501 and 610 go straight to the startup dialog. Any other code logs, then
            // goes on to the startup dialog too.
            switch (result.code()) {
                case 200:
                    if (result.data().hasNewVersion()) {
                        Upgrader.showDialog(
                                result.data(),
                                new UpgradeDismissListener(this)
                        );
                    } else {
                        showStartupDialog(activity, startupInfo);
                    }
                    break;
                case 10501:
                case 610:
                    showStartupDialog(activity, startupInfo);
                    break;
                default:
                    Logger.warn("Quick check upgrade failed: %s", result.message());
                    showStartupDialog(activity, startupInfo);
                    break;
            }
        }

        static class UpgradeDismissListener implements DialogInterface.OnDismissListener {

            final UpgradeCheckCallback owner;

            UpgradeDismissListener(UpgradeCheckCallback owner) {
                this.owner = owner;
            }

            @Override
            public void onDismiss(DialogInterface dialog) {
                showStartupDialog(owner.activity, owner.startupInfo);
            }
        }
    }

    static {
        // Runs when the class loads, so the SDK name is set before any start or initSdk call.
        AppContext.setSdkInfo(AccountProvider.SDK_NAME, "release");
    }

    public static void finishInit(boolean success, User user) {
        if (isInitialized()) {
            return;
        }

        // State changes before dispatch, so a listener that calls start again reaches the
        // initialized branch instead of starting a second init.
        state = STATE_INITIALIZED;

        dispatchInitResult(success, user);
    }

    /**
     * The user a login or logout ended with. While init runs, it ends init with that result; later
     * the user is already in AccountProvider and nothing more is dispatched here.
     */
    public static void setUser(boolean isLogin, User user) {
        if (state == STATE_INITIALIZING) {
            finishInit(isLogin, user);
        }
    }

    private static void checkUpgradeThenStart(final Activity activity, SdkConfig startupInfo) {
        // When upgrade is disabled, no network check is made and startup goes straight to the
        // notice step.
        if (startupInfo.upgrade.enabled) {
            Upgrader.quickCheck(new UpgradeCheckCallback(activity, startupInfo));
        } else {
            showStartupDialog(activity, startupInfo);
        }
    }

    private static void finishStartup(Activity activity) {
        PaidCheckHelper.loadGamePackage(activity);
        // The callback never reads the result, so the rest of startup runs whether or not the paid
        // check passed.
        PaidCheckHelper.startCheck(activity, new ResultCallback<Void>() {
            @Override
            public void onResult(AlResult<Void> result) {
                // verifyUser may call finishInit; if init has already finished, that call does
                // nothing but the account intercept can still show.
                UserSession.verifyUser(activity);
                AccountProvider.getInstance().launchFlow.start(activity);

                AccountProvider provider = AccountProvider.getInstance();
                new StatReporter().report();
                // Retry to verify orders
                if (provider.config().recharge.enabled) {
                    RechargeManager.getInstance().retryVerifyOrders();
                }
            }
        });
    }

    public static boolean isInitialized() {
        return state == STATE_INITIALIZED;
    }

    public static void initSdk(Activity activity, final OperateConfig config) {
        // The flag is set only at the end, so if AppContext.init throws, the next call runs the
        // whole setup again.
        if (initialized) {
            return;
        }

        Logger.info(config);

        // Setup configurations.
        AppContext.Builder setup = new AppContext.Builder(activity.getApplicationContext());
        setup.gameKey(config.getGameKey())
                .sdkName(AccountProvider.SDK_NAME)
                .displayName(ResUtil.getString(ResUtil.stringId("m4399_ope_init_prompt_sdk_name")))
                .coreId(AccountProvider.coreId())
                .buildType("release")
                .product("operate")
                .userAgent(buildUserAgent(activity))
                .theme(android.R.style.Theme_Black_NoTitleBar_Fullscreen)
                .enterAnim(ResUtil.animId("m4399_ope_support_slide_in_right"))
                .exitAnim(ResUtil.animId("m4399_ope_support_slide_out_left"))
                .popEnterAnim(ResUtil.animId("m4399_ope_support_slide_in_left"))
                .popExitAnim(ResUtil.animId("m4399_ope_support_slide_out_right"))
                .animStyle(ResUtil.styleId("m4399.Anim.Slide"))
                .compatNotch(config.compatNotch())
                .enabled(true);
        AppContext.init(setup);

        // Each getter reads currentUser at call time, so the values follow later logins and
        // logouts.
        AppContext.setUserInfoProvider(new AppContext.UserInfoProvider() {
            @Override
            public String getName() {
                return AccountProvider.getInstance().currentUser().name;
            }

            @Override
            public String getState() {
                return AccountProvider.getInstance().currentUser().state;
            }

            @Override
            public String getUid() {
                return AccountProvider.getInstance().currentUser().uid;
            }
        });
        initialized = true;
    }

    public static void start(Activity activity, OperateConfig config) {
        // A call made during init gets no dispatch of its own; its caller relies on the running
        // init's result.
        if (state == STATE_INITIALIZING) {
            Logger.info(AccountProvider.SDK_NAME + " is initializing, refuse this time!!!");
            return;
        }
        if (state == STATE_INITIALIZED) {
            // A different game key falls through and runs init again; the same key replays the
            // current user's validity without any reload.
            String key = AccountProvider.getInstance().config().gameKey;
            Logger.warn(AccountProvider.SDK_NAME + " %s had initialized, while current is %s", key, config.getGameKey());

            // If app key had not changed, return result of initialization.
            if (key.equals(config.getGameKey())) {
                UserModel user = AccountProvider.getInstance().currentUser();
                dispatchInitResult(user.isValid(), user.toUser());
                return;
            }
        }

        // Set before the asynchronous load starts, so a nested start during loading is refused.
        state = STATE_INITIALIZING;
        startInit(activity, config);
    }

    private static void startInit(final Activity activity, final OperateConfig config) {
        // Initialize SDK environments.
        initSdk(activity, config);
        // Initial alarmer.
        new Alarmer().init(activity, config.isDebugEnabled(), config.isForCloud());

        // Suppress the hidden API warning before loading the native library.
        hideHiddenApiWarning();
        // If load lib file failed, finish initialization.
        if (!loadNativeLibrary()) {
            finishInit(/* success = */ false, new User());
            return;
        }

        final AccountProvider provider = AccountProvider.getInstance();
        provider.load(activity, new ResultCallback<Void>() {
            @Override
            public void onResult(AlResult<Void> result) {
                if (result.success()) {
                    // A cloud configuration ends init as unsuccessful even when the load succeeds,
                    // and skips ads, upgrade and notice.
                    if (config.isForCloud()) {
                        finishInit(/* success = */ false, new User());
                        return;
                    }

                    // Ads are requested before the upgrade check, so fetching overlaps the rest of
                    // startup.
                    StartupAdManager.fetchAds();
                    checkUpgradeThenStart(activity, AccountProvider.getInstance().config());
                } else if (config.isForCloud()) {
                    AppUtils.showToast(ResUtil.stringId("m4399_pay_cloud_error_init"));
                    // A cloud failure resets to idle and dispatches directly instead of calling
                    // finishInit, so a later start can try again; the non-cloud branch below
                    // leaves state initialized.
                    state = STATE_IDLE;
                    dispatchInitResult(/* success = */ false, new User());
                } else {
                    // It's invalid, do verification...
                    AppUtils.showToast(ResUtil.stringId("m4399_ope_init_config_error"));
                    IdentityVerifier.verify(provider.lastError());
                    finishInit(/* success = */ false, new User());
                }
            }
        });
    }

    private static void showStartupDialog(final Activity activity, SdkConfig startupInfo) {
        SdkConfig.Notice noticeSpec = startupInfo.notice;
        // The dialog appears only when the notice is both enabled and a popup; finishStartup then
        // waits for dismissal, otherwise it runs at once.
        if (noticeSpec.enabled && noticeSpec.popup) {
            MaintainDialog dialog = new MaintainDialog(activity, noticeSpec.link, noticeSpec.content, noticeSpec.closable);
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    finishStartup(activity);
                }
            });
            dialog.show();
        } else {
            finishStartup(activity);
        }
    }

    private static void dispatchInitResult(boolean success, User user) {
        // Every init result goes out here, including start's replay, which changes no state.
        OperateCenter.getInstance().getOnInitGlobalListener().onInitFinished(success, user);
    }

    private static void verifyUser(final Activity activity) {
        AccountProvider.getInstance().checkUser(activity, new ResultCallback<UserModel>() {
            @Override
            public void onResult(AlResult<UserModel> result) {
                // Only an invalid user ends init here; a valid result does nothing in this
                // callback.
                if (!result.data().isValid()) {
                    finishInit(/* success = */ false, new User());
                    AccountIntercept.showIfNeeded(activity);
                }
            }
        });
    }

    private static String buildUserAgent(Activity activity) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity);
        // An unset key reads as 0 and leaves the base agent; env 2 gives "4399android
        // 4399OperateSDK Environment:Lct".
        int env = pref.getInt("server_environment_key", 0);
        // Build user agent, and mark the server environment if it is not normal.
        String userAgent = "4399android 4399OperateSDK";
        if (env == 1) {
            // 测试环境
            userAgent += " " + "Environment:Test";
        } else if (env == 2) {
            // 联调环境
            userAgent += " " + "Environment:Lct";
        }

        // The two chains test disjoint values, so at most one environment suffix is appended.
        if (env == 3) {
            userAgent += " " + "Environment:fcm_test";
        } else if (env == 4) {
            userAgent += " " + "Environment:fcm_beiyong";
        } else if (env == 5) {
            userAgent += " " + "Environment:fcm_lct";
        }

        return userAgent;
    }

    private static void hideHiddenApiWarning() {
        try {
            // Any missing class, method or field on a given platform throws into the catch below
            // and is ignored.
            if (SystemInfo.sdkInt > HIDDEN_API_CHECK_SDK) {
                Class pkgParserPkgCls = Class.forName("android.content.pm.PackageParser$Package");
                Constructor declaredConstructor = pkgParserPkgCls.getDeclaredConstructor(String.class);
                declaredConstructor.setAccessible(true);

                Class activityThreadCls = Class.forName("android.app.ActivityThread");
                Method currentActivityThread = activityThreadCls.getDeclaredMethod("currentActivityThread");
                currentActivityThread.setAccessible(true);
                // currentActivityThread is static, so it is invoked with a null receiver.
                Object activityThread = currentActivityThread.invoke(null);
                Field field = activityThreadCls.getDeclaredField("mHiddenApiWarningShown");
                field.setAccessible(true);
                // Marks the warning as already shown on the current ActivityThread instance.
                field.setBoolean(activityThread, true);
            }
        } catch (Throwable ignored) {
            // try catch to avoid app crash
        }
    }

    private static boolean loadNativeLibrary() {
        // Try to load the shared library.
        try {
            // The platform maps this name to its file, on Android libm4399OperateSDKNative.so. Any
            // Throwable, such as UnsatisfiedLinkError, gives false, and startInit then ends init
            // as unsuccessful.
            System.loadLibrary("m4399OperateSDKNative");
            return true;
        } catch (Throwable error) {
            error.printStackTrace();

            return false;
        }
    }
}
