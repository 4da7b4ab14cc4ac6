package cn.m4399.operate;

import android.content.pm.ActivityInfo;

/**
 * The game's settings for the SDK, built by the game and handed to
 * {@link OperateCenter#setConfig(OperateConfig)} before init.
 */
public class OperateConfig {
    /**
     * Defaults: an empty key, portrait, the ball on the left, and logo style 0.
     */
    private String gameKey = "";
    private boolean debugEnabled;
    private boolean forCloud;
    private boolean compatNotch;
    private int orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    private PopWinPosition popWinPosition = PopWinPosition.LEFT;
    private int popLogoStyle;

    /** The screen edge the floating ball starts at. */
    public enum PopWinPosition { LEFT, RIGHT }

    /** The key the platform gave this game. */
    public OperateConfig setGameKey(String gameKey) {
        // Each setter returns this, so calls chain, and no setter checks its value.
        this.gameKey = gameKey;
        return this;
    }

    public OperateConfig setDebugEnabled(boolean debugEnabled) {
        this.debugEnabled = debugEnabled;
        return this;
    }

    /** A cloud-game build: init loads the SDK config but never logs a player in. */
    public OperateConfig setForCloud(boolean forCloud) {
        this.forCloud = forCloud;
        return this;
    }

    /** Whether SDK pages leave room for a display cutout. */
    public OperateConfig setCompatNotch(boolean compatNotch) {
        this.compatNotch = compatNotch;
        return this;
    }

    /** One of the ActivityInfo.SCREEN_ORIENTATION_* values the game runs in. */
    public OperateConfig setOrientation(int orientation) {
        // Only the four portrait values make isPortrait() true. Landscape, sensor and unspecified
        // all read as not portrait.
        this.orientation = orientation;
        return this;
    }

    public OperateConfig setPopWinPosition(PopWinPosition popWinPosition) {
        this.popWinPosition = popWinPosition;
        return this;
    }

    /** The floating ball's icons: 1, 2 or 3, or 0 for the default ones. */
    public OperateConfig setPopLogoStyle(int popLogoStyle) {
        // Values other than 0 to 3 are stored as they are.
        this.popLogoStyle = popLogoStyle;
        return this;
    }

    public PopWinPosition getPopWinPosition() {
        return popWinPosition;
    }

    public int getPopLogoStyle() {
        return popLogoStyle;
    }

    public String getGameKey() {
        return gameKey;
    }

    public boolean isDebugEnabled() {
        return debugEnabled;
    }

    public boolean isForCloud() {
        return forCloud;
    }

    public boolean compatNotch() {
        return compatNotch;
    }

    public int getOrientation() {
        return orientation;
    }

    public boolean isPortrait() {
        return orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                || orientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT
                || orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
                || orientation == ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT;
    }

    @Override
    public String toString() {
        // The pop position and logo style are left out.
        return "OperateConfig{gameKey='" + gameKey + "', debug=" + debugEnabled + ", forCloud=" + forCloud
                + ", compatNotch=" + compatNotch + ", orientation=" + orientation + "}";
    }
}
