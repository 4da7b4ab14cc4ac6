package cn.m4399.operate.provider;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.webkit.CookieManager;

import cn.m4399.operate.FabController;
import cn.m4399.operate.LaunchFlow;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.OperateConfig;
import cn.m4399.operate.PhoneBindModel;
import cn.m4399.operate.Prefs;
import cn.m4399.operate.UserSession;
import cn.m4399.operate.account.AccountActions;
import cn.m4399.operate.account.OauthModel;
import cn.m4399.operate.anti.AntiController;
import cn.m4399.operate.coupon.CouponCache;
import cn.m4399.operate.extension.index.UserCenterState;
import cn.m4399.operate.extension.person.OauthRequester;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Logger;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.component.LifecycleAdapter;
import cn.m4399.operate.support.network.HttpClient;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.UUID;

/**
 * The SDK's account side, one per process: the remote config loaded at init, the current user
 * (saved in Prefs, so a returning player is known on the next run), the device ids sent with every
 * request, the activity in front, and the observers told when the user changes.
 */
public class AccountProvider {
    public static final String SDK_NAME = "OperateSDK";
    public static final String SDK_VERSION = "3.12.0";
    /** The folder under the app's files that keeps the SDK's own files. */
    public static final String STORAGE_DIR = "m4399_operate";
    public static final String TAG = SDK_NAME;
    /**
     * Kept in step with SDK_VERSION: 3.12.0 reads as 3120.
     */
    private static final int VERSION_CODE = 3120;

    private static final String CONFIG_URL = "https://m.api.example/openapiv2/sdkConfig-index.html";
    private static final String REFRESH_URL = "https://m.api.example/openapiv2/oauth-getinfobyrefresh.html";

    /**
     * Renaming any of these Prefs keys loses what earlier runs saved under it.
     */
    private static final String KEY_USER = "key_saved_user";
    private static final String KEY_BINDING = "key_binding_state";
    private static final String KEY_UDID = "key_udid";
    private static final String KEY_DEVICE_IDENTIFIER = "key_device_identifier";

    /**
     * Created at class load, so getInstance never returns null.
     */
    private static final AccountProvider instance = new AccountProvider();

    /**
     * An empty config until load succeeds, so reads before then do not get null.
     */
    private SdkConfig config = new SdkConfig();
    private AlResult<SdkConfig> lastError;
    /**
     * An empty, invalid model until load reads the saved one.
     */
    private UserModel user = new UserModel();
    private OauthSession oauthSession;
    private CouponCache couponCache;
    private ResultCallback<Void> resultCallback;
    private final UserStore userStore = new UserStore();
    private final UserWatcher watcher = new UserWatcher();
    /** The floating ball and the user center follow the logged-in user from the start. */
    private final UserCenterState userCenterState = new UserCenterState(new FabController(watcher));
    private final DelayConfig delayConfig = new DelayConfig();
    /** The steps that run once start-up finished. */
    public final LaunchFlow launchFlow = new LaunchFlow();
    private final TouchRecorder touchRecorder = new TouchRecorder();
    /**
     * Weak, so an ended activity can still be collected. getActivity then gives null.
     */
    private WeakReference<Activity> currentActivity = new WeakReference<>(null);
    private boolean tracking;
    private AntiController antiController;
    private final TouchMonitor touchMonitor = new TouchMonitor();

    public static AccountProvider getInstance() {
        return instance;
    }

    public static AccountProvider instance() {
        return getInstance();
    }

    /** Names this build of the SDK core. */
    public static String coreId() {
        // For example "OperateSDK-3.12.0".
        return SDK_NAME + "-" + SDK_VERSION;
    }

    public static String sdkVersion() {
        return SDK_VERSION;
    }

    public static int versionCode() {
        return VERSION_CODE;
    }

