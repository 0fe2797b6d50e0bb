/*
 * Part of the server stand-in (see StubServer): voice-room tokens. POST /rtc/v1/room-token with
 * {"user_id", "room_id", "authority"} issues a base64 token for that user, room and authority
 * (data: {"token", "room_id"}); an empty authority is refused (403, code 40301).
 */
package stubserver;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class RoomTokenService {
    private final Map<String, String> issued = new ConcurrentHashMap<>();
    private final AtomicInteger serial = new AtomicInteger();

    RoomTokenService(StubServer server) {
        server.route("/rtc/v1/room-token", this::roomToken);
    }

    /** The last token issued to this user for this room, or null. */
    public String issued(String userId, String roomId) {
        return issued.get(userId + "/" + roomId);
    }

    private StubServer.Reply roomToken(StubServer.Request request) throws Exception {
        JSONObject body = request.json();
        String userId = body.optString("user_id");
        String roomId = body.optString("room_id");
        String authority = body.optString("authority");
        if (authority.isEmpty()) {
            return StubServer.Reply.fail(403, 40301, "empty authority");
        }
        String grant = userId + "|" + roomId + "|" + authority + "|" + serial.incrementAndGet();
        String token = Base64.getEncoder().encodeToString(grant.getBytes(StandardCharsets.UTF_8));
        issued.put(userId + "/" + roomId, token);
        return StubServer.Reply.ok(new JSONObject().put("token", token).put("room_id", roomId));
    }
}
