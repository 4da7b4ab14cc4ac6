package cn.m4399.operate.support.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;

import cn.m4399.operate.support.AppContext;
import cn.m4399.operate.support.ResUtil;

import java.io.Serializable;

/**
 * The base of the SDK's activities, which each show one fragment. {@link #with} starts one: the
 * fragment class, the string extras (handed to the fragment as its arguments) and an optional
 * theme go in the intent. Pages open and close with the SDK's transition animations.
 */
public abstract class AbsActivity extends FragmentActivity {
    /** The intent extra holding the class name of the fragment to show. */
    protected static final String KEY_FRAGMENT = "AbsActivity.KEY_ENTRY_FRAGMENT";
    /** The intent extra holding the theme, when the starter set one. */
    protected static final String KEY_THEME = "AbsActivity.KEY_ACTIVITY_THEME";

    /**
     * Only starts building the intent for the host; nothing is launched until start() is called.
     */
    public static Starter with(Activity activity, Class<? extends Activity> host) {
        return new Starter(activity, host);
    }

    /** Builds the intent that starts a host activity with a fragment. */
    public static class Starter {
        private final Activity activity;
        /**
         * Package-visible so builders in this package can add intent flags before start().
         */
        final Intent intent;

        Starter(Activity activity, Class<? extends Activity> host) {
            this.activity = activity;
            this.intent = new Intent(activity, host);
        }

        public Starter fragment(Class<? extends Fragment> fragment) {
            intent.putExtra(KEY_FRAGMENT, fragment.getName());
            return this;
        }

        public Starter extra(String key, String value) {
            intent.putExtra(key, value);
            return this;
        }

        public Starter extra(String key, Serializable value) {
            intent.putExtra(key, value);
            return this;
        }

        public Starter theme(int theme) {
            intent.putExtra(KEY_THEME, theme);
            return this;
        }

        /**
         * The transition must be overridden right after startActivity to apply to this launch.
         */
        public void start() {
            activity.startActivity(intent);
            AppContext.Transition transition = AppContext.transition();
            activity.overridePendingTransition(transition.enterAnim, transition.exitAnim);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before the window is created.
        int theme = getIntent().getIntExtra(KEY_THEME, 0);
        // 0 means no theme was passed, so the manifest's theme stays.
        if (theme != 0) {
            setTheme(theme);
        }
        super.onCreate(savedInstanceState);
    }

    /** Shows the fragment in place of the current one; with addToBackStack, back returns to that one. */
    public void replaceFragment(Fragment fragment, boolean addToBackStack) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction()
                .replace(ResUtil.id("m4399_ope_id_fragment_container"), fragment);
        if (addToBackStack) {
            transaction.addToBackStack(null);
        }
        // Allowing state loss lets this run after the state is saved; the change may then be lost
        // on restore.
        transaction.commitAllowingStateLoss();
    }

    @Override
    public void finish() {
        // Called after super.finish() so the exit animation applies to this close.
        super.finish();
        AppContext.Transition transition = AppContext.transition();
        overridePendingTransition(transition.popEnterAnim, transition.popExitAnim);
    }
}
