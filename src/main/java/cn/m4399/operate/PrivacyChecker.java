/*
 * Gates several activity and game-detail entry points behind a one-time init of OperateCenter.
 * init runs at most once per process. ready becomes true only if the provider service is enabled
 * when init's callback fires, and most methods do nothing or return false until then. Provider
 * login and the provider code check ignore ready and read the provider config directly; the code
 * check also needs an initialized user session.
 */
package cn.m4399.operate;

import android.app.Activity;

import cn.m4399.operate.provider.AccountProvider;
import cn.m4399.operate.provider.SdkConfig;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResultCallback;

import java.util.concurrent.atomic.AtomicBoolean;

public class PrivacyChecker {
    /**
     * initStarted limits init to one run per process. ready turns true only in init's callback,
     * and nothing resets either flag.
     */
    private static final AtomicBoolean initStarted = new AtomicBoolean(false);
    private static final AtomicBoolean ready = new AtomicBoolean(false);

    /**
     * The instance is created by class initialization on the first getInstance call.
     */
    static class InstanceHolder {
        private static final PrivacyChecker instance = new PrivacyChecker();
    }

    public static PrivacyChecker getInstance() {
        return InstanceHolder.instance;
    }

    private boolean isProviderEnabled() {
        SdkConfig provider = AccountProvider.getInstance().getConfig();
        // False when the config or its service settings are missing, or when the enabled flag is
        // off.
        return provider != null && provider.serviceSettings != null && provider.serviceSettings.enabled;
    }

    public boolean isCmEnabled() {
        // Checks the Dujia manager, the same one that isDujiaListEnabled and the Dujia jump and
        // code methods use.
        return ready.get() && DujiaActivityManager.getInstance().hasActivities();
    }

    public boolean isUnionEnabled() {
        return ready.get() && UnionActivityManager.getInstance().hasActivities();
    }

    public boolean isProviderActivityEnabled() {
        return ready.get() && ProviderActivityManager.getInstance().hasActivities();
    }

    public boolean isDujiaListEnabled() {
        return ready.get() && DujiaActivityManager.getInstance().hasActivityList();
    }

    public boolean hasProviderActivityList() {
        return ready.get() && ProviderActivityManager.getInstance().hasActivityList();
    }

    public void jumpToProviderActivity(Activity activity, String jumpUrl) {
        if (ready.get()) {
            ProviderActivityManager.getInstance().jumpToActivity(activity, jumpUrl);
        }
    }

    public void checkProviderActivityCode(String activityId, String code, OpeResultListener listener) {
        // Does not wait for ready, so it can run before init's callback once the session and
        // config are in place. When either check fails, it returns without calling the listener.
        if (!UserSession.isInitialized() || !isProviderEnabled()) {
            return;
        }
        ProviderActivityManager.getInstance().checkActivityCode(activityId, code, listener);
    }

    public void startUnionActivity(Activity activity) {
        if (ready.get()) {
            UnionActivityManager.getInstance().start(activity);
        }
    }

    public void startProviderLogin(Activity source, final ResultCallback<Void> callback) {
        if (isProviderEnabled()) {
            ProviderLoginStarter.start(source, callback);
        } else {
            // With the provider off, the callback gets OK at once and callers continue as if login
            // had finished.
            callback.onResult(AlResult.OK);
        }
    }

    public void jumpToDujiaActivity(Activity activity, String jumpUrl) {
        if (ready.get()) {
            DujiaActivityManager.getInstance().jumpToActivity(activity, jumpUrl);
        }
    }

    public void checkDujiaActivityCode(String activityId, String code, OpeResultListener listener) {
        if (ready.get()) {
            DujiaActivityManager.getInstance().checkActivityCode(activityId, code, listener);
        }
    }

    public void init(Activity activity, OperateConfig config, final ExclusiveAgent.OnInitGlobalListener initListener) {
        // compareAndSet lets only the first caller through. Later calls return silently, even with
        // a different config or listener, and their listener is never called.
        if (!initStarted.compareAndSet(false, true)) {
            return;
        }

        OperateCenter operateCenter = OperateCenter.getInstance();
        operateCenter.setConfig(config);
        operateCenter.init(activity, new OperateCenter.OnInitGlobalListener() {

            @Override
            public void onInitFinished(boolean isLogin, User user) {
                // When the provider is disabled at callback time, every ready-gated method stays
                // inert for the rest of the process.
                if (isProviderEnabled()) {
                    ready.set(true);
                }

                if (initListener != null) {
                    // Called whether or not ready was set.
                    initListener.onInitFinished();
                }
            }

            @Override
            public void onSwitchUserAccountFinished(boolean isLogin, User user) {
                // ignore
            }

            @Override
            public void onUserAccountLogout(boolean success) {
                // ignore
            }
        });

        // Reported right after operateCenter.init returns, without waiting for its callback.
        LaunchReporter.report("APP_DID_FINISH_LAUNCHING");
    }

    public void showGameDetail(Activity activity) {
        if (ready.get()) {
            OperateCenter.getInstance().showGameDetail(activity);
        }
    }
}
