package cn.m4399.operate;

/** Told when the carrier's token goes to the platform to be verified. */
public interface AuthCallbacks {
    void onVerify();
}
