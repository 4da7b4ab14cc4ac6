package cn.m4399.operate.account.onekey.main;

import android.app.Activity;

import cn.m4399.operate.CmLogin;
import cn.m4399.operate.OneKeyListener;
import cn.m4399.operate.TianyiLoginProvider;
import cn.m4399.operate.account.OauthModel;
import cn.m4399.operate.provider.AccountProvider;
import cn.m4399.operate.support.AlResult;

import java.lang.ref.WeakReference;

/**
 * The one-key login in progress: the carrier's login for the SIM, the listener its result goes to
 * and the carrier's auth page while it shows.
 */
public class OneKeyCore {
    private static final OneKeyCore instance = new OneKeyCore();

    private final PageTracker pageTracker = new PageTracker();
    /**
     * One listener for the login in progress. Setting a new one replaces the last, which then gets
     * nothing more.
     */
    private OneKeyListener listener;

    public static OneKeyCore getInstance() {
        return instance;
    }

    /** The carrier's login for the SIM's operator. */
    public LoginImpl create(MNC mnc) {
        String channel = AccountProvider.getInstance().getConfig().game.channel;
        // Any operator but CT, null included, gets the CM login.
        return mnc == MNC.CT ? new TianyiLoginProvider(channel) : new CmLogin(channel);
    }

    public OneKeyListener getListener() {
        return listener;
    }

    public void setListener(OneKeyListener listener) {
        this.listener = listener;
    }

    /** The game's client id on the platform, sent with a token. */
    public String getClientId() {
        return AccountProvider.getInstance().getConfig().game.clientId;
    }

    public PageTracker getPageTracker() {
        return pageTracker;
    }

    public static void notifyError(OneKeyListener listener, int code, String message) {
        // listener must not be null. It gets a failed oauth result with the code and message.
        listener.onResult(new AlResult<OauthModel>(code, false, message));
    }

    /** The carrier's auth page while it shows, so a login that ends does not leave it over the game. */
    public static class PageTracker {
        /**
         * A weak reference, so the tracker never keeps a closed auth page in memory.
         */
        private WeakReference<Activity> page = new WeakReference<>(null);

        public void attach(Activity activity) {
            page = new WeakReference<>(activity);
        }

        public void finish() {
            Activity activity = page.get();
            // A page that is already finishing is not finished again.
            if (activity != null && !activity.isFinishing()) {
                activity.finish();
            }
            // Cleared in every case, so a later finish() does nothing until the next attach.
            page.clear();
        }
    }
}
