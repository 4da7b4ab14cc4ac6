package cn.m4399.operate.recharge.status;

/**
 * The live status of the current payment: its code (0 paid, 1 cancelled, 2 processing, 3 failed),
 * its message and the address its result is inquired at.
 */
public class PayStatusStore {
    /**
     * Public and also written through setCode; both write the same field.
     */
    public int code;
    private String message;
    private String url;

    public PayStatusStore(int code) {
        this.code = code;
    }

    public PayStatusStore setCode(int code) {
        this.code = code;
        return this;
    }

    public int getCode() {
        return code;
    }

    public PayStatusStore setMessage(String message) {
        this.message = message;
        return this;
    }

    public String getMessage() {
        return message;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    @Override
    public String toString() {
        // The url and anything else but code and message are left out.
        return "PayStatus{code=" + code + ", message='" + message + "'}";
    }
}
