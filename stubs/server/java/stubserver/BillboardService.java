/*
 * Part of the server stand-in (see StubServer). Stands in for the billboard server (announcements,
 * read marks, pattern config, the icon and font it links) and its track log store. Data comes from
 * billboard/data.json ("{server}" there becomes this server's url); read marks are kept per uuid.
 */
package stubserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class BillboardService {
    private static final String API = "/billboard/rest-api/v1";
    private final JSONArray announcements;
    private final JSONObject pattern;
    private final Map<String, Set<Integer>> readMarks = new ConcurrentHashMap<>();
    private final List<Map<String, String>> trackEvents = new CopyOnWriteArrayList<>();
    private final AtomicInteger fontDownloads = new AtomicInteger();
    /** Only tests set this: the pattern requests then answer 503. */
    public volatile boolean patternUnavailable;

    BillboardService(StubServer server) throws IOException {
        try {
            JSONObject data = new JSONObject(new String(StubServer.resource("billboard/data.json"),
                    StandardCharsets.UTF_8).replace("{server}", server.url()));
            announcements = data.getJSONArray("announcements");
            pattern = data.getJSONObject("pattern");
        } catch (JSONException e) {
            throw new IOException(e);
        }
        server.route(API + "/announcement/unread", r -> {
            JSONObject body = r.json();
            Set<Integer> read = marks(body.getString("uuid"));
            JSONArray list = new JSONArray();
            for (int i = 0; i < announcements.length(); i++) {
                JSONObject a = announcements.getJSONObject(i);
                if (a.getString("template").equals(body.optString("template")) && !read.contains(a.getInt("id"))) {
                    list.put(new JSONObject().put("id", a.getInt("id")));
                }
            }
            return list(list);
        });
        server.route(API + "/announcement/detail/multi", r -> {
            JSONArray list = new JSONArray();
            for (String id : r.query.get("ids").split(",")) {
                JSONObject a = find(Integer.parseInt(id.trim()));
                if (a == null) {
                    return StubServer.Reply.fail(404, 404, "no announcement " + id);
                }
                // content goes out as a string: for a marquee, its paragraphs as JSON text
                list.put(new JSONObject(a.toString()).put("content", String.valueOf(a.get("content"))));
            }
            return list(list);
        });
        server.route(API + "/announcement/mark", r -> {
            JSONObject body = r.json();
            JSONArray ids = body.getJSONArray("ids");
            for (int i = 0; i < ids.length(); i++) {
                marks(body.getString("uuid")).add(ids.getInt(i));
            }
            return StubServer.Reply.ok(null);
        });
        server.route(API + "/announcement/unmark", r -> {
            readMarks.remove(r.json().getString("uuid"));
            return StubServer.Reply.ok(null);
        });
        server.route(API + "/pattern/detail", r -> patternUnavailable
                ? StubServer.Reply.fail(503, 503, "pattern service unavailable")
                : StubServer.Reply.ok(pattern.getJSONObject(r.query.get("template"))));
        server.route(API + "/pattern/detail-all", r -> patternUnavailable
                ? StubServer.Reply.fail(503, 503, "pattern service unavailable")
                : StubServer.Reply.ok(pattern));
        server.route("/logstores/web_tds_logs/track", r -> {
            trackEvents.add(r.query);
            return StubServer.Reply.ok(null);
        });
        server.route("/billboard/icon.png", r -> new StubServer.Reply(200, "image/png",
                StubServer.resource("billboard/icon.png")));
        server.route("/billboard/font.ttf", r -> {
            fontDownloads.incrementAndGet();
            return new StubServer.Reply(200, "font/ttf", StubServer.resource("billboard/font.ttf"));
        });
    }

    /** The ids this uuid has marked read. */
    public Set<Integer> readIds(String uuid) {
        return marks(uuid);
    }

    /** The query of each track event received. */
    public List<Map<String, String>> trackEvents() {
        return trackEvents;
    }

    public int fontDownloads() {
        return fontDownloads.get();
    }

    private Set<Integer> marks(String uuid) {
        return readMarks.computeIfAbsent(uuid, k -> ConcurrentHashMap.newKeySet());
    }

    private JSONObject find(int id) throws JSONException {
        for (int i = 0; i < announcements.length(); i++) {
            if (announcements.getJSONObject(i).getInt("id") == id) {
                return announcements.getJSONObject(i);
            }
        }
        return null;
    }

    /** The list reply read as ListResponseBean: {"success": true, "data_list": [...]} */
    private static StubServer.Reply list(JSONArray list) throws JSONException {
        return StubServer.Reply.json(200, new JSONObject().put("success", true).put("data_list", list));
    }
}
