package com.igaworks.adpopcorn.internal.net;

import android.content.Context;

import com.igaworks.adpopcorn.cores.model.ApNetResult;

import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;

/**
 * Stand-in for the ad SDK's HTTP client. Each request runs on the calling thread and hands its
 * result to the listener; a request that gets no answer comes back as timed out with an empty body.
 * The system property {@value #SERVER_PROPERTY} (e.g. http://127.0.0.1:8080) replaces the scheme
 * and host of the SDK's own https://apapi(-staging).adpopcorn.com endpoints; other URLs are used as
 * given.
 */
public class ApNetworkClient {
    public static final String SERVER_PROPERTY = "adpopcorn.server";
    private static final int TIMEOUT_MS = 10000;

    public interface OnNetResponseListener {
        void onNetResponseListener(int protocol, ApNetResult result);
    }

    public ApNetworkClient(Context context) {
    }

    public void request(int protocol, String url, OnNetResponseListener listener) {
        send(protocol, url, null, null, listener);
    }

    public void requestJson(int protocol, String url, JSONObject json, OnNetResponseListener listener) {
        send(protocol, url, json.toString(), "application/json; charset=utf-8", listener);
    }

    /** A non-empty params string is posted as a form body; an empty one makes a GET. */
    public void requestUrl(int protocol, String url, String params, OnNetResponseListener listener) {
        send(protocol, url, params.isEmpty() ? null : params, "application/x-www-form-urlencoded",
                listener);
    }

    private static String resolve(String url) {
        String server = System.getProperty(SERVER_PROPERTY);
        if (server == null || server.isEmpty()) {
            return url;
        }
        return url.replaceFirst("^https://apapi(-staging)?\\.adpopcorn\\.com",
                Matcher.quoteReplacement(server));
    }

    private void send(int protocol, String url, String body, String contentType,
            OnNetResponseListener listener) {
        ApNetResult result;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(resolve(url)).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", contentType);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            InputStream in = connection.getResponseCode() < 400
                    ? connection.getInputStream() : connection.getErrorStream();
            String text = "";
            if (in != null) {
                try (InputStream stream = in) {
                    text = new String(stream.readAllBytes(), StandardCharsets.UTF_8);
                }
            }
            result = new ApNetResult(text, false);
        } catch (IOException e) {
            result = new ApNetResult("", true);
        }
        listener.onNetResponseListener(protocol, result);
    }
}
