package cn.m4399.operate;

import android.content.Intent;
import android.util.Log;

import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.AppContext;
import cn.m4399.operate.support.Logger;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.network.EmptyResponse;
import cn.m4399.operate.support.network.HttpClient;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Reports an error the SDK met (a failed launch, a page that failed, an answer it could not use)
 * to the platform's error service: the fields set on the builder are posted by {@link #report()}.
 */
public class ErrorReporter {
    private static final String REPORT_URL = "https://api.example/openapiv2/error-report.html";

    /**
     * Insertion-ordered, so the form posts the fields in the order they were first set. Setting a
     * key again replaces its value but keeps its place.
     */
    private final Map<String, String> fields = new LinkedHashMap<>();

    public ErrorReporter event(String event) {
        return field("event", event);
    }

    public ErrorReporter intent(Intent intent) {
        // A null intent is stored as a null value, not skipped.
        return field("intent", intent == null ? null : intent.toUri(0));
    }

    public ErrorReporter exception(Throwable e) {
        return field("exception", Log.getStackTraceString(e));
    }

    public ErrorReporter module(String module) {
        // module and source write the same "source" field, so whichever is called last wins.
        return source(module);
    }

    public ErrorReporter source(String source) {
        return field("source", source);
    }

    public ErrorReporter url(String url) {
        return field("url", url);
    }

    public ErrorReporter userAgent(String userAgent) {
        return field("user_agent", userAgent);
    }

    public ErrorReporter message(String message) {
        return field("message", message);
    }

    public ErrorReporter code(int code) {
        return field("code", String.valueOf(code));
    }

    public ErrorReporter extra(String key, String value) {
        // The "extra_" prefix keeps an extra from overwriting a fixed field, e.g. key "code"
        // becomes "extra_code".
        return field("extra_" + key, value);
    }

    private ErrorReporter field(String key, String value) {
        fields.put(key, value);
        return this;
    }

    public void submit() {
        report();
    }

    /**
     * Posts the report with the game key and SDK version; the answer is only logged.
     */
    public void report() {
        AppContext app = AppContext.getInstance();
        // Without an app context the report goes out without game key and SDK version.
        if (app != null) {
            // Put at report time, so these replace any field of the same name set earlier.
            fields.put("game_key", app.gameKey);
            fields.put("sdk_version", app.sdkVersion);
        }
        fields.put("platform", "android");
        HttpClient.post().url(REPORT_URL).form(fields).send(new ResultCallback<EmptyResponse>() {
            @Override
            public void onResult(AlResult<EmptyResponse> result) {
                // The answer is only logged; a failed report is not sent again.
                Logger.debug("Error report %s: %d %s", fields.get("event"), result.code(), result.message());
            }
        });
    }
}
