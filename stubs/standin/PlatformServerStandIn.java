// Platform server stand-in (the game's server, not rebuilt): HTTP on 127.0.0.1 at a free port (JDK httpserver).
// It creates orders, accepts one purchase report per order it made, and keeps what it got.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

public class PlatformServerStandIn {
    public final Map<String, Map<String, String>> orders = new LinkedHashMap<>();
    public final List<Map<String, String>> reports = new ArrayList<>();
    public boolean webPurchase;
    private final HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);

    public PlatformServerStandIn() throws IOException {
        server.createContext("/order", exchange -> handle(exchange, this::order));
        server.createContext("/purchase", exchange -> handle(exchange, this::purchase));
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private static void handle(HttpExchange exchange, Function<Map<String, String>, String> call) throws IOException {
        Map<String, String> params = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] keyValue = pair.split("=", 2);
            params.put(keyValue[0], URLDecoder.decode(keyValue[keyValue.length - 1], StandardCharsets.UTF_8));
        }
        byte[] body = call.apply(params).getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private static String answer(int retcode, String retmsg, String data) {
        return "{\"retcode\":" + retcode + ",\"retmsg\":" + JSONObject.quote(retmsg) + ",\"data\":" + data + "}";
    }

    private String order(Map<String, String> order) {
        String goodsId;
        try {
            goodsId = new JSONObject(order.get("ext")).optString("goodsId");
        } catch (JSONException e) {
            goodsId = "";
        }
        if (webPurchase) {
            return answer(88888, "call web purchase", "{}");
        } else if (goodsId.isEmpty() || goodsId.equals("null")) {
            return answer(1, "goodsId is missing", "{}");
        }
        String orderId = "order" + (orders.size() + 1);
        orders.put(orderId, order);
        return answer(0, "ok", "{\"order_id\":\"" + orderId + "\"}");
    }

    private String purchase(Map<String, String> report) {
        String orderId = report.get("order_id");
        boolean accepted = orders.containsKey(orderId) && reports.stream().noneMatch(r -> orderId.equals(r.get("order_id")));
        reports.add(report);
        return accepted ? answer(0, "ok", "{}") : answer(2, "order " + orderId + " is unknown or already reported", "{}");
    }
}
