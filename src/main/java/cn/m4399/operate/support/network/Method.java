/*
 * Each constant opens an HttpURLConnection using its own name as the request method, with
 * HttpClient's connect and read timeouts.
 */
package cn.m4399.operate.support.network;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public enum Method {
    GET, POST, HEAD;

    public HttpURLConnection openConnection(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod(name());
        connection.setConnectTimeout(HttpClient.TIMEOUT_MS);
        connection.setReadTimeout(HttpClient.TIMEOUT_MS);
        return connection;
    }
}
