package cn.m4399.operate.cloud.archive;

/** The archive server refused the request: its code and message. */
public class CloudArchiveResponseFailedException extends Exception {
    /**
     * The server's code, kept apart from the message so callers can branch on it.
     */
    public final int code;

    public CloudArchiveResponseFailedException(int code, String message) {
        super(message);
        this.code = code;
    }
}