    /**
     * Loads the SDK config for the game in {@link OperateCenter#getConfig()}, knows the saved
     * player again and starts following the activity in front. The callback gets OK once the
     * config is in, or the failure, which {@link #lastError()} keeps.
     */
    public void load(Activity activity, final ResultCallback<Void> callback) {
        // Tracking starts before the request, so the activity in front is known while the config
        // loads.
        trackActivities(activity);
        // The saved player becomes current without a server check (see checkUser), and the
        // observers are not told.
        user = userStore.load();

        OperateConfig game = OperateCenter.getInstance().getConfig();
        Map<String, String> params = new HashMap<>();
        params.put("game_key", game.getGameKey());
        params.put("device", deviceId());
        params.put("sdk_version", SDK_VERSION);
        params.put("package", activity.getPackageName());
        HttpClient.getInstance().url(CONFIG_URL).params(params).execute(SdkConfig.class, new ResultCallback<SdkConfig>() {
            @Override
            public void onResult(AlResult<SdkConfig> result) {
                if (result.success()) {
                    config = result.data();
                    lastError = null;
                    // Made once. A later successful load keeps the existing controller.
                    if (antiController == null) {
                        antiController = new AntiController();
                    }
                    callback.onResult(AlResult.OK);
                } else {
                    Logger.warn("Load sdk config failed: %s", result);
                    lastError = result;
                    // A failed load keeps the previous config. Only lastError changes.
                    callback.onResult(new AlResult<Void>(result));
                }
            }
        });
    }

    /** The failed result of the last config load, or null. */
    public AlResult<SdkConfig> lastError() {
        return lastError;
    }

    public SdkConfig config() {
        return config;
    }

    public SdkConfig getConfig() {
        return config();
    }

    public SdkConfig settings() {
        return config();
    }

    public SdkConfig getGameConfig() {
        return config();
    }

    public SdkConfig gameConfig() {
        return config();
    }

    public SdkConfig getSettings() {
        return config();
    }

    public AccountInfo accountInfo() {
        // A new object on each call, read from the config as it is at that moment.
        return new AccountInfo(config());
    }

    /** The coupon delay of the logged-in user, which the floating ball tells of. */
    public DelayConfig getDelayConfig() {
        return delayConfig;
    }

    /** Where the user center the player opened stands. */
    public UserCenterState userCenterState() {
        return userCenterState;
    }

    /** The logged-in user; an empty (invalid) model when nobody is. */
    public UserModel getUser() {
        return user;
    }

    public UserModel currentUser() {
        return getUser();
    }

    public UserModel getCurrentUser() {
        return getUser();
    }

    public UserModel getAuthInfo() {
        return getUser();
    }

    public boolean isLoggedIn() {
        return user.isValid();
    }

    /**
     * Checks the saved player with the server again (auto login). With nobody saved the callback
     * gets an invalid user at once.
     */
    public void checkUser(Activity activity, ResultCallback<UserModel> callback) {
        // Reads Prefs rather than the current user, so it does not depend on load having run.
        UserModel saved = userStore.load();
        if (saved.isValid()) {
            AccountActions.verifyUser(activity, saved, AccountActions.TYPE_NORMAL, callback);
        } else {
            // The callback always gets a non-null user, even on failure.
            callback.onResult(new AlResult<UserModel>(AlResult.BAD, new UserModel()));
        }
    }

    /** Makes the user current, saves it for the next run and tells the observers. */
    public void saveUser(UserModel user) {
        this.user = user;
        userStore.save(user);
        // Each valid user gets a new session. An invalid one drops the session without removing
        // any cookies.
        oauthSession = user.isValid() ? new OauthSession() : null;
        // Observers hear only after the user is current and stored, so getUser gives them the new
        // user.
        watcher.publish(user);
    }

    /** Forgets the current user in this process; the saved one stays until {@link UserStore#clear()}. */
    public void logout() {
        // The saved user and the session stay. See UserStore.clear and OauthSession.revoke.
        user = new UserModel();
        watcher.publish(user);
    }

    /** Signs in again with a refresh token the Game Box handed over. */
    public void refreshOauth(String refreshToken, String uid, ResultCallback<OauthModel> callback) {
        Map<String, String> form = new HashMap<>();
        form.put("refresh_token", refreshToken);
        // The device string carries the given uid, not the current user's.
        form.put("device", deviceId(uid));
        HttpClient.create().url(REFRESH_URL).form(form).fetch(OauthModel.class, callback);
    }

