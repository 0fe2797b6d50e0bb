/*
 * Stand-in for the common library (com.tds.common), which cannot be had here: only the members
 * this SDK calls, doing the real work.
 */
package com.tds.common.net;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.tds.common.TapCommon;
import com.tds.common.entities.TapConfig;
import com.tds.common.net.exception.ServerException;
import com.tds.common.net.json.TypeRef;
import com.tds.common.net.util.HttpUtil;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import rx.Observable;

/**
 * HTTP client on TapConfig.serverUrl. A reply with a non-2xx status or "success": false is a
 * ServerException carrying data.code and data.msg (or the status and body).
 */
public class TdsApiClient {
    private static final Gson GSON = new GsonBuilder()
            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();

    public Observable<String> getAsync(String path, Map<String, String> params, Map<String, String> headers) {
        return request("GET", path, params, headers, null);
    }

    public <T> Observable<T> getAsync(TypeRef<T> typeRef, String path, Map<String, String> params, Map<String, String> headers) {
        return getAsync(path, params, headers).map(body -> GSON.<T>fromJson(body, typeRef.getType()));
    }

    public Observable<String> postAsync(String path, Map<String, String> query, Map<String, String> headers, JSONObject body) {
        return request("POST", path, query, headers, body == null ? "{}" : body.toString());
    }

    public <T> Observable<T> postAsync(TypeRef<T> typeRef, String path, Map<String, String> query, Map<String, String> headers, JSONObject body) {
        return postAsync(path, query, headers, body).map(reply -> GSON.<T>fromJson(reply, typeRef.getType()));
    }

    private Observable<String> request(String method, String path, Map<String, String> query,
                                       Map<String, String> headers, String body) {
        return Observable.create(subscriber -> {
            try {
                String reply = execute(method, path, query, headers, body);
                subscriber.onNext(reply);
                subscriber.onCompleted();
            } catch (Throwable e) {
                subscriber.onError(e);
            }
        });
    }

    private String execute(String method, String path, Map<String, String> query,
                           Map<String, String> headers, String body) throws IOException {
        TapConfig config = TapCommon.getTapConfig();
        if (config == null || config.serverUrl == null) {
            throw new IOException("no server url in TapConfig");
        }
        URL url = new URL(HttpUtil.buildUrl(config.serverUrl + path, query));
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        try {
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(30000);
            conn.setRequestMethod(method);
            if (headers != null) {
                for (Map.Entry<String, String> entry : headers.entrySet()) {
                    conn.setRequestProperty(entry.getKey(), entry.getValue());
                }
            }
            if (body != null) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = conn.getResponseCode();
            InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream();
            String reply = in == null ? "" : readAll(in);
            checkReply(status, reply);
            return reply;
        } finally {
            conn.disconnect();
        }
    }

    private static void checkReply(int status, String reply) {
        JsonObject json = null;
        try {
            JsonElement element = JsonParser.parseString(reply);
            if (element.isJsonObject()) {
                json = element.getAsJsonObject();
            }
        } catch (RuntimeException ignore) {
        }
        boolean failed = status < 200 || status >= 300;
        if (json != null && json.has("success") && !json.get("success").getAsBoolean()) {
            failed = true;
        }
        if (!failed) {
            return;
        }
        int code = status;
        String message = reply;
        if (json != null && json.has("data") && json.get("data").isJsonObject()) {
            JsonObject data = json.getAsJsonObject("data");
            if (data.has("code")) {
                code = data.get("code").getAsInt();
            }
            if (data.has("msg")) {
                message = data.get("msg").getAsString();
            }
        }
        throw new ServerException(code, message);
    }

    private static String readAll(InputStream in) throws IOException {
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = input.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
