/*
 * Part of the server stand-in (see StubServer): in-app payment. Channels, the test user ids and the
 * merchant settings come from payment.json, items from items.json; orders are kept in memory.
 * It is a billing stand-in: nothing here takes money, so an order stays pending (status 2); only
 * test code calls setPaid.
 *   GET  /payment/v1/channels?client_id&item_id        -> {"channels": [...]}
 *   POST /payment/v1/order/create {client_id, item_id, quantity, extra, user_id, channel}
 *                                                      -> the order plus "pay_url" for its channel
 *   GET  /payment/v1/order/detail?client_id&order_id   -> the order
 * pay_url: WX_APP_PAY the WeChat pay request (JSON), ALI_APP_PAY an Alipay order string,
 * WX_NATIVE_PAY a base64 PNG of a QR code (ZXing) of the order's weixin:// link.
 * Bad input: success:false with a code and message.
 */
package stubserver;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

public class PaymentService {
    public final Map<String, JSONObject> items = new LinkedHashMap<>();
    /** orders by order id */
    public final Map<String, JSONObject> orders = new ConcurrentHashMap<>();
    private final JSONObject settings;
    private final SecureRandom random = new SecureRandom();

    PaymentService(StubServer server) throws IOException {
        try {
            settings = new JSONObject(new String(StubServer.resource("payment.json"), StandardCharsets.UTF_8));
            JSONArray list = new JSONArray(new String(StubServer.resource("items.json"), StandardCharsets.UTF_8));
            for (int i = 0; i < list.length(); i++) {
                items.put(list.getJSONObject(i).getString("id"), list.getJSONObject(i));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        server.route("/payment/v1/channels", request -> {
            if (empty(request.query.get("client_id"))) {
                return StubServer.Reply.fail(400, 1, "client_id is required");
            }
            return StubServer.Reply.ok(new JSONObject().put("channels", settings.getJSONArray("channels")));
        });
        server.route("/payment/v1/order/create", request -> createOrder(request.json()));
        server.route("/payment/v1/order/detail", request -> {
            JSONObject order = orders.get(String.valueOf(request.query.get("order_id")));
            if (order == null || !order.getString("client_id").equals(request.query.get("client_id"))) {
                return StubServer.Reply.fail(404, 1004, "order not found: " + request.query.get("order_id"));
            }
            return StubServer.Reply.ok(order);
        });
    }

    /** Test only: marks an order paid (status 3). The stand-in itself never does. */
    public void setPaid(String orderId) {
        try {
            orders.get(orderId).put("status", 3);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private StubServer.Reply createOrder(JSONObject body) throws Exception {
        String clientId = body.optString("client_id");
        JSONObject item = items.get(body.optString("item_id"));
        int quantity = body.optInt("quantity");
        String channel = body.optString("channel").toUpperCase();
        if (empty(clientId)) {
            return StubServer.Reply.fail(400, 1, "client_id is required");
        }
        if (item == null) {
            return StubServer.Reply.fail(400, 1001, "item not found: " + body.optString("item_id"));
        }
        if (quantity < 1) {
            return StubServer.Reply.fail(400, 1, "quantity must be at least 1");
        }
        if (!listed(settings.getJSONArray("channels"), "type", channel)) {
            return StubServer.Reply.fail(400, 1, "unsupported pay channel: " + body.optString("channel"));
        }
        String userId = body.optString("user_id");
        JSONObject order = new JSONObject()
                .put("order_id", randomHex(8))
                .put("item_id", item.getString("id"))
                .put("quantity", quantity)
                .put("extra", body.optString("extra"))
                .put("user_id", userId)
                .put("client_id", clientId)
                .put("channel", channel)
                .put("status", 2)
                .put("is_tester", listed(settings.getJSONArray("testers"), null, userId))
                .put("token", randomHex(16))
                .put("price", new BigDecimal(item.getString("price")).multiply(BigDecimal.valueOf(quantity)).toPlainString())
                .put("currency", item.getString("currency"));
        orders.put(order.getString("order_id"), order);
        return StubServer.Reply.ok(new JSONObject(order.toString()).put("pay_url", payUrl(order, item)));
    }

    private String payUrl(JSONObject order, JSONObject item) throws Exception {
        Map<String, String> fields = new TreeMap<>();
        switch (order.getString("channel")) {
            case "WX_APP_PAY":
                fields.put("app_id", settings.getString("wechat_app_id"));
                fields.put("partner_id", settings.getString("wechat_partner_id"));
                // This prepay_id is random bytes made up on the spot; in real WeChat Pay the
                // prepay_id is issued by WeChat's order API.
                fields.put("prepay_id", "wx" + randomHex(12));
                fields.put("package_value", "Sign=WXPay");
                fields.put("nonce_str", randomHex(16));
                fields.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
                JSONObject request = new JSONObject(fields);
                return request.put("sign", sign(join(fields, false))).toString();
            case "ALI_APP_PAY":
                fields.put("app_id", settings.getString("alipay_app_id"));
                fields.put("method", "alipay.trade.app.pay");
                fields.put("charset", "utf-8");
                // This stub signs the Alipay string with HMAC-SHA256 using the shared sign_key,
                // whereas Alipay's app pay requests are signed with RSA or RSA2 keys.
                fields.put("sign_type", "HMAC-SHA256");
                fields.put("version", "1.0");
                // The timestamp here is epoch seconds, whereas Alipay expects a formatted
                // date-time such as "yyyy-MM-dd HH:mm:ss".
                fields.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
                fields.put("biz_content", new JSONObject().put("out_trade_no", order.getString("order_id"))
                        .put("total_amount", order.getString("price")).put("subject", item.getString("name")).toString());
                String sign = sign(join(fields, false));
                fields.put("sign", sign);
                return join(fields, true);
            default:
                return qrPng("weixin://wxpay/bizpayurl?pr=" + randomHex(8));
        }
    }

    private static String join(Map<String, String> fields, boolean encode) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> field : fields.entrySet()) {
            sb.append(sb.length() == 0 ? "" : "&").append(field.getKey()).append('=')
                    .append(encode ? URLEncoder.encode(field.getValue(), "UTF-8") : field.getValue());
        }
        return sb.toString();
    }

    private String sign(String content) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(settings.getString("sign_key").getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        StringBuilder hex = new StringBuilder();
        for (byte b : mac.doFinal(content.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02X", b));
        }
        return hex.toString();
    }

    /** The link as a QR code (ZXing), a base64 PNG. */
    private static String qrPng(String link) throws Exception {
        BitMatrix matrix = new QRCodeWriter().encode(link, BarcodeFormat.QR_CODE, 232, 232);
        BufferedImage image = new BufferedImage(matrix.getWidth(), matrix.getHeight(), BufferedImage.TYPE_BYTE_BINARY);
        for (int y = 0; y < matrix.getHeight(); y++) {
            for (int x = 0; x < matrix.getWidth(); x++) {
                image.setRGB(x, y, matrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }

    /** Whether the list holds the value (ignoring case), or an object whose key holds it. */
    private static boolean listed(JSONArray list, String key, String value) throws JSONException {
        for (int i = 0; i < list.length(); i++) {
            Object entry = key == null ? list.get(i) : list.getJSONObject(i).get(key);
            if (String.valueOf(entry).equalsIgnoreCase(value)) {
                return true;
            }
        }
        return false;
    }

    private String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder hex = new StringBuilder();
        for (byte x : b) {
            hex.append(String.format("%02x", x));
        }
        return hex.toString();
    }

    private static boolean empty(String s) {
        return s == null || s.isEmpty();
    }
}
