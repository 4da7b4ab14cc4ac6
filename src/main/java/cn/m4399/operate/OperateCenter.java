package cn.m4399.operate;

import android.app.Activity;

/**
 * The class a game calls: it hands over its {@link OperateConfig}, then starts the SDK with
 * {@link #init(Activity, OnInitGlobalListener)} and hears about the player through the listener.
 */
public class OperateCenter {
    /**
     * Made when the class loads: one per process.
     */
    private static final OperateCenter instance = new OperateCenter();

    private OperateConfig config;
    /**
     * Each init replaces it, so the listener of the last init hears.
     */
    private OnInitGlobalListener initListener;
    private boolean receiverRegistered;

    /** What the SDK tells the game about init and the player's account. */
    public interface OnInitGlobalListener {
        /** Init ended; isLogin tells whether a player is logged in, user is that player or an empty user. */
        void onInitFinished(boolean isLogin, User user);

        /** The player switched accounts (or logged in again from the user center). */
        void onSwitchUserAccountFinished(boolean isLogin, User user);

        /** The player was logged out; serious when the SDK forced it. */
        void onUserAccountLogout(boolean serious);
    }

    public static OperateCenter getInstance() {
        return instance;
    }

    /**
     * Call before init, because init hands this config to the session. Without it, init passes
     * null.
     */
    public void setConfig(OperateConfig config) {
        this.config = config;
    }

    /** The config the game set, or null before {@link #setConfig(OperateConfig)}. */
    public OperateConfig getConfig() {
        return config;
    }

    public OnInitGlobalListener getOnInitGlobalListener() {
        return initListener;
    }

    /** Opens the Game Box at its default page (or offers its download). */
    public void startGameBox(Activity activity) {
        new GameBoxManager().launchDefault(activity, false);
    }

    /** Opens this game's page in the Game Box (or its fallback when the box can't). */
    public void showGameDetail(Activity activity) {
        new GameBoxLauncher().useGameDetails().launchGameBox(activity);
    }

    /**
     * Starts the SDK for this game: loads its config from the server, offers an upgrade, shows the
     * start-up notice, runs the paid check, then verifies the saved player. The listener hears the
     * result.
     */
    public void init(Activity activity, OnInitGlobalListener listener) {
        // The listener is stored before the session starts, so it is in place when results come.
        this.initListener = listener;
        // Downloads are tracked for the whole process, so the receiver goes in once.
        if (!receiverRegistered) {
            DownloadTracker.registerCompleteReceiver(activity);
            receiverRegistered = true;
        }
        UserSession.start(activity, config);
    }
}
