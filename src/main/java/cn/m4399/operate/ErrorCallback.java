package cn.m4399.operate;

/** A one-key step's outcome: code 0 when it went through, else the error and its message. */
public interface ErrorCallback {
    /**
     * The code is a long; only 0 means the step went through.
     */
    void onResult(long code, String message);
}
