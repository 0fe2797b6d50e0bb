/*
 * Part of the server stand-in (see StubServer): the payment API's items, consume and order-list
 * page, over the items and orders that PaymentService keeps.
 */
package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

public class PaymentApiService {
    private final StubServer server;

    PaymentApiService(StubServer server) {
        this.server = server;
        server.route("/payment/v1/items", this::items);
        server.route("/payment/v1/order/consume", this::consume);
        server.route("/payment/v1/orders/page", this::page);
    }

    private StubServer.Reply items(StubServer.Request request) throws Exception {
        JSONArray found = new JSONArray();
        for (String id : request.query.getOrDefault("ids", "").split(",")) {
            JSONObject item = server.payment.items.get(id);
            if (item == null) {
                return StubServer.Reply.fail(404, 1001, "item not found: " + id);
            }
            found.put(item);
        }
        return StubServer.Reply.ok(found);
    }

    private StubServer.Reply consume(StubServer.Request request) throws Exception {
        JSONObject body = request.json();
        JSONObject order = server.payment.orders.get(body.optString("order_id"));
        if (order == null) {
            return StubServer.Reply.fail(404, 1004, "order not found");
        }
        if (!order.optString("token").equals(body.optString("token"))) {
            return StubServer.Reply.fail(400, 1018, "order token does not match");
        }
        synchronized (order) {
            if (order.getInt("status") != 3) {
                return StubServer.Reply.fail(400, 1018, "order is not paid");
            }
            order.put("status", 4);
        }
        return StubServer.Reply.ok(order);
    }

    private StubServer.Reply page(StubServer.Request request) {
        String clientId = request.query.get("client_id");
        String itemId = request.query.get("item_id");
        StringBuilder html = new StringBuilder("<html><body><h1>Orders</h1><ul>");
        for (JSONObject order : server.payment.orders.values()) {
            if (order.optString("client_id").equals(clientId)
                    && (itemId == null || order.optString("item_id").equals(itemId))) {
                html.append("<li>").append(order.optString("order_id")).append(' ')
                        .append(order.optString("item_id")).append(" x").append(order.optInt("quantity"))
                        .append(" status ").append(order.optInt("status")).append("</li>");
            }
        }
        html.append("</ul></body></html>");
        return new StubServer.Reply(200, "text/html; charset=utf-8", html.toString().getBytes(StandardCharsets.UTF_8));
    }
}
