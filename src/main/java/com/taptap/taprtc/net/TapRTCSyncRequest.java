/*
 * Requests room tokens from the token server with a blocking HTTP POST. acquireRoomToken sends the
 * user id, room id and authority as JSON to the server URL plus a fixed path. It parses the reply
 * body as JSON and returns the token and room id from its data object. A reply without success
 * true or without data, and any I/O or JSON failure, surfaces as TapNetException.
 */
package com.taptap.taprtc.net;

import com.taptap.taprtc.RoomID;
import com.taptap.taprtc.UserID;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Blocking calls to the token server; call them off the main thread.
 *
 * @hide
 * @exclude
 */
public class TapRTCSyncRequest {
    private static final String ROOM_TOKEN_PATH = "/rtc/v1/room-token";
    private final String serverUrl;

    public static class JoinRoomResult {
        public final String token;
        public final String roomId;

        JoinRoomResult(String token, String roomId) {
            this.token = token;
            this.roomId = roomId;
        }
    }

    public TapRTCSyncRequest(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    /**
     * POST {"user_id", "room_id", "authority"}; the reply's data holds "token" (base64) and "room_id".
     */
    public JoinRoomResult acquireRoomToken(UserID userId, RoomID roomId, String authority) throws TapNetException {
        try {
            JSONObject body = new JSONObject()
                    .put("user_id", userId.value())
                    .put("room_id", roomId.value())
                    .put("authority", authority);
            // Plain concatenation: serverUrl is expected without a trailing slash, since the path
            // already starts with one.
            HttpURLConnection conn = (HttpURLConnection) new URL(serverUrl + ROOM_TOKEN_PATH).openConnection();
            try {
                // Ten seconds each for connecting and for reading, so a dead server fails the call
                // instead of blocking the caller indefinitely.
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
                int status = conn.getResponseCode();
                // For status 400 and above, HttpURLConnection.getInputStream throws, so error
                // replies are read from getErrorStream and their JSON body is still parsed.
                JSONObject reply = new JSONObject(read(status < 400 ? conn.getInputStream() : conn.getErrorStream()));
                JSONObject data = reply.optJSONObject("data");
                // Example: status 403 with data {code:1001, msg:"denied"} throws code 1001 with
                // "denied". If data has no code, the status is used instead. With no data object
                // at all, the code is 403 and the message "HTTP 403", even when success is true.
                if (!reply.optBoolean("success") || data == null) {
                    throw new TapNetException(data == null ? status : data.optInt("code", status),
                            data == null ? "HTTP " + status : data.optString("msg"));
                }
                return new JoinRoomResult(data.getString("token"), data.getString("room_id"));
            } finally {
                conn.disconnect();
            }
        } catch (IOException | JSONException e) {
            throw new TapNetException("Room token request failed", e);
        }
    }

    /**
     * Collects the whole body in 1 KB chunks and decodes it as UTF-8 only at the end, so a
     * multi-byte character split across chunks still decodes. The stream it is given is closed.
     */
    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream stream = in) {
            byte[] buffer = new byte[1024];
            int n;
            while ((n = stream.read(buffer)) > 0) {
                bytes.write(buffer, 0, n);
            }
        }
        return bytes.toString("UTF-8");
    }
}
