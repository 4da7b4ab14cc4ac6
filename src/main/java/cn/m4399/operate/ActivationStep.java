package cn.m4399.operate;

/**
 * A step of the {@link LaunchFlow} that may hold the player: onDismiss() runs it (the step before
 * it is out of the way), cancel() closes what it shows and silences it.
 */
public interface ActivationStep {
    void cancel();

    /**
     * Runs only once the step before is out of the way, so their screens don't overlap.
     */
    void onDismiss();
}
