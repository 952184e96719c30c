/*
 * Stand-in for the SDK maker's pay server, which can't be had here. It is not that server: it keeps
 * its state in memory, seeded from a data file (stubs/pay-server.json), and follows the protocol
 * that the SDK's ApiClient speaks. It also serves a plain cashier page in place of a third-party
 * pay page. Usage: PayServer [port, default 8080] [data file].
 */

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class PayServer {

    /** One priced order. Each pay/data, pay/coupon and pay/extend call makes a new one. */
    private static class Order {
        String id;
        JsonObject account;
        int couponId;
        double realMoney;
        double couponRealMoney;
        boolean paid;
    }

    private final JsonObject data;
    private final Map<String, Order> orders = new HashMap<>();
    private final Map<String, Double> cpOrderMoney = new HashMap<>();
    private final Set<String> confirmAsked = new HashSet<>();

    private PayServer(JsonObject data) {
        this.data = data;
    }

    /** Starts the server on the loopback address; port 0 takes a free port. */
    public static HttpServer start(int port, String dataFile) throws IOException {
        PayServer payServer = new PayServer(JsonParser.parseString(Files.readString(Path.of(dataFile))).getAsJsonObject());
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", payServer::handle);
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080,
                args.length > 1 ? args[1] : "stubs/pay-server.json");
        System.out.println("PayServer on http://localhost:" + server.getAddress().getPort() + "/");
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1);
        String reply;
        if (path.startsWith("h5pay")) {
            Order order = orders.get(String.valueOf(exchange.getRequestURI().getQuery()).replace("order=", ""));
            if (order == null) {
                reply = "<p>订单不存在</p>";
            } else if (path.equals("h5pay/done")) {
                paid(order);
                reply = "<p>支付成功</p>";
            } else {
                reply = "<p>订单 " + order.id + " 应付 " + order.realMoney + " 元</p><a href=\"h5pay/done?order=" + order.id + "\">确认支付</a>";
            }
            reply = "<html><body>" + reply + "</body></html>";
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        } else {
            JsonObject request = JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            reply = new Gson().toJson(answer(path, request, "http://" + exchange.getRequestHeaders().getFirst("Host") + "/"));
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        }
        byte[] body = reply.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private JsonObject answer(String path, JsonObject request, String baseUrl) {
        String cpOrderId = text(request, "x");
        switch (path) {
            case "pay/data":
                double money = number(request, "b");
                if (money >= data.get("confirmLimit").getAsDouble() && confirmAsked.add(cpOrderId)) {
                    return result(-5, "请确认本次支付", null);
                }
                cpOrderMoney.put(cpOrderId, money);
                return newOrder(request, money, 0, 0);
            case "pay/coupon":
                return newOrder(request, cpOrderMoney.getOrDefault(cpOrderId, 0.0), (int) number(request, "l"), (int) number(request, "c"));
            case "pay/extend":
                return newOrder(request, cpOrderMoney.getOrDefault(cpOrderId, 0.0), 0, (int) number(request, "c"));
            case "coupon/list":
                JsonObject account = account(request, "zz");
                if (account == null) {
                    return result(0, "账号不存在", null);
                }
                double total = number(request, "b") + cardPrice((int) number(request, "c"));
                JsonArray list = new JsonArray();
                for (JsonElement coupon : account.getAsJsonArray("coupons")) {
                    if (total >= coupon.getAsJsonObject().get("min").getAsDouble()) {
                        list.add(coupon);
                    }
                }
                JsonObject listData = new JsonObject();
                listData.add("list", list);
                return result(1, "", listData);
            case "pay/submit":
                return submit(request, baseUrl);
            case "pay/query":
                Order order = orders.get(cpOrderId);
                return result(order != null && order.paid ? 1 : 0, "", null);
            default:
                return result(0, "未知接口", null);
        }
    }

    /**
     * Prices the order: total = money + card price; the coupon counts when the player owns it and
     * the total reaches its minimum; real money = (total - coupon) × discount / 100.
     */
    private JsonObject newOrder(JsonObject request, double money, int couponId, int cardId) {
        JsonObject account = account(request, "zz");
        if (money <= 0) {
            return result(0, "金额错误", null);
        }
        if (account == null) {
            return result(0, "账号不存在", null);
        }
        double total = money + cardPrice(cardId);
        JsonObject coupon = coupon(account, couponId);
        double yhqMoney = coupon != null && total >= coupon.get("min").getAsDouble() ? coupon.get("money").getAsDouble() : 0;
        Order order = new Order();
        order.id = "P" + (orders.size() + 1);
        order.account = account;
        order.couponId = yhqMoney > 0 ? couponId : 0;
        order.couponRealMoney = round(total - yhqMoney);
        order.realMoney = round(order.couponRealMoney * data.getAsJsonObject("checkout").get("discount").getAsDouble() / 100);
        orders.put(order.id, order);

        JsonObject reply = data.getAsJsonObject("checkout").deepCopy();
        for (String balance : new String[]{"balance", "couponBalance", "welfareBalance"}) {
            reply.add(balance, account.get(balance));
        }
        reply.addProperty("orderId", order.id);
        reply.addProperty("money", round(total));
        reply.addProperty("realMoney", order.realMoney);
        reply.addProperty("yhqMoney", yhqMoney);
        JsonObject couponType = new JsonObject();
        couponType.addProperty("realMoney", order.couponRealMoney);
        reply.add("couponType", couponType);
        return result(1, "", reply);
    }

    /**
     * dt "platform" charges platform coins, or answers the third-party pay type z with the cashier
     * page when they fall short; "coupon" charges vouchers, then welfare coins with gw "1"; gw "1"
     * alone charges welfare coins. Vouchers and welfare coins pay the price without discount.
     */
    private JsonObject submit(JsonObject request, String baseUrl) {
        Order order = orders.get(text(request, "x"));
        if (order == null || order.paid) {
            return submitResult(0, "订单不存在", null);
        }
        boolean welfare = text(request, "gw").equals("1");
        String dt = text(request, "dt");
        JsonObject c = new JsonObject();
        String[] funds;
        double amount = order.couponRealMoney;
        if (dt.equals("platform")) {
            c.addProperty("paytype", "platform");
            funds = new String[]{"balance"};
            amount = order.realMoney;
        } else if (dt.equals("coupon")) {
            c.addProperty("paytype", welfare ? "welfare_coupon" : "coupon");
            funds = welfare ? new String[]{"couponBalance", "welfareBalance"} : new String[]{"couponBalance"};
        } else if (welfare) {
            c.addProperty("paytype", "welfare");
            funds = new String[]{"welfareBalance"};
        } else {
            return submitResult(0, "支付方式错误", null);
        }
        if (charge(order.account, amount, funds)) {
            paid(order);
            return submitResult(1, "支付成功", c);
        }
        if (!dt.equals("platform")) {
            return submitResult(0, "余额不足", null);
        }
        String payType = text(request, "z");
        String url = baseUrl + "h5pay?order=" + order.id;
        c.addProperty("paytype", payType);
        if (payType.startsWith("ali")) {
            c.addProperty("alipaydata", url);
        } else {
            JsonObject wxpaydata = new JsonObject();
            wxpaydata.addProperty("mweb_url", url);
            c.add("wxpaydata", wxpaydata);
        }
        return submitResult(1, "", c);
    }

    /** Takes the amount from the funds in turn when together they cover it. */
    private static boolean charge(JsonObject account, double amount, String... funds) {
        double sum = 0;
        for (String fund : funds) {
            sum += account.get(fund).getAsDouble();
        }
        if (sum < amount) {
            return false;
        }
        for (String fund : funds) {
            double have = account.get(fund).getAsDouble();
            double take = Math.min(have, amount);
            account.addProperty(fund, round(have - take));
            amount = round(amount - take);
        }
        return true;
    }

    /** Marks the order paid and uses up its coupon. */
    private static void paid(Order order) {
        order.paid = true;
        JsonArray coupons = order.account.getAsJsonArray("coupons");
        JsonObject coupon = coupon(order.account, order.couponId);
        if (coupon != null) {
            coupons.remove(coupon);
        }
    }

    private static JsonObject coupon(JsonObject account, int couponId) {
        for (JsonElement coupon : account.getAsJsonArray("coupons")) {
            if (coupon.getAsJsonObject().get("coupon_log_id").getAsInt() == couponId) {
                return coupon.getAsJsonObject();
            }
        }
        return null;
    }

    private double cardPrice(int cardId) {
        for (JsonElement card : data.getAsJsonObject("checkout").getAsJsonArray("extend")) {
            if (card.getAsJsonObject().get("id").getAsInt() == cardId) {
                return card.getAsJsonObject().get("price").getAsDouble();
            }
        }
        return 0;
    }

    private JsonObject account(JsonObject request, String key) {
        return data.getAsJsonObject("accounts").getAsJsonObject(text(request, key));
    }

    private static String text(JsonObject request, String key) {
        JsonElement value = request.get(key);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    private static double number(JsonObject request, String key) {
        String value = text(request, key);
        return value.isEmpty() ? 0 : Double.parseDouble(value);
    }

    private static double round(double value) {
        return BigDecimal.valueOf(value).setScale(2, RoundingMode.HALF_UP).doubleValue();
    }

    private static JsonObject result(int code, String msg, JsonObject data) {
        JsonObject result = new JsonObject();
        result.addProperty("code", code);
        result.addProperty("msg", msg);
        result.add("data", data);
        return result;
    }

    private static JsonObject submitResult(int a, String b, JsonObject c) {
        JsonObject result = new JsonObject();
        result.addProperty("a", a);
        result.addProperty("b", b);
        result.add("c", c);
        return result;
    }
}
