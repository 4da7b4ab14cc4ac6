package cn.m4399.operate;

import android.app.Activity;

import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResultCallback;

/**
 * The steps that run one after another once start-up finished: the activation gate, then the
 * start-up ad. Each step calls {@link #proceed()} when it is done; a gate the player closed ends
 * the flow there.
 */
public class LaunchFlow {
    private Activity activity;
    /**
     * The step proceed() runs next: 0 is the gate, 1 is the ad, and any later value does nothing.
     */
    private int next;
    private ActivationStep gate;

    /** Runs the steps from the first; a gate still open from an earlier run is closed. */
    public void start(Activity activity) {
        if (gate != null) {
            gate.cancel();
        }
        this.activity = activity;
        next = 0;
        proceed();
    }

    /** Runs the next step. */
    public void proceed() {
        // The count rises before the step runs, so a step that calls proceed() moves on instead of
        // repeating itself.
        switch (next++) {
            case 0:
                gate = new ActivationGuard(activity, new ResultCallback<Void>() {
                    @Override
                    public void onResult(AlResult<Void> result) {
                        // The gate is dropped once it reports. Only a success goes on to the ad;
                        // any other result ends the flow.
                        gate = null;
                        if (result.success()) {
                            proceed();
                        }
                    }
                });
                gate.onDismiss();
                break;
            case 1:
                StartupAdManager.showAd(activity);
                break;
            default:
                break;
        }
    }
}
