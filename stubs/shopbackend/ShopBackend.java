/*
 * Stands in for the shop's REST backend, which can't be had here. A small working replacement on
 * the JDK's HTTP server: it serves every endpoint that the app's AppApiCalls posts to, under /api/,
 * and does the work on its own data (stubs/backend-data.json), read at start and held in memory.
 * Run alone, after `mvn -B test-compile`:
 *   java -cp target/test-classes:<gson jar> shopbackend.ShopBackend [port]
 */
package shopbackend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class ShopBackend {
    private static final String[] PENDING = {"OrderPlaced", "ReadyToDispatched"};
    private static final String[] ONGOING = {"Dispatched"};
    private static final String[] DELIVERED = {"Delivered"};

    private final JsonObject data;
    private final HttpServer server;
    private final SecureRandom random = new SecureRandom();

    /** Starts on the given port with fresh data. */
    public ShopBackend(int port) throws IOException {
        try (Reader reader = new InputStreamReader(
                ShopBackend.class.getResourceAsStream("/backend-data.json"), StandardCharsets.UTF_8)) {
            data = JsonParser.parseReader(reader).getAsJsonObject();
        }
        server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/api/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8086;
        new ShopBackend(port);
        System.out.println("Shop backend on http://localhost:" + port + "/api/");
    }

    public void stop() {
        server.stop(0);
    }

    /** The record of the table whose field key holds value, or null. */
    public JsonObject find(String table, String key, String value) {
        for (JsonElement element : data.getAsJsonArray(table)) {
            JsonObject record = element.getAsJsonObject();
            if (record.has(key) && record.get(key).getAsString().equals(value)) {
                return record;
            }
        }
        return null;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String endpoint = exchange.getRequestURI().getPath().substring("/api/".length());
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            String[] keyValue = pair.split("=", 2);
            if (keyValue.length == 2) {
                form.put(keyValue[0], URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8));
            }
        }
        JsonObject reply = reply(endpoint, form);
        byte[] bytes = reply == null ? new byte[0] : reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(reply == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JsonObject reply(String endpoint, Map<String, String> form) {
        String riderId = form.get("deliveryboy_id");
        switch (endpoint) {
            case "login": return login(form.get("mobile"), form.get("password"));
            case "forgot_password": return forgotPassword(form.get("mobile"));
            case "change_password":
                return changePassword(riderId, form.get("current_password"), form.get("new_password"));
            case "order_counts": return counts(riderId);
            case "fcm_token": return storeToken(riderId, form.get("fcm_token"));
            case "pending_orders": return orders(riderId, PENDING);
            case "ongoing_orders": return orders(riderId, ONGOING);
            case "delivered_orders": return orders(riderId, DELIVERED);
            case "all_orders": return orders(riderId);
            case "order_details": return orderDetails(form.get("order_id"));
            case "change_order_status": return updateOrder(form.get("order_id"), "order_status", form.get("order_status"));
            case "cancel_order":
                return updateOrder(form.get("order_id"), "order_status", form.get("order_status"), "cancel_reason", form.get("reason"));
            case "update_payment_status":
                return updateOrder(form.get("order_id"), "payment_status", form.get("payment_status"),
                        "cust_paid_amount", form.get("paid_amount"), "cust_paid_amount_date", LocalDate.now().toString());
            default: return null;
        }
    }

    private JsonObject login(String mobile, String password) {
        JsonObject rider = find("riders", "mobile", mobile);
        if (rider == null) {
            return failure("This mobile number is not registered");
        }
        if (!rider.get("password").getAsString().equals(password)) {
            return failure("Wrong password for this mobile number");
        }
        JsonObject shown = rider.deepCopy();
        shown.remove("password");
        JsonArray result = new JsonArray();
        result.add(shown);
        return success("Login successful", result);
    }

    private JsonObject forgotPassword(String mobile) {
        JsonObject rider = find("riders", "mobile", mobile);
        if (rider == null) {
            return failure("This mobile number is not registered");
        }
        String password = String.format("%06d", random.nextInt(1_000_000));
        rider.addProperty("password", password);
        // Stands in for the text message that the rider would get.
        System.out.println("[shop backend] SMS to " + mobile + ": your new password is " + password);
        return success("A new password has been sent to your mobile", null);
    }

    private JsonObject changePassword(String riderId, String currentPassword, String newPassword) {
        JsonObject rider = find("riders", "deliveryboy_id", riderId);
        if (rider == null || !rider.get("password").getAsString().equals(currentPassword)) {
            return failure("The current password is wrong");
        }
        rider.addProperty("password", newPassword);
        return success("Password changed", null);
    }

    private JsonObject counts(String riderId) {
        JsonArray result = new JsonArray();
        for (String[] states : new String[][] {PENDING, ONGOING, DELIVERED, {}}) {
            result.add(ordersOf(riderId, states).size());
        }
        return success("Order counts", result);
    }

    private JsonObject storeToken(String riderId, String token) {
        JsonObject rider = find("riders", "deliveryboy_id", riderId);
        if (rider == null) {
            return failure("Unknown delivery boy");
        }
        rider.addProperty("fcm_token", token);
        return success("Token stored", null);
    }

    /** The rider's orders in the given states, or all of them for none. */
    private JsonArray ordersOf(String riderId, String... states) {
        JsonArray orders = new JsonArray();
        for (JsonElement element : data.getAsJsonArray("orders")) {
            JsonObject order = element.getAsJsonObject();
            if (order.get("deliveryboy_id").getAsString().equals(riderId)
                    && (states.length == 0 || Arrays.asList(states).contains(order.get("order_status").getAsString()))) {
                orders.add(order);
            }
        }
        return orders;
    }

    private JsonObject orders(String riderId, String... states) {
        JsonArray result = new JsonArray();
        for (JsonElement order : ordersOf(riderId, states)) {
            result.add(joined(order.getAsJsonObject(), false));
        }
        return success(result.size() + " orders", result);
    }

    private JsonObject orderDetails(String orderId) {
        JsonObject order = find("orders", "order_id", orderId);
        if (order == null) {
            return failure("Order not found");
        }
        JsonArray result = new JsonArray();
        result.add(joined(order, true));
        return success("Order details", result);
    }

    /** The order with its customer and delivery address, and its shop when withShop. */
    private JsonObject joined(JsonObject order, boolean withShop) {
        JsonObject joined = new JsonObject();
        if (withShop) {
            merge(joined, find("shops", "seller_id", order.get("seller_id").getAsString()));
        }
        merge(joined, find("customers", "user_id", order.get("user_id").getAsString()));
        merge(joined, find("addresses", "user_address_id", order.get("user_address_id").getAsString()));
        merge(joined, order);
        return joined;
    }

    private static void merge(JsonObject into, JsonObject from) {
        for (Map.Entry<String, JsonElement> entry : from.entrySet()) {
            into.add(entry.getKey(), entry.getValue());
        }
    }

    /** fieldsAndValues alternate: a field's name, then its new value. */
    private JsonObject updateOrder(String orderId, String... fieldsAndValues) {
        JsonObject order = find("orders", "order_id", orderId);
        if (order == null) {
            return failure("Order not found");
        }
        for (int i = 0; i < fieldsAndValues.length; i += 2) {
            order.addProperty(fieldsAndValues[i], fieldsAndValues[i + 1]);
        }
        return success("Order updated", null);
    }

    private static JsonObject success(String message, JsonArray result) {
        JsonObject reply = new JsonObject();
        reply.addProperty("status", "true");
        reply.addProperty("message", message);
        if (result != null) {
            reply.add("result", result);
        }
        return reply;
    }

    private static JsonObject failure(String message) {
        JsonObject reply = new JsonObject();
        reply.addProperty("status", "false");
        reply.addProperty("message", message);
        return reply;
    }
}
