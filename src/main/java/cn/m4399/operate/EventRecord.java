package cn.m4399.operate;

import cn.m4399.operate.support.AlResult;

/** An event of a carrier's login (its action, result and SDK), reported through the error service. */
public class EventRecord {
    private final ErrorReporter reporter = new ErrorReporter();

    public EventRecord setAction(String action) {
        reporter.event(action);
        return this;
    }

    public EventRecord setResult(AlResult<?> result) {
        // result must not be null. Its code and message fill the report's "code" and "message"
        // fields.
        reporter.code(result.code()).message(result.message());
        return this;
    }

    public EventRecord setSdk(String sdk, String version, String mnc, String appId) {
        // Each value goes under an "extra_" key, e.g. sdk becomes "extra_sdk".
        reporter.extra("sdk", sdk).extra("sdk_version", version).extra("mnc", mnc).extra("app_id", appId);
        return this;
    }

    public ErrorReporter build() {
        return reporter;
    }
}