    /** Asks the platform for the current player again (its oauth state) and keeps what it answers. */
    public void fetchUser(final ResultCallback<UserModel> callback) {
        OauthRequester.requestOauth(new ResultCallback<OauthModel>() {
            @Override
            public void onResult(AlResult<OauthModel> result) {
                // Only a success with a valid user replaces the current one. A failure leaves the
                // current user as it is.
                if (result.success() && result.data().userValid()) {
                    saveUser(result.data().userModel);
                }
                // The callback hears the same result with its user model, or null when the result
                // has no data.
                callback.onResult(new AlResult<>(result, result.data() == null ? null : result.data().userModel));
            }
        });
    }

    /** The callback waiting for the real-name page's update, or null. */
    public ResultCallback<Void> resultCallback() {
        return resultCallback;
    }

    public void setResultCallback(ResultCallback<Void> resultCallback) {
        this.resultCallback = resultCallback;
    }

    public UserStore userStore() {
        return userStore;
    }

    /** The login session of this process, or null when nobody logged in since start. */
    public OauthSession oauthSession() {
        return oauthSession;
    }

    public CouponCache getCouponCache() {
        if (couponCache == null) {
            // Made on first use and kept for the rest of the process.
            couponCache = new CouponCache();
        }
        return couponCache;
    }

    /** The device part sent as "device" with requests about the current user. */
    public String deviceId() {
        return deviceId(user.uid);
    }

    public String getDevice() {
        return deviceId();
    }

    /** The device part sent with requests about the given user: this device, the game and that uid. */
    public String deviceId(String uid) {
        // Gives one JSON object string, such as {"UID":"","PLATFORM_TYPE":"Android",…}. HashMap
        // fixes no key order.
        Map<String, Object> device = new HashMap<>();
        device.put("DEVICE_IDENTIFIER", deviceIdentifier());
        device.put("UDID", getUdid());
        // A null uid, when nobody is logged in, is sent as an empty string.
        device.put("UID", uid == null ? "" : uid);
        device.put("MODEL", Build.MODEL);
        device.put("SYSTEM_VERSION", Build.VERSION.RELEASE);
        device.put("PLATFORM_TYPE", "Android");
        device.put("SDK_VERSION", SDK_VERSION);
        OperateConfig game = OperateCenter.getInstance().getConfig();
        // The key is empty until the game config is set.
        device.put("GAME_KEY", game == null ? "" : game.getGameKey());
        return new JSONObject(device).toString();
    }

    public String getUidDevice(String uid) {
        return deviceId(uid);
    }

    /** The platform-wide device id the Game Box hands over at login; empty until then. */
    public String getUdid() {
        return Prefs.getString(KEY_UDID, "");
    }

    public void setUdid(String udid) {
        // An empty udid never overwrites the stored one.
        if (!TextUtils.isEmpty(udid)) {
            Prefs.putString(KEY_UDID, udid);
        }
    }

    /** The game's distribution channel, from the remote config. */
    public String getChannel() {
        return config.game.channel;
    }

    /** The activity in front, or null when none is. */
    public Activity getActivity() {
        return currentActivity.get();
    }

    public Activity context() {
        return getActivity();
    }

    public Activity activity() {
        return getActivity();
    }

    public Activity currentActivity() {
        return getActivity();
    }

    public Context getContext() {
        return getActivity();
    }

    /** Whether the SDK's init has run. */
    public boolean isInitialized() {
        return UserSession.isInitialized();
    }

    /** The user watcher, which windows that follow the player hold while they show. */
    public UserWatcher getWatcher() {
        return watcher;
    }

    /** The anti-addiction side of the player's play session. */
    public AntiController gameSession() {
        return antiController;
    }

    public TouchMonitor touchMonitor() {
        return touchMonitor;
    }

    /** The observer hears each new user (a UserModel) on login, logout and user changes. */
    public void register(Observer observer) {
        watcher.addObserver(observer);
    }

    public void unregister(Observer observer) {
        watcher.deleteObserver(observer);
    }

    public void addUserObserver(Observer observer) {
        register(observer);
    }

    public void removeUserObserver(Observer observer) {
        unregister(observer);
    }

