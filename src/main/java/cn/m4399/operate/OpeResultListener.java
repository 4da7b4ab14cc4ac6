package cn.m4399.operate;

/**
 * Receives the result of an SDK operation the game or a page started: a result code (0 is
 * success) and a message.
 */
public interface OpeResultListener {
    /**
     * Any code other than 0 is the failure's own code, such as the server's.
     */
    void onResult(int code, String message);
}
