/*
 * Builds one HTTP request from chained calls and turns the answer into an AlResult around a
 * response type. The setters fill the method, the URL and two ordered maps, and execute(Class)
 * then does all the work on the calling thread. It creates the parser by reflection, builds the
 * address and opens the connection through Method. It writes a POST body, reads the answer and
 * parses it as JSON, then lets the parser judge success and read "result". The callback variants
 * run that same call on AppContext's executor and post the AlResult back through MAIN.
 */
package cn.m4399.operate.support.network;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.AppContext;
import cn.m4399.operate.support.Logger;
import cn.m4399.operate.support.ResUtil;
import cn.m4399.operate.support.ResultCallback;

/**
 * One HTTP request, built in a chain and sent on a background thread; its callback runs on the
 * main thread. A GET carries the params in the URL; a form, or a request made with post(), makes
 * it a POST with the params and the form as its body. The JSON answer is handed to the response
 * type (a ResponseParser).
 * <p>
 * The system property "operate.server" (for example http://127.0.0.1:40123), when set, sends every
 * request to that origin, keeping the path and the query.
 */
public class HttpClient {
    /**
     * Method uses this for both the connect timeout and the read timeout, 15 seconds each.
     */
    static final int TIMEOUT_MS = 15000;
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /**
     * GET until post() or form() sets POST; nothing sets it back.
     */
    private Method method = Method.GET;
    private String url;
    /**
     * Insertion order is kept, so the encoded fields come out in the order they were added;
     * putting a key again keeps its place but takes the new value.
     */
    private final Map<String, String> params = new LinkedHashMap<>();
    private final Map<String, String> form = new LinkedHashMap<>();

    /**
     * Each call gives a fresh client with its own maps; create() and get() return the same kind.
     */
    public static HttpClient getInstance() {
        return new HttpClient();
    }

    public static HttpClient create() {
        return getInstance();
    }

    public static HttpClient get() {
        return getInstance();
    }

    public static HttpClient post() {
        HttpClient client = getInstance();
        client.method = Method.POST;
        return client;
    }

    public HttpClient url(String url) {
        this.url = url;
        return this;
    }

    public HttpClient param(String key, String value) {
        params.put(key, value);
        return this;
    }

    public HttpClient params(Map<String, String> params) {
        this.params.putAll(params);
        return this;
    }

    /**
     * Any call, even with an empty map, turns the request into a POST.
     */
    public HttpClient form(Map<String, String> form) {
        this.form.putAll(form);
        method = Method.POST;
        return this;
    }

    /** The URL that a request to this address goes to, after the "operate.server" setting. */
    public URL resolve(String address) throws MalformedURLException {
        String server = System.getProperty("operate.server");
        URL target = new URL(address);
        if (TextUtils.isEmpty(server)) {
            return target;
        }
        // getFile is the path plus the query, without any fragment; trailing slashes on the
        // setting are dropped, so a setting ending in "/" plus "/a/b?x=1" gives the setting's
        // origin followed by "/a/b?x=1", and an empty path becomes "/".
        String file = target.getFile();
        return new URL(server.replaceAll("/+$", "") + (file.isEmpty() ? "/" : file));
    }

