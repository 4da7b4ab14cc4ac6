package cn.m4399.operate.component;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.FrameLayout;

import cn.m4399.operate.support.ResUtil;
import cn.m4399.operate.support.app.AbsActivity;
import cn.m4399.operate.support.app.AbsFragment;

/**
 * The SDK's host activity: it shows the fragment named in its start intent
 * ({@code AbsActivity.with(activity, OperateActivity.class).fragment(...).start()}), with the
 * intent's extras as the fragment's arguments, and lets the fragment handle the back key first.
 */
public class OperateActivity extends AbsActivity {
    private int containerId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        containerId = ResUtil.id("m4399_ope_id_fragment_container");
        FrameLayout container = new FrameLayout(this);
        // The fragment manager needs this id to find and restore the fragment after recreation.
        container.setId(containerId);
        setContentView(container);

        // A recreated activity gets its fragment back from the fragment manager.
        if (savedInstanceState == null) {
            // KEY_FRAGMENT holds the fragment's class name; all the extras, that key included,
            // become its arguments.
            Fragment fragment = Fragment.instantiate(this,
                    getIntent().getStringExtra(KEY_FRAGMENT), getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().add(containerId, fragment).commit();
        }
    }

    @Override
    public void finish() {
        // The fragment hears onFinish only after finishing has begun.
        super.finish();
        Fragment fragment = getSupportFragmentManager().findFragmentById(containerId);
        if (fragment instanceof AbsFragment) {
            ((AbsFragment) fragment).onFinish();
        }
    }

    @Override
    public void onBackPressed() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(containerId);
        // A fragment returning true keeps the back key; otherwise the activity handles it and may
        // finish.
        if (fragment instanceof AbsFragment && ((AbsFragment) fragment).onBackPressed()) {
            return;
        }
        super.onBackPressed();
    }
}
