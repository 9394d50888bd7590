// Stand-in for the app's backend (not part of the app): used by the tests and the start command.
// A small in-memory replacement of the one backend the app calls (/api/..., bare JSON, errors as
// {"error": ...}), written from the app's callers. JDK HTTP server plus Gson, no framework.
package com.caldaria.merchant.stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class StubServer {
    /** One endpoint family: answers a request it serves (JSON element or Req.Raw), or null when it does not. */
    interface Handler {
        Object handle(Req r);
    }

    private final Store store = new Store();
    private final CatalogApi catalog = new CatalogApi(store);
    private final List<Handler> handlers = List.of(new AuthApi(store), new ShopApi(store), new SyncApi(store),
        new TaskApi(store), new FileApi(store), new WarehouseApi(store), new GovernanceApi(store),
        new BillingApi(store), new AppApi(store), catalog);
    private HttpServer http;
    private ExecutorService executor;

    /** Starts on 127.0.0.1 at the port (0 = any free port). */
    public synchronized StubServer start(int port) throws IOException {
        if (http != null) throw new IllegalStateException("already started");
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newFixedThreadPool(4);
        http.setExecutor(executor);
        http.createContext("/", this::serve);
        http.start();
        synchronized (store) {
            store.baseUrl = "http://127.0.0.1:" + http.getAddress().getPort();
        }
        return this;
    }

    /** http://127.0.0.1:PORT, the origin every /api/... path of the app goes under. */
    public synchronized String baseUrl() {
        if (http == null) throw new IllegalStateException("not started");
        return store.baseUrl;
    }

    public synchronized int port() {
        return http.getAddress().getPort();
    }

    public synchronized void stop() {
        if (http == null) return;
        http.stop(0);
        executor.shutdownNow();
        http = null;
    }

    /** The last verification code issued for a phone number (digits) or e-mail address; null when none. */
    public String lastCode(String target) {
        String key = target.contains("@") ? target.trim().toLowerCase() : AuthApi.digits(target);
        synchronized (store) {
            return store.lastCodes.get(key);
        }
    }

    /** Gives a shop a plan from now on ("trial", "yearly", "lifetime" or a plan id); null puts it back on the free tier. */
    public void setPlan(String shopId, String plan) {
        synchronized (store) {
            BillingApi.setPlan(store, shopId, plan);
        }
    }

    /** Adds a pesticide catalog entry, given as JSON with PesticideCatalogItem's fields (id, registrationNumber, ...). */
    public void addCatalogItem(String itemJson) {
        synchronized (store) {
            catalog.add(Json.parse(itemJson).getAsJsonObject());
        }
    }

    /** Publishes a platform's newest release: JSON with versionCode, versionName, downloadUrl, updateLog, forceUpdate. */
    public void publishAppRelease(String platform, String releaseJson) {
        synchronized (store) {
            store.t("appReleases").put(platform, Json.parse(releaseJson).getAsJsonObject());
        }
    }

    /** Adds a shop's imported (legacy) purchase document, given as JSON with LegacyPurchaseDocument's fields and an id. */
    public void addLegacyPurchase(String shopId, String documentJson) {
        synchronized (store) {
            JsonObject doc = Json.parse(documentJson).getAsJsonObject();
            doc.addProperty("shopId", shopId);
            store.t("legacyPurchases").put(Json.str(doc, "id"), doc);
        }
    }

    /** The feedback sent so far: a JSON array of what each POST /api/feedback carried (type, content, contactInfo, images). */
    public String feedback() {
        synchronized (store) {
            return Json.GSON.toJson(Store.list(List.copyOf(store.t("feedback").values())));
        }
    }

    /** How long newly issued access tokens stay valid (default two hours); lets a test reach token refresh. */
    public void setAccessTokenLifetime(long millis) {
        synchronized (store) {
            store.accessLifetime = millis;
        }
    }

    private void serve(HttpExchange ex) throws IOException {
        int status = 200;
        byte[] out;
        String type = "application/json; charset=utf-8";
        try (InputStream in = ex.getRequestBody()) {
            Req r = new Req(ex.getRequestMethod().toUpperCase(), ex.getRequestURI().getRawPath(),
                ex.getRequestURI().getRawQuery(), ex.getRequestHeaders(), in.readAllBytes());
            Object answer = null;
            synchronized (store) {
                for (Handler h : handlers) {
                    answer = h.handle(r);
                    if (answer != null) break;
                }
                if (answer instanceof JsonElement) answer = Json.GSON.toJson((JsonElement) answer);
            }
            if (answer == null) throw Req.fail(404, "接口不存在: " + r.method + " " + r.path);
            if (answer instanceof Req.Raw) {
                type = ((Req.Raw) answer).type;
                out = ((Req.Raw) answer).bytes;
            } else {
                out = ((String) answer).getBytes(StandardCharsets.UTF_8);
            }
        } catch (Req.ApiError e) {
            status = e.status;
            out = Json.GSON.toJson(e.body).getBytes(StandardCharsets.UTF_8);
        } catch (RuntimeException e) {
            status = 500;
            JsonObject body = Json.obj("error", "服务器内部错误: " + e);
            out = Json.GSON.toJson(body).getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        if (out.length > 0) {
            try (OutputStream os = ex.getResponseBody()) {
                os.write(out);
            }
        }
        ex.close();
    }

    /** Runs the server on its own: port from the first argument (default 8787); prints the base URL. */
    public static void main(String[] args) throws IOException {
        StubServer server = new StubServer().start(args.length > 0 ? Integer.parseInt(args[0]) : 8787);
        System.out.println(server.baseUrl());
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
    }
}
