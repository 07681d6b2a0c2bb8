/*
 * STAND-IN: the store's web services (the ws/... calls of JHubService), for tests and the example.
 * The real store is a billing and sign-in service that can't be had here. This one runs in-process
 * on a free loopback port, keeps its own products, accounts, factors and purchases in memory, and
 * answers from them. It sends no SMS (it prints each sign-in code) and is on no operator's network.
 * As a billing stand-in it leaves every payment unpaid unless its caller calls allowPayments(true).
 */
package store;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.GZIPOutputStream;

public class StoreStub implements HttpHandler {

    static final int ITEM_UNAVAILABLE = 254;
    static final int ERROR = 256;
    static final int ITEM_ALREADY_OWNED = 257;
    static final int ITEM_NOT_OWNED = 258;

    private static class Account {
        String mtnNum;
        String username;
        String code;
        List<JsonObject> purchases = new ArrayList<>();
    }

    private final Gson gson = new Gson();
    private final SecureRandom random = new SecureRandom();
    private final PublicKey appKey;
    private final PrivateKey storeKey;
    private final List<JsonObject> products = new ArrayList<>();
    private final Map<String, Account> accountsByNumber = new HashMap<>();
    private final Map<String, Account> accountsByTicket = new HashMap<>();
    private final Map<Long, JsonObject> factors = new HashMap<>();
    private final Map<String, JsonObject> lastRequests = new HashMap<>();
    private boolean paymentsAllowed;
    private HttpServer server;

    /**
     * appKey is the public half of the key whose modulus and private exponent the app gives as
     * its secrets; every request must be signed with it.
     */
    public StoreStub(PublicKey appKey) throws Exception {
        this.appKey = appKey;
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keyPair = generator.generateKeyPair();
        this.storeKey = keyPair.getPrivate();
    }

    /**
     * Starts on a free loopback port and returns the base URL to put in URLFactory.URL_BASE.
     */
    public String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/ws/", this);
        server.start();
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized void addProduct(String packageName, String sku, String type, String title, long priceRial) {
        JsonObject product = new JsonObject();
        product.addProperty("articleId", products.size() + 1L);
        product.addProperty("packageName", packageName);
        product.addProperty("productId", sku);
        product.addProperty("type", type);
        product.addProperty("title", title);
        product.addProperty("price", priceRial);
        products.add(product);
    }

    /**
     * Lets payments through (true) or leaves them unpaid (false, the default).
     */
    public synchronized void allowPayments(boolean allowed) {
        paymentsAllowed = allowed;
    }

    /**
     * The code of the last sign-in of that number, as an SMS would bring it.
     */
    public synchronized String getCode(String mtnNum) {
        return accountsByNumber.get(mtnNum).code;
    }

