/*
 * An immutable result value made of a code, a success flag, a message and typed data, with shared
 * OK and BAD instances. The copy constructors keep another result's code, flag and message while
 * swapping the data, which lets a callback turn a network answer into a simpler payload.
 */
package cn.m4399.operate.support;

/**
 * The result of an SDK operation: a code, whether it succeeded, a message and optional data.
 */
public class AlResult<T> {
    public static final int CODE_OK = 0;
    public static final int CODE_BAD = 1;
    /** No network connection, or the request could not reach the server. */
    public static final int CODE_NETWORK_ERROR = 184;

    /**
     * Raw type, so it can be passed to a callback of any data type; its data is null.
     */
    @SuppressWarnings("rawtypes")
    public static final AlResult OK = new AlResult<Void>(CODE_OK, true, "OK");
    @SuppressWarnings("rawtypes")
    public static final AlResult BAD = new AlResult<Void>(CODE_BAD, false, "BAD");

    private final int code;
    private final boolean success;
    private final String message;
    private final T data;

    public AlResult(int code, boolean success, String message, T data) {
        this.code = code;
        this.success = success;
        this.message = message;
        this.data = data;
    }

    public AlResult(int code, boolean success, String message) {
        this(code, success, message, null);
    }

    /**
     * Resolves the message from a string resource id at construction time.
     */
    public AlResult(int code, boolean success, int messageId, T data) {
        this(code, success, ResUtil.getString(messageId), data);
    }

    public AlResult(int code, boolean success, int messageId) {
        this(code, success, messageId, null);
    }

    /**
     * Copies code, success flag and message, so a failed source stays failed whatever data is
     * given.
     */
    public AlResult(AlResult<?> source, T data) {
        this(source.code, source.success, source.message, data);
    }

    public AlResult(AlResult<?> source) {
        this(source, null);
    }

    public int code() {
        return code;
    }

    public boolean success() {
        return success;
    }

    public String message() {
        return message;
    }

    public T data() {
        return data;
    }

    /**
     * Only the code decides this, not the success flag.
     */
    public boolean isNetworkError() {
        return code == CODE_NETWORK_ERROR;
    }

    @Override
    public String toString() {
        return "AlResult{code=" + code + ", success=" + success + ", message='" + message + "', data=" + data + "}";
    }
}
