package cn.com.belvetor.engineer.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.joda.time.DateTime;
import org.joda.time.format.ISODateTimeFormat;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stands in for the fix service, the repair company's server that the engineer app talks to (sign-in,
 * orders, repair items, clients, duty and position, app versions) and, through it, the SMS gateway
 * that sends verify codes: neither can be had here. It keeps its state in memory, loaded from a data
 * file (stubs/fixservice/fixservice-data.json), and computes every answer from it.
 *
 * Protocol: POST http://127.0.0.1:PORT/PATH with a JSON object body; the session token goes in the
 * X-Token header. The answer is always HTTP 200 with {"code":0,"message":"","data":...}; a code
 * other than 0 is an error with its message. Times are ISODateTimeFormat.dateTime() strings.
 * GET /avatar/ANY.png serves a small image for the avatar urls of the data.
 */
public class FixServiceStub {

    private static final List<String> ACTIVE_STATES = Arrays.asList("ea", "rs", "rf", "wp");
    private static final byte[] AVATAR = Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAABAAAAAQCAIAAACQkWg2"
            + "AAAAFklEQVR42mNwav1CEmIY1TCqYfhqAADQu7sQzMqUQgAAAABJRU5ErkJggg==");

    private final HttpServer server;
    private final JsonObject data;
    private final Map<String, JsonObject> sessions = new HashMap<>();
    private final Map<String, DateTime> expiries = new HashMap<>();
    private final Map<String, String> verifyCodes = new HashMap<>();
    private final SecureRandom random = new SecureRandom();

    /**
     * Arguments: [port (18080)] [data file (stubs/fixservice/fixservice-data.json)].
     */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
        String file = args.length > 1 ? args[1] : "stubs/fixservice/fixservice-data.json";
        start(port, new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
        System.out.println("fix service stand-in listening on http://127.0.0.1:" + port + "/ with " + file);
    }

    public static FixServiceStub start(int port, String dataJson) throws IOException {
        return new FixServiceStub(port, dataJson);
    }

    private FixServiceStub(int port, String dataJson) throws IOException {
        data = JsonParser.parseString(dataJson).getAsJsonObject();
        if (!data.has("remarks")) {
            data.add("remarks", new JsonObject());
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * The other side of the service (the client or the dispatcher) moves an order to a new state.
     */
    public synchronized void setOrderState(String orderId, String state) {
        JsonObject order = find("orders", "orderId", orderId);
        if (order == null) {
            throw new IllegalArgumentException("unknown order " + orderId);
        }
        order.addProperty("state", state);
    }

    /**
     * The code the stand-in SMS gateway last sent to this phone, or null.
     */
    public synchronized String lastVerifyCode(String phone) {
        return verifyCodes.get(phone);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1);
        byte[] body;
        if (path.startsWith("avatar/")) {
            body = AVATAR;
            exchange.getResponseHeaders().set("Content-Type", "image/png");
        } else {
            JsonObject answer = new JsonObject();
            try {
                JsonElement request = JsonParser.parseReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8));
                JsonElement result = answer(path, request.isJsonObject() ? request.getAsJsonObject() : new JsonObject(),
                        exchange.getRequestHeaders().getFirst("X-Token"));
                answer.addProperty("code", 0);
                answer.addProperty("message", "");
                answer.add("data", result == null ? JsonNull.INSTANCE : result);
            } catch (Refusal refusal) {
                answer.addProperty("code", refusal.code);
                answer.addProperty("message", refusal.getMessage());
            } catch (RuntimeException e) {
                answer.addProperty("code", 40000);
                answer.addProperty("message", "请求有误");
            }
            body = answer.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        }
        exchange.getResponseHeaders().set("Connection", "close");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private JsonElement answer(String path, JsonObject request, String token) {
        switch (path) {
            case "app/latest-version":
                return data.get("latestVersion");
            case "user/login": {
                JsonObject engineer = find("engineers", "mobileNumber", text(request, "phone"));
                if (engineer == null || !text(engineer, "password").equals(text(request, "password"))) {
                    throw new Refusal(10002, "手机号或密码错误");
                }
                String newToken = UUID.randomUUID().toString().replace("-", "");
                DateTime expireAt = DateTime.now().plusDays(7);
                sessions.put(newToken, engineer);
                expiries.put(newToken, expireAt);
                JsonObject answer = new JsonObject();
                answer.addProperty("token", newToken);
                answer.addProperty("expireAt", expireAt.toString(ISODateTimeFormat.dateTime()));
                return answer;
            }
            case "user/verify-code": {
                String phone = text(request, "phone");
                if (find("engineers", "mobileNumber", phone) == null) {
                    throw new Refusal(10003, "该手机号未注册");
                }
                String code = String.format("%06d", random.nextInt(1000000));
                verifyCodes.put(phone, code);
                System.out.println("[fix service stand-in] SMS to " + phone + ": verify code " + code);
                return null;
            }
            case "user/password/reset": {
                String phone = text(request, "phone");
                String code = verifyCodes.get(phone);
                if (code == null || !code.equals(text(request, "code"))) {
                    throw new Refusal(10004, "验证码错误");
                }
                verifyCodes.remove(phone);
                find("engineers", "mobileNumber", phone).addProperty("password", text(request, "password"));
                return null;
            }
            default:
                return answer(path, request, engineer(token));
        }
    }

    private JsonElement answer(String path, JsonObject request, JsonObject engineer) {
        switch (path) {
            case "user/profile": {
                JsonObject profile = engineer.deepCopy();
                profile.remove("password");
                return profile;
            }
            case "user/position":
                engineer.addProperty("lat", text(request, "lat"));
                engineer.addProperty("lng", text(request, "lng"));
                return null;
            case "user/work-state/toggle": {
                engineer.addProperty("onDuty", !engineer.has("onDuty") || !engineer.get("onDuty").getAsBoolean());
                engineer.addProperty("workLat", text(engineer, "lat"));
                engineer.addProperty("workLng", text(engineer, "lng"));
                JsonObject workState = new JsonObject();
                workState.add("onDuty", engineer.get("onDuty"));
                workState.add("lat", engineer.get("workLat"));
                workState.add("lng", engineer.get("workLng"));
                return workState;
            }
            case "client/remark":
                client(request);
                data.getAsJsonObject("remarks").addProperty(text(request, "clientId"), text(request, "remark"));
                return clientProfile(request);
            case "client/profile":
                return clientProfile(request);
            case "order/active":
                return orders(engineer, null, null);
            case "order/history": {
                String state = text(request, "state");
                if (!state.equals("oc") && !state.equals("cc")) {
                    throw new Refusal(40000, "请求有误");
                }
                return orders(engineer, state, text(request, "month"));
            }
            case "order/detail":
                return withClient(order(engineer, request));
            case "order/repair-categories":
                return data.get("repairCategories");
            case "order/repair/add": {
                JsonObject order = order(engineer, request);
                if (!order.has("repairItems")) {
                    order.add("repairItems", new JsonArray());
                }
                JsonArray items = order.getAsJsonArray("repairItems");
                JsonObject item = new JsonObject();
                item.addProperty("itemId", text(order, "orderId") + "-" + (items.size() + 1));
                items.add(fillItem(item, request));
                return withClient(order);
            }
            case "order/repair/edit": {
                JsonObject order = order(engineer, request);
                JsonObject item = order.has("repairItems")
                        ? find(order.getAsJsonArray("repairItems"), "itemId", text(request, "itemId")) : null;
                if (item == null) {
                    throw new Refusal(20002, "维修项目不存在");
                }
                fillItem(item, request);
                return withClient(order);
            }
            default:
                throw new Refusal(40004, "没有这个接口：" + path);
        }
    }

    private JsonObject engineer(String token) {
        DateTime expireAt = token == null ? null : expiries.get(token);
        if (expireAt == null || expireAt.isBeforeNow()) {
            throw new Refusal(10001, "登录已失效，请重新登录");
        }
        return sessions.get(token);
    }

    private JsonObject client(JsonObject request) {
        JsonObject client = find("clients", "clientId", text(request, "clientId"));
        if (client == null) {
            throw new Refusal(30001, "客户不存在");
        }
        return client;
    }

    private JsonObject clientProfile(JsonObject request) {
        JsonObject answer = new JsonObject();
        answer.add("clientProfile", client(request));
        JsonObject remark = new JsonObject();
        remark.addProperty("content", text(data.getAsJsonObject("remarks"), text(request, "clientId")));
        answer.add("clientRemark", remark);
        return answer;
    }

    /**
     * The engineer's active orders when state is null, otherwise those in that state created in
     * month ("yyyy-MM").
     */
    private JsonArray orders(JsonObject engineer, String state, String month) {
        JsonArray answer = new JsonArray();
        for (JsonElement element : data.getAsJsonArray("orders")) {
            JsonObject order = element.getAsJsonObject();
            if (!text(order, "engineerId").equals(text(engineer, "engineerId"))) {
                continue;
            }
            boolean wanted = state == null ? ACTIVE_STATES.contains(text(order, "state"))
                    : state.equals(text(order, "state")) && text(order, "createTime").startsWith(month + "-");
            if (wanted) {
                answer.add(withClient(order));
            }
        }
        return answer;
    }

    private JsonObject order(JsonObject engineer, JsonObject request) {
        JsonObject order = find("orders", "orderId", text(request, "orderId"));
        if (order == null || !text(order, "engineerId").equals(text(engineer, "engineerId"))) {
            throw new Refusal(20001, "订单不存在");
        }
        return order;
    }

    private JsonObject withClient(JsonObject order) {
        JsonObject answer = order.deepCopy();
        answer.add("clientProfile", find("clients", "clientId", text(order, "clientId")));
        return answer;
    }

    private JsonObject fillItem(JsonObject item, JsonObject request) {
        JsonObject category = find("repairCategories", "code", text(request, "categoryCode"));
        if (category == null) {
            throw new Refusal(20003, "维修类目不存在");
        }
        item.addProperty("categoryCode", category.get("code").getAsInt());
        item.addProperty("categoryLabel", text(category, "label"));
        item.addProperty("content", text(request, "content"));
        item.addProperty("price", text(request, "price"));
        item.addProperty("count", request.get("count").getAsInt());
        return item;
    }

    private JsonObject find(String array, String key, String value) {
        return find(data.getAsJsonArray(array), key, value);
    }

    private static JsonObject find(JsonArray array, String key, String value) {
        for (JsonElement element : array) {
            if (text(element.getAsJsonObject(), key).equals(value)) {
                return element.getAsJsonObject();
            }
        }
        return null;
    }

    private static String text(JsonObject object, String key) {
        JsonElement element = object.get(key);
        return element == null || element.isJsonNull() ? "" : element.getAsString();
    }

    private static class Refusal extends RuntimeException {
        final int code;

        Refusal(int code, String message) {
            super(message);
            this.code = code;
        }
    }
}
