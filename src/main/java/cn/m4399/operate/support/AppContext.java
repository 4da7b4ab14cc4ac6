/*
 * Holds the SDK's process-wide environment in statics: the application context, a background
 * executor, and one instance built from a Builder. Creating a Builder stores the application
 * context at once, so getContext and resource lookups work before init. init then builds the
 * instance, and getInstance returns null until it runs. setSdkInfo supplies a fallback name and
 * build type, which the constructor uses when the builder leaves them null, so it has to run
 * before init to take effect. Static helpers inflate views and resolve the storage folder from the
 * stored context.
 */
package cn.m4399.operate.support;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * The SDK's environment: the application context and the settings fixed at init (game key, SDK
 * name, user agent, theme and the transition animations).
 */
public class AppContext {
    /**
     * A cached pool: threads are made on demand and reused, with no upper bound on their number.
     */
    private static final Executor EXECUTOR = Executors.newCachedThreadPool();
    /**
     * The application context, not an activity, so keeping it in a static doesn't hold on to a
     * screen.
     */
    private static Context context;
    private static AppContext instance;
    private static String sdkName;
    private static String sdkBuildType;
    private static UserInfoProvider userInfoProvider;

    public final String gameKey;
    public final String name;
    public final String displayName;
    public final String coreId;
    public final String sdkVersion;
    public final int versionCode;
    public final String buildType;
    public final String product;
    public final String userAgent;
    public final int theme;
    public final Transition transition;
    public final int animStyle;
    public final boolean compatNotch;
    public final boolean enabled;
    /** The middle of the FileProvider's authority: package + "." + providerSuffix + ".FileProvider". */
    public final String providerSuffix = "operate";

    public interface UserInfoProvider {
        String getName();

        String getState();

        String getUid();
    }

    /** The animations that SDK pages open and close with. */
    public static class Transition {
        public final int enterAnim;
        public final int exitAnim;
        public final int popEnterAnim;
        public final int popExitAnim;

        Transition(int enterAnim, int exitAnim, int popEnterAnim, int popExitAnim) {
            this.enterAnim = enterAnim;
            this.exitAnim = exitAnim;
            this.popEnterAnim = popEnterAnim;
            this.popExitAnim = popExitAnim;
        }
    }

    /**
     * Collects settings for init; unset ints stay 0, unset booleans stay false, and a null sdkName
     * or buildType falls back to the values from setSdkInfo.
     */
    public static class Builder {
        private String gameKey;
        private String sdkName;
        private String displayName;
        private String coreId;
        private String sdkVersion;
        private int versionCode;
        private String buildType;
        private String product;
        private String userAgent;
        private int theme;
        private int enterAnim, exitAnim, popEnterAnim, popExitAnim;
        private int animStyle;
        private boolean compatNotch;
        private boolean enabled;

        /**
         * Keeps the application context of whatever context is passed, so an activity given here
         * isn't retained.
         */
        public Builder(Context context) {
            // Resources can be looked up as soon as the environment is being built.
            AppContext.context = context.getApplicationContext();
        }

        public Builder gameKey(String gameKey) {
            this.gameKey = gameKey;
            return this;
        }

        public Builder sdkName(String sdkName) {
            this.sdkName = sdkName;
            return this;
        }

        public Builder displayName(String displayName) {
            this.displayName = displayName;
            return this;
        }

        public Builder coreId(String coreId) {
            this.coreId = coreId;
            return this;
        }

        public Builder sdkVersion(String sdkVersion) {
            this.sdkVersion = sdkVersion;
            return this;
        }

        public Builder versionCode(int versionCode) {
            this.versionCode = versionCode;
            return this;
        }

        public Builder buildType(String buildType) {
            this.buildType = buildType;
            return this;
        }

        public Builder product(String product) {
            this.product = product;
            return this;
        }

        public Builder userAgent(String userAgent) {
            this.userAgent = userAgent;
            return this;
        }

        public Builder theme(int theme) {
            this.theme = theme;
            return this;
        }

        public Builder enterAnim(int enterAnim) {
            this.enterAnim = enterAnim;
            return this;
        }

        public Builder exitAnim(int exitAnim) {
            this.exitAnim = exitAnim;
            return this;
        }

        public Builder popEnterAnim(int popEnterAnim) {
            this.popEnterAnim = popEnterAnim;
            return this;
        }

        public Builder popExitAnim(int popExitAnim) {
            this.popExitAnim = popExitAnim;
            return this;
        }

        public Builder animStyle(int animStyle) {
            this.animStyle = animStyle;
            return this;
        }

        public Builder compatNotch(boolean compatNotch) {
            this.compatNotch = compatNotch;
            return this;
        }

        public Builder enabled(boolean enabled) {
            this.enabled = enabled;
            return this;
        }
    }

    /**
     * Reads the builder once; changes made to the builder later don't reach this instance.
     */
    private AppContext(Builder b) {
        gameKey = b.gameKey;
        // The builder's value wins; otherwise the static from setSdkInfo is used, which is null if
        // setSdkInfo hasn't run.
        name = b.sdkName != null ? b.sdkName : sdkName;
        displayName = b.displayName;
        coreId = b.coreId;
        sdkVersion = b.sdkVersion;
        versionCode = b.versionCode;
        buildType = b.buildType != null ? b.buildType : sdkBuildType;
        product = b.product;
        userAgent = b.userAgent;
        theme = b.theme;
        // Groups the four animation ids; any left unset is 0.
        transition = new Transition(b.enterAnim, b.exitAnim, b.popEnterAnim, b.popExitAnim);
        animStyle = b.animStyle;
        compatNotch = b.compatNotch;
        enabled = b.enabled;
    }

    public static void setSdkInfo(String name, String buildType) {
        sdkName = name;
        sdkBuildType = buildType;
    }

    /**
     * Replaces any earlier instance; nothing from the old one is carried over.
     */
    public static void init(Builder builder) {
        instance = new AppContext(builder);
    }

    /** A debug build: the carrier SDKs log more. */
    public boolean debugMode() {
        // Exact, case-sensitive match; a null build type counts as not debug.
        return "debug".equals(buildType);
    }

    /**
     * Null until init has run.
     */
    public static AppContext getInstance() {
        return instance;
    }

    public static Context getContext() {
        return context;
    }

    /** The folder of the SDK's files on the device: the app's files folder. */
    public String storageDir() {
        // Needs a Builder to have been created first, since the context is set there.
        return context.getFilesDir().getAbsolutePath();
    }

    public static void setUserInfoProvider(UserInfoProvider provider) {
        userInfoProvider = provider;
    }

    public static Transition transition() {
        // Throws NullPointerException if called before init.
        return instance.transition;
    }

    /** Runs the SDK's background work. */
    public static Executor executor() {
        return EXECUTOR;
    }

    public static View inflate(int layoutId) {
        // Inflates with no parent, so the layout params written on the XML root are not applied.
        return LayoutInflater.from(context).inflate(layoutId, null);
    }

    /** Inflates the layout that bears the same name as the view id: the view stands alone. */
    public static View findView(int id) {
        // For example, a view id named pay_title inflates the layout named pay_title and returns
        // the view with that id inside it; if that layout has no such view, the result is null.
        String name = context.getResources().getResourceEntryName(id);
        return inflate(ResUtil.layout(name)).findViewById(id);
    }
}