    private String deviceIdentifier() {
        // Made on first use and kept in Prefs, so every later request and run sends the same id.
        String id = Prefs.getString(KEY_DEVICE_IDENTIFIER, "");
        if (TextUtils.isEmpty(id)) {
            id = UUID.randomUUID().toString();
            Prefs.putString(KEY_DEVICE_IDENTIFIER, id);
        }
        return id;
    }

    private void trackActivities(Activity activity) {
        currentActivity = new WeakReference<>(activity);
        // Callbacks are registered once per process. Later calls only update the activity in
        // front.
        if (tracking) {
            return;
        }
        tracking = true;
        activity.getApplication().registerActivityLifecycleCallbacks(new LifecycleAdapter() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                // Both created and resumed take the front, so a new activity counts before it
                // resumes.
                currentActivity = new WeakReference<>(activity);
            }

            @Override
            public void onActivityResumed(Activity activity) {
                currentActivity = new WeakReference<>(activity);
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                // Cleared only when the destroyed activity is the one in front. An older one going
                // away changes nothing.
                if (currentActivity.get() == activity) {
                    currentActivity.clear();
                }
            }
        });
    }

    /** Notes the player's touches on the dialogs that hold the game. */
    public TouchRecorder touchRecorder() {
        return touchRecorder;
    }

    /** The time of the player's last touch. */
    public static class TouchRecorder {
        private long lastTouch;

        public void onTouch(MotionEvent event) {
            // Event time is uptime in milliseconds (SystemClock.uptimeMillis), not wall-clock
            // time.
            lastTouch = event.getEventTime();
        }
    }

    /** Tells the observers about user changes. */
    public static class UserWatcher extends Observable {
        private int holders;

        void publish(UserModel user) {
            // Observable tells nobody unless setChanged runs before each notify.
            setChanged();
            // Observers are called one after another on the calling thread.
            notifyObservers(user);
        }

        public void register() {
            holders++;
        }

        public void unregister() {
            // Never drops below 0, even after an extra unregister.
            holders = Math.max(0, holders - 1);
        }
    }

    /** The login session of a user signed in during this run. */
    public class OauthSession {
        /**
         * Ends the session on this device: the login pages' cookies go, so the web login does
         * not sign the same account in again by itself.
         */
        public void revoke() {
            // Removes every cookie of the app's WebViews, not only the login pages'. With null,
            // nothing is told when the removal ends.
            CookieManager.getInstance().removeAllCookies(null);
            // No session is reported again until saveUser gets a valid user.
            oauthSession = null;
        }
    }

    /** The user saved for the next run, and the state of the login steps after it. */
    public class UserStore {
        UserModel load() {
            UserModel saved = new UserModel();
            String json = Prefs.getString(KEY_USER, "");
            if (!TextUtils.isEmpty(json)) {
                try {
                    // Text that is not valid JSON gives the empty model, and the text stays in
                    // Prefs.
                    saved.parse(new JSONObject(json));
                } catch (JSONException e) {
                    Logger.warn("Saved user unreadable: %s", e);
                }
            }
            return saved;
        }

        void save(UserModel user) {
            // An invalid user is stored as an empty string, which load reads as nobody.
            Prefs.putString(KEY_USER, user.isValid() ? user.toJson().toString() : "");
        }

        /** Forgets the saved user: the next run starts with nobody logged in. */
        public void clear() {
            Prefs.putString(KEY_USER, "");
            // The binding flag is reset too, so the next login does not continue a binding.
            Prefs.putBoolean(KEY_BINDING, false);
        }

        /** Marks the phone binding that a login requires as running (true) or not needed. */
        public void setBindingState(boolean binding) {
            Prefs.putBoolean(KEY_BINDING, binding);
        }

        /** The login finished all its steps. */
        public void clearLoginState() {
            Prefs.putBoolean(KEY_BINDING, false);
        }

        /** The user's first heartbeat after login: whether it may play on and has to bind a phone. */
        public void queryPhoneBind(UserModel user, ResultCallback<PhoneBindModel> callback) {
            // antiController exists only after a successful config load.
            antiController.sendHeartbeat(user, callback);
        }
    }
}
