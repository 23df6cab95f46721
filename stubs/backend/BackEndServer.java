// Stand-in for the SDK's back-end service (the real one can't be had here): a small working
// HTTP server on loopback, state in memory, serving the paths that net.dravivan.sdk.Const builds.
// The app catalogue (registered media keys, push key, item categories) comes from catalogue.json
// beside this class. A token it does not know answers "notExists" with a new account's token.
// It never grants the licence: isLicenseKey is always false.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public final class BackEndServer {

    /** One install's account: its data store, item counts, item logs, queued item operations and push device. */
    public static final class Account {
        public final String token = UUID.randomUUID().toString();
        public final String inquiryKey = UUID.randomUUID().toString().substring(0, 8).toUpperCase();
        public final Map<String, JSONObject> datas = new LinkedHashMap<String, JSONObject>();
        public final Map<String, Integer> counts = new LinkedHashMap<String, Integer>();
        public final Map<String, String> storeTimes = new LinkedHashMap<String, String>();
        public final List<JSONObject> logs = new ArrayList<JSONObject>();
        /** Item operations queued for the install (add or set a count); GET /items hands them out once. */
        public final List<JSONObject> ops = new ArrayList<JSONObject>();
        public String deviceToken = "";
        /** Set once another install has taken this account over through a restore. */
        public boolean restored = false;
    }

    private HttpServer http;
    private final JSONObject catalogue;
    private final Map<String, Account> accounts = new ConcurrentHashMap<String, Account>();

    private BackEndServer(int port) throws IOException {
        bind(port);
        try (InputStream in = BackEndServer.class.getResourceAsStream("catalogue.json");
                Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            catalogue = new JSONObject(scanner.next());
        } catch (Exception e) {
            throw new IOException("catalogue.json: " + e, e);
        }
    }

    private void bind(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/sdk/", this::handle);
    }

    /** Starts a server on loopback; port 0 takes a free one. */
    public static BackEndServer start(int port) throws IOException {
        BackEndServer server = new BackEndServer(port);
        server.http.start();
        return server;
    }

    /** The API base address, the value for the client's appc.api setting. */
    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/sdk";
    }

    public void stop() {
        http.stop(0);
    }

    /** Serves again on the same port after stop(), with the accounts it held. */
    public void restart() throws IOException {
        bind(http.getAddress().getPort());
        http.start();
    }

    public Account account(String token) {
        return accounts.get(token);
    }

    /** A new account, as another install's first launch makes one. */
    public Account newAccount() {
        Account account = new Account();
        accounts.put(account.token, account);
        return account;
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        JSONObject response;
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JSONObject request = body.isEmpty() ? new JSONObject() : new JSONObject(body);
            String route = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath().substring("/sdk".length());
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : null;
            Account account = token == null ? null : accounts.get(token);
            if (token != null && account == null) {
                response = result("notExists").put("token", newAccount().token);
            } else if (account == null && !route.equals("PUT /init/launch")) {
                status = 401;
                response = result("failure");
            } else {
                response = route(route, account, request);
                if (response == null) {
                    status = 404;
                    response = result("failure");
                }
            }
        } catch (Exception e) {
            status = 400;
            response = new JSONObject();
        }
        byte[] bytes = response.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JSONObject route(String route, Account account, JSONObject request) throws Exception {
        switch (route) {
        case "PUT /init/launch":
            return launch(account, request);
        case "GET /datas":
            return result("success").put("datastores", new JSONArray(account.datas.values()));
        case "PUT /datas":
            return putDatas(account, request.getJSONArray("datastores"));
        case "GET /items":
            return items(account);
        case "PUT /items/sync":
            return syncItems(account, request.getJSONArray("categoryInfos"));
        case "POST /items/log":
            account.logs.add(request.getJSONObject("itemLog"));
            return result("success");
        case "POST /push/device":
            account.deviceToken = request.getString("token");
            return result("success");
        case "GET /recover/isRestored":
            return result("success").put("isRestored", account.restored);
        default:
            return null;
        }
    }

    /**
     * Only registered media keys are served. A known token keeps its account; an install that
     * brings another inquiry key to it has restored it from elsewhere.
     */
    private JSONObject launch(Account account, JSONObject request) throws Exception {
        if (!contains(catalogue.getJSONArray("mediaKeys"), null, request.optString("mediaKey"))) {
            return result("failure");
        }
        if (account == null) {
            account = newAccount();
        } else if (!account.inquiryKey.equals(request.optString("inquiryKey"))) {
            account.restored = true;
        }
        return result("success").put("token", account.token).put("inquiryKey", account.inquiryKey)
                .put("pushKey", catalogue.getString("pushKey"));
    }

    /** A row older than the one held refuses the whole request, so the client pulls first. */
    private JSONObject putDatas(Account account, JSONArray datastores) throws Exception {
        synchronized (account) {
            for (int i = 0; i < datastores.length(); i++) {
                JSONObject held = account.datas.get(datastores.getJSONObject(i).getString("key"));
                if (held != null && datastores.getJSONObject(i).getInt("ver") < held.getInt("ver")) {
                    return result("failure");
                }
            }
            for (int i = 0; i < datastores.length(); i++) {
                JSONObject data = datastores.getJSONObject(i);
                account.datas.put(data.getString("key"), new JSONObject().put("key", data.getString("key"))
                        .put("value", data.getString("value")).put("ver", Math.max(1, data.getInt("ver"))));
            }
        }
        return result("success");
    }

    private JSONObject items(Account account) throws Exception {
        JSONArray categories = new JSONArray(catalogue.getJSONArray("categories").toString());
        for (int i = 0; i < categories.length(); i++) {
            JSONObject category = categories.getJSONObject(i);
            String id = category.getString("id");
            if (account.counts.containsKey(id)) {
                category.put("currentCount", account.counts.get(id));
            }
            category.put("storeTime", account.storeTimes.containsKey(id) ? account.storeTimes.get(id) : "");
        }
        JSONArray ops;
        synchronized (account) {
            ops = new JSONArray(account.ops);
            account.ops.clear();
        }
        return result("success").put("categories", categories).put("ops", ops).put("isLicenseKey", false);
    }

    private JSONObject syncItems(Account account, JSONArray categoryInfos) throws Exception {
        JSONArray statuses = new JSONArray();
        synchronized (account) {
            for (int i = 0; i < categoryInfos.length(); i++) {
                JSONObject info = categoryInfos.getJSONObject(i);
                String id = info.getString("categoryID");
                boolean known = contains(catalogue.getJSONArray("categories"), "id", id);
                // Sends may arrive out of order: a count older than the one held is not applied.
                if (known && info.getString("storeTime").compareTo(account.storeTimes.getOrDefault(id, "")) >= 0) {
                    account.counts.put(id, info.getInt("currentCount"));
                    account.storeTimes.put(id, info.getString("storeTime"));
                }
                statuses.put(new JSONObject().put("id", id).put("result", known ? "success" : "failure"));
            }
        }
        return result("success").put("statuses", statuses);
    }

    /** Whether the array holds the value, or with a field name, an object with that value there. */
    private static boolean contains(JSONArray array, String field, String value) throws Exception {
        for (int i = 0; i < array.length(); i++) {
            if (value.equals(field == null ? array.getString(i) : array.getJSONObject(i).getString(field))) {
                return true;
            }
        }
        return false;
    }

    private static JSONObject result(String result) throws Exception {
        return new JSONObject().put("result", result);
    }
}