    /**
     * The body of the last request to that path, such as "ws/mtn/regsign".
     */
    public synchronized JsonObject lastRequest(String path) {
        return lastRequests.get(path);
    }

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath().substring(1);
            String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
            String ticket = exchange.getRequestHeaders().getFirst("ticket");
            if (!verify(body, ticket, exchange.getRequestHeaders().getFirst("stan"),
                    exchange.getRequestHeaders().getFirst("sign"))) {
                exchange.sendResponseHeaders(401, -1);
                return;
            }
            JsonObject request = body.isEmpty() ? new JsonObject() : gson.fromJson(body, JsonObject.class);
            lastRequests.put(path, request);
            Account account = ticket == null ? null : accountsByTicket.get(ticket);
            boolean open = path.startsWith("ws/mtn/") || path.equals("ws/account/msisdn")
                    || path.equals("ws/inApp2/skuDetails");
            if (!open && account == null) {
                exchange.sendResponseHeaders(401, -1);
                return;
            }
            JsonObject reply = answer(path, request, account);
            if (reply == null) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            byte[] out = reply.toString().getBytes(StandardCharsets.UTF_8);
            String accept = exchange.getRequestHeaders().getFirst("Accept-Encoding");
            if (accept != null && accept.contains("gzip")) {
                ByteArrayOutputStream zipped = new ByteArrayOutputStream();
                try (GZIPOutputStream gzip = new GZIPOutputStream(zipped)) {
                    gzip.write(out);
                }
                out = zipped.toByteArray();
                exchange.getResponseHeaders().set("Content-Encoding", "gzip");
            }
            exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
            exchange.sendResponseHeaders(200, out.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(out);
            }
        } catch (Exception e) {
            e.printStackTrace();
            exchange.sendResponseHeaders(500, -1);
        } finally {
            exchange.close();
        }
    }

    private JsonObject answer(String path, JsonObject request, Account account) throws Exception {
        JsonObject reply = new JsonObject();
        switch (path) {
            case "ws/mtn/regsign": {
                String mtnNum = string(request, "mtnNum");
                Account known = accountsByNumber.get(mtnNum);
                if (known == null) {
                    known = new Account();
                    known.mtnNum = mtnNum;
                    known.username = "user" + (accountsByNumber.size() + 1);
                    accountsByNumber.put(mtnNum, known);
                }
                known.code = String.valueOf(10000 + random.nextInt(90000));
                System.out.println("StoreStub: the sign-in code for " + mtnNum + " is " + known.code);
                reply.addProperty("username", known.username);
                return reply;
            }
            case "ws/mtn/verifysign": {
                Account known = accountsByNumber.get(string(request, "mtnNum"));
                if (known == null || known.code == null || !known.code.equals(string(request, "mtnCode"))
                        || !known.username.equals(string(request, "username"))) {
                    return error(ERROR, "The code is wrong.");
                }
                String ticket = UUID.randomUUID().toString();
                accountsByTicket.put(ticket, known);
                reply.addProperty("ticket", ticket);
                return reply;
            }
            case "ws/account/query":
                reply.addProperty("username", account.username);
                reply.addProperty("mtnNum", account.mtnNum);
                return reply;
            case "ws/account/msisdn":
                return error(ERROR, "The mobile number is unknown: this store is on no operator's network.");
            case "ws/inApp2/skuDetails": {
                JsonArray details = new JsonArray();
                for (JsonElement sku : gson.fromJson(string(request, "skuList"), JsonArray.class)) {
                    JsonObject product = product(string(request, "packageName"), sku.getAsString(),
                            string(request, "type"));
                    if (product != null) {
                        JsonObject detail = new JsonObject();
                        for (String key : new String[]{"productId", "type", "price", "title"}) {
                            detail.add(key, product.get(key));
                        }
                        details.add(detail.toString());
                    }
                }
                reply.add("skus", details);
                return reply;
            }
            case "ws/inApp2/query": {
                JsonObject product = product(string(request, "packageName"), string(request, "sku"),
                        string(request, "type"));
                if (product == null) {
                    return error(ITEM_UNAVAILABLE, "There is no such item.");
                }
                if (owned(account, product) != null) {
                    return error(ITEM_ALREADY_OWNED, "You own this item already.");
                }
                for (String key : new String[]{"articleId", "title", "price"}) {
                    reply.add(key, product.get(key));
                }
                return reply;
            }
            case "ws/factor/make": {
                JsonObject product = null;
                for (JsonObject candidate : products) {
                    if (candidate.get("articleId").getAsLong() == request.get("articleId").getAsLong()) {
                        product = candidate;
                    }
                }
                if (product == null) {
                    return error(ITEM_UNAVAILABLE, "There is no such item.");
                }
                long factorId = factors.size() + 1L;
                JsonObject factor = new JsonObject();
                factor.addProperty("username", account.username);
                factor.add("product", product);
                factor.add("developerPayload", request.get("developerPayload"));
                factors.put(factorId, factor);
                reply.addProperty("factorId", factorId);
                return reply;
            }
            case "ws/factor/payByMtn": {
                JsonObject factor = factors.get(request.get("factorId").getAsLong());
                if (factor == null || !account.username.equals(string(factor, "username")) || factor.has("paid")) {
                    return error(ERROR, "There is no such factor to pay.");
                }
                if (!paymentsAllowed) {
                    return error(ERROR, "The payment was not made.");
                }
                factor.addProperty("paid", true);
                JsonObject product = factor.getAsJsonObject("product");
                JsonObject purchase = new JsonObject();
                purchase.addProperty("orderId", "order." + factors.size());
                purchase.add("packageName", product.get("packageName"));
                purchase.add("productId", product.get("productId"));
                purchase.addProperty("purchaseTime", System.currentTimeMillis());
                purchase.addProperty("purchaseState", 0);
                purchase.add("developerPayload", factor.get("developerPayload"));
                purchase.addProperty("purchaseToken", UUID.randomUUID().toString());
                if ("subs".equals(string(product, "type"))) {
                    purchase.addProperty("autoRenewing", true);
                }
                account.purchases.add(purchase);
                return reply;
            }
            case "ws/inApp2/purchases": {
                JsonArray skus = new JsonArray();
                JsonArray purchases = new JsonArray();
                JsonArray signatures = new JsonArray();
                for (JsonObject purchase : account.purchases) {
                    JsonObject product = product(string(purchase, "packageName"), string(purchase, "productId"),
                            string(request, "type"));
                    if (product != null && string(request, "packageName").equals(string(purchase, "packageName"))) {
                        skus.add(string(purchase, "productId"));
                        purchases.add(purchase.toString());
                        signatures.add(sign(purchase.toString()));
                    }
                }
                reply.add("skus", skus);
                reply.add("purchases", purchases);
                reply.add("signatures", signatures);
                return reply;
            }
            case "ws/inApp2/consumePurchase":
            case "ws/inApp2/cancelRenewSubscribe": {
                boolean consume = path.equals("ws/inApp2/consumePurchase");
                for (Iterator<JsonObject> it = account.purchases.iterator(); it.hasNext(); ) {
                    JsonObject purchase = it.next();
                    if (string(request, "purchaseToken").equals(string(purchase, "purchaseToken"))
                            && string(request, "packageName").equals(string(purchase, "packageName"))) {
                        if (consume) {
                            it.remove();
                            return reply;
                        } else if (purchase.has("autoRenewing")) {
                            purchase.addProperty("autoRenewing", false);
                            return reply;
                        }
                    }
                }
                return error(ITEM_NOT_OWNED, "You do not own this item.");
            }
            default:
                return null;
        }
    }

    private JsonObject product(String packageName, String sku, String type) {
        for (JsonObject product : products) {
            if (string(product, "packageName").equals(packageName) && string(product, "productId").equals(sku)
                    && string(product, "type").equals(type)) {
                return product;
            }
        }
        return null;
    }

    private JsonObject owned(Account account, JsonObject product) {
        for (JsonObject purchase : account.purchases) {
            if (string(purchase, "packageName").equals(string(product, "packageName"))
                    && string(purchase, "productId").equals(string(product, "productId"))) {
                return purchase;
            }
        }
        return null;
    }

    private boolean verify(String body, String ticket, String stan, String sign) throws Exception {
        if (sign == null || sign.isEmpty()) {
            return false;
        }
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initVerify(appKey);
        signature.update(body.getBytes(StandardCharsets.UTF_8));
        if (ticket != null) {
            signature.update(ticket.getBytes(StandardCharsets.UTF_8));
        }
        if (stan != null) {
            signature.update(stan.getBytes(StandardCharsets.UTF_8));
        }
        try {
            return signature.verify(Base64.getDecoder().decode(sign));
        } catch (IllegalArgumentException | java.security.SignatureException e) {
            return false;
        }
    }

    private String sign(String data) throws Exception {
        Signature signature = Signature.getInstance("SHA1withRSA");
        signature.initSign(storeKey);
        signature.update(data.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(signature.sign());
    }

    private static JsonObject error(int errorCode, String errorDetail) {
        JsonObject reply = new JsonObject();
        reply.addProperty("errorCode", errorCode);
        reply.addProperty("errorDetail", errorDetail);
        return reply;
    }

    private static String string(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        return out.toByteArray();
    }

}