    /** Sends the request and parses the answer into the given type; the callback runs on the main thread. */
    public <T extends ResponseParser> void execute(final Class<T> type, final ResultCallback<T> callback) {
        // The response type must have a no-argument constructor; otherwise the exception is thrown
        // on the executor thread and the callback never runs.
        AppContext.executor().execute(new Runnable() {
            @Override
            public void run() {
                final AlResult<T> result = execute(type);
                MAIN.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResult(result);
                    }
                });
            }
        });
    }

    /**
     * fetch, executeFor, request, execute(callback) and send all go to the same asynchronous call;
     * the last two fix the type to EmptyResponse.
     */
    public <T extends ResponseParser> void fetch(Class<T> type, ResultCallback<T> callback) {
        execute(type, callback);
    }

    public <T extends ResponseParser> void executeFor(Class<T> type, ResultCallback<T> callback) {
        execute(type, callback);
    }

    public <T extends ResponseParser> void request(Class<T> type, ResultCallback<T> callback) {
        execute(type, callback);
    }

    public void execute(ResultCallback<EmptyResponse> callback) {
        execute(EmptyResponse.class, callback);
    }

    public void send(ResultCallback<EmptyResponse> callback) {
        execute(EmptyResponse.class, callback);
    }

    /** Sends the request on the calling thread and keeps the answer whatever it says; its status is 0 when one came. */
    public EmptyResponse execute() {
        AlResult<EmptyResponse> result = execute(EmptyResponse.class);
        if (result.data() != null) {
            return result.data();
        }
        // Without data the status is the result's code: CODE_NETWORK_ERROR when the connection
        // failed, or the HTTP status when the body was not JSON.
        EmptyResponse failed = new EmptyResponse();
        failed.status = result.code();
        return failed;
    }

    /** Sends the request on the calling thread; a failed answer carries no data but an EmptyResponse. */
    public <T extends ResponseParser> AlResult<T> execute(Class<T> type) {
        T parser;
        try {
            Constructor<T> constructor = type.getDeclaredConstructor();
            // setAccessible lets private and package-private constructors be used as well.
            constructor.setAccessible(true);
            parser = constructor.newInstance();
        } catch (Exception e) {
            throw new IllegalArgumentException("Response type needs a no-argument constructor: " + type, e);
        }

        int status;
        String body;
        try {
            boolean inBody = method == Method.POST;
            String address = url;
            // Only a GET puts params in the URL; for example "a?x=1" with {k: v} becomes
            // "a?x=1&k=v", while "a" becomes "a?k=v".
            if (!inBody && !params.isEmpty()) {
                address += (address.contains("?") ? "&" : "?") + encode(params);
            }
            // The query is built before resolve, so an "operate.server" setting keeps it.
            HttpURLConnection connection = method.openConnection(resolve(address));
            String userAgent = AppContext.getInstance() == null ? null : AppContext.getInstance().userAgent;
            if (userAgent != null) {
                connection.setRequestProperty("User-Agent", userAgent);
            }
            if (inBody) {
                // Params come first and the form after, so a form field with the same key
                // overrides the param.
                Map<String, String> fields = new LinkedHashMap<>(params);
                fields.putAll(form);
                byte[] data = encode(fields).getBytes("UTF-8");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream out = connection.getOutputStream();
                out.write(data);
                out.close();
            }
            status = connection.getResponseCode();
            // Statuses of 400 and above are read from the error stream, which may be null; the
            // body is then "".
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            body = in == null ? "" : read(in);
            connection.disconnect();
        } catch (IOException e) {
            // A malformed address is also an IOException, so it ends here too; this result carries
            // no data, even for EmptyResponse.
            Logger.warn("Request %s failed: %s", url, e);
            return new AlResult<>(AlResult.CODE_NETWORK_ERROR, false,
                    ResUtil.getString(ResUtil.string("m4399_network_error_no_connection")), null);
        }

        JSONObject json;
        try {
            // An empty body becomes an empty object, so the code falls back to the HTTP status.
            json = TextUtils.isEmpty(body) ? new JSONObject() : new JSONObject(body);
        } catch (JSONException e) {
            Logger.warn("Response of %s is not JSON: %s", url, body);
            return new AlResult<>(status, false, ResUtil.getString(ResUtil.string("m4399_ope_network_error")), null);
        }
        // The JSON "code" wins over the HTTP status: a body {"code":610} sent with HTTP 200 gives
        // code 610.
        int code = json.optInt("code", status);
        String message = json.optString("message");
        // The text is set before isSuccess, so a failed EmptyResponse still carries the answer.
        if (parser instanceof EmptyResponse) {
            ((EmptyResponse) parser).body = body;
        }
        if (!parser.isSuccess(status, json)) {
            return new AlResult<>(code, false, message, parser instanceof EmptyResponse ? parser : null);
        }
        // When "result" is missing or is not an object, such as an array, parse gets the whole
        // body.
        JSONObject result = json.optJSONObject("result");
        parser.parse(result != null ? result : json);
        return new AlResult<>(code, true, message, parser);
    }

    /**
     * Uses URLEncoder's form encoding (a space becomes '+'); an empty map gives "".
     */
    private static String encode(Map<String, String> fields) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> field : fields.entrySet()) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            String value = field.getValue() == null ? "" : field.getValue();
            sb.append(URLEncoder.encode(field.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(value, "UTF-8"));
        }
        return sb.toString();
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        // All the bytes are gathered before decoding, so a UTF-8 character split across two
        // buffers still decodes whole.
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toString("UTF-8");
    }
}
