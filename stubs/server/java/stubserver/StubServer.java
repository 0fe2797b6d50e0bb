/*
 * Stand-in for the SDK's servers (billboard, payment, voice-room tokens): one small HTTP server on
 * a loopback port chosen at start, for the tests and the example. Data comes from the files in
 * stubs/server/resources/stubserver; state (read marks, orders, tokens) is kept in memory.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public class StubServer {
    private final HttpServer server;
    private final Map<String, Handler> routes = new ConcurrentHashMap<>();
    public final BillboardService billboard;
    public final PaymentService payment;
    public final RoomTokenService rooms;
    public final PaymentApiService paymentApi;

    public interface Handler {
        Reply handle(Request request) throws Exception;
    }

    public static class Request {
        public String path;
        public Map<String, String> query = new HashMap<>();
        public String body = "";

        public JSONObject json() throws Exception {
            return body.isEmpty() ? new JSONObject() : new JSONObject(body);
        }
    }

    public static class Reply {
        public final int status;
        public final String contentType;
        public final byte[] bytes;

        public Reply(int status, String contentType, byte[] bytes) {
            this.status = status;
            this.contentType = contentType;
            this.bytes = bytes;
        }

        /** {"success": true, "data": data} */
        public static Reply ok(Object data) throws Exception {
            return json(200, new JSONObject().put("success", true).put("data", data == null ? JSONObject.NULL : data));
        }

        /** {"success": false, "data": {"code": code, "msg": msg}} */
        public static Reply fail(int status, int code, String msg) throws Exception {
            return json(status, new JSONObject().put("success", false)
                    .put("data", new JSONObject().put("code", code).put("msg", msg)));
        }

        public static Reply json(int status, JSONObject json) {
            return new Reply(status, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private StubServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::dispatch);
        billboard = new BillboardService(this);
        payment = new PaymentService(this);
        rooms = new RoomTokenService(this);
        paymentApi = new PaymentApiService(this);
    }

    public static StubServer start() throws IOException {
        StubServer stub = new StubServer();
        stub.server.start();
        return stub;
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public void route(String path, Handler handler) {
        routes.put(path, handler);
    }

    /** A data file from stubs/server/resources/stubserver. */
    public static byte[] resource(String name) throws IOException {
        try (InputStream in = StubServer.class.getResourceAsStream("/stubserver/" + name)) {
            if (in == null) {
                throw new IOException("no data file " + name);
            }
            return in.readAllBytes();
        }
    }

    private void dispatch(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            Request request = new Request();
            request.path = exchange.getRequestURI().getPath();
            String rawQuery = exchange.getRequestURI().getRawQuery();
            if (rawQuery != null) {
                for (String pair : rawQuery.split("&")) {
                    int eq = pair.indexOf('=');
                    String key = eq < 0 ? pair : pair.substring(0, eq);
                    String value = eq < 0 ? "" : pair.substring(eq + 1);
                    request.query.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
                }
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            exchange.getRequestBody().transferTo(body);
            request.body = body.toString(StandardCharsets.UTF_8);
            Handler handler = routes.get(request.path);
            reply = handler == null ? Reply.fail(404, 404, "no such path " + request.path) : handler.handle(request);
        } catch (Exception e) {
            try {
                reply = Reply.fail(500, 500, String.valueOf(e));
            } catch (Exception impossible) {
                throw new IOException(impossible);
            }
        }
        exchange.getResponseHeaders().set("Content-Type", reply.contentType);
        exchange.sendResponseHeaders(reply.status, reply.bytes.length == 0 ? -1 : reply.bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.bytes);
        }
    }
}
