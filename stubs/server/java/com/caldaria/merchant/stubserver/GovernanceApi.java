// Stand-in for the app's backend (not part of the app): used by the tests and the start command.
// /api/governance/...: device heartbeat with revocation, devices list/revoke, audit log, recycle bin,
// inventory health with repair, sync diagnostics.
package com.caldaria.merchant.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class GovernanceApi implements StubServer.Handler {
    private static final long DAY = 24L * 3600 * 1000;
    private final Store s;

    GovernanceApi(Store s) {
        this.s = s;
    }

    @Override
    public Object handle(Req r) {
        if (!r.under("/api/governance")) return null;
        JsonObject b = r.obj();
        if (r.is("POST", "/api/governance/devices/heartbeat")) return heartbeat(r, b);
        String userId = s.user(r);
        if (r.is("GET", "/api/governance/devices")) {
            List<JsonObject> rows = new ArrayList<>();
            for (JsonObject d : s.t("devices").values()) {
                if (!userId.equals(Json.str(d, "userId"))) continue;
                JsonObject copy = d.deepCopy();
                copy.addProperty("isCurrent", Json.str(d, "deviceId").equals(r.q("deviceId")));
                rows.add(copy);
            }
            rows.sort(Comparator.comparingLong((JsonObject d) -> Json.lng(d, "lastActiveAt", 0)).reversed());
            return Store.list(rows);
        }
        if (r.is("POST", "/api/governance/devices/*/revoke")) {
            JsonObject d = s.t("devices").get(r.seg(3));
            if (d == null || !userId.equals(Json.str(d, "userId"))) throw Req.fail(404, "设备不存在");
            d.addProperty("isRevoked", true);
            d.addProperty("revokedAt", Store.now());
            for (Map.Entry<String, String> e : s.tokenDevice.entrySet()) {
                Store.Token token = s.accessTokens.get(e.getKey());
                if (token != null && e.getValue().equals(Json.str(d, "id"))) token.revoked = true;
            }
            return AuthApi.ok();
        }
        String shopId = s.shop(r);
        if (r.is("GET", "/api/governance/recycle-bin")) {
            List<JsonObject> items = new ArrayList<>();
            for (Map.Entry<String, String> e : SyncApi.tables().entrySet()) {
                for (JsonObject row : s.rows(e.getValue(), shopId)) {
                    if (!Json.bool(row, "isDeleted", false)) continue;
                    items.add(Json.obj("entityType", e.getKey(), "entityId", Json.str(row, "id"),
                        "entityName", SyncApi.entityName(row), "subtitle", "", "deletedAt", Json.lng(row, "updatedAt", 0),
                        "canRestore", true, "restoreWarning", null));
                }
            }
            items.sort(Comparator.comparingLong((JsonObject i) -> Json.lng(i, "deletedAt", 0)).reversed());
            return Store.list(items);
        }
        if (r.is("POST", "/api/governance/recycle-bin/*/*/restore")) {
            String table = SyncApi.tables().get(r.seg(3));
            JsonObject row = table == null ? null : s.row(table, shopId, r.seg(4));
            if (row == null || !Json.bool(row, "isDeleted", false)) throw Req.fail(404, "回收站中没有该数据");
            if (!Json.bool(b, "confirmed", false)) throw Req.fail(400, "请确认恢复");
            row.addProperty("isDeleted", false);
            row.addProperty("updatedAt", Store.now());
            s.audit(shopId, userId, r.seg(3), r.seg(4), SyncApi.entityName(row), "RESTORE", "从回收站恢复");
            return AuthApi.ok();
        }
        if (r.is("GET", "/api/governance/audit-logs")) return newestFirst(s.rows("auditLogs", shopId), "occurredAt", limit(r, 800));
        if (r.is("GET", "/api/governance/inventory-health")) {
            List<JsonObject> products = live(shopId);
            List<JsonObject> issues = issues(shopId, products);
            Set<String> unhealthy = new HashSet<>();
            issues.forEach(i -> unhealthy.add(Json.str(i, "productId")));
            return Json.obj("checkedAt", Store.now(), "productCount", products.size(),
                "healthyCount", products.size() - unhealthy.size(), "issues", issues);
        }
        if (r.is("POST", "/api/governance/inventory-health/*/repair")) {
            for (JsonObject issue : issues(shopId, live(shopId))) {
                if (!r.seg(3).equals(Json.str(issue, "id"))) continue;
                if (!Json.bool(issue, "canAutoRepair", false)) throw Req.fail(409, "该问题需要人工处理");
                JsonObject product = s.row("products", shopId, Json.str(issue, "productId"));
                product.addProperty("stock", Json.lng(issue, "expectedValue", 0));
                product.addProperty("stockUpdatedAt", Store.now());
                product.addProperty("updatedAt", Store.now());
                s.audit(shopId, userId, "PRODUCT", Json.str(product, "id"), Json.str(product, "name"), "REPAIR", Json.str(issue, "title"));
                return AuthApi.ok();
            }
            throw Req.fail(404, "该问题已不存在");
        }
        if (r.is("POST", "/api/governance/sync-diagnostics/report")) {
            JsonObject event = b.deepCopy();
            event.addProperty("id", Store.id());
            event.addProperty("shopId", shopId);
            event.addProperty("userId", userId);
            event.addProperty("occurredAt", Store.now());
            s.t("syncDiagnostics").put(Json.str(event, "id"), event);
            return AuthApi.ok();
        }
        if (r.is("GET", "/api/governance/sync-diagnostics")) {
            List<JsonObject> events = s.rows("syncDiagnostics", shopId);
            int success = 0;
            int failure = 0;
            Set<String> devices = new HashSet<>();
            for (JsonObject e : events) {
                if (Json.lng(e, "occurredAt", 0) < Store.now() - DAY) continue;
                if ("SUCCESS".equals(Json.str(e, "status"))) success++;
                else failure++;
                devices.add(Json.str(e, "deviceId", ""));
            }
            return Json.obj("successCount24h", success, "failureCount24h", failure, "deviceCount24h", devices.size(),
                "events", newestFirst(events, "occurredAt", limit(r, 50)));
        }
        return null;
    }

    /** Records the device session; answers isRevoked when this sign-in was revoked from another device. */
    private Object heartbeat(Req r, JsonObject b) {
        Store.Token token = s.session(r);
        String deviceId = Json.str(b, "deviceId");
        if (deviceId == null) throw Req.fail(400, "缺少设备 ID");
        JsonObject device = null;
        for (JsonObject d : s.t("devices").values()) {
            if (token.userId.equals(Json.str(d, "userId")) && deviceId.equals(Json.str(d, "deviceId"))) device = d;
        }
        long now = Store.now();
        if (device == null) {
            device = Json.obj("id", Store.id(), "userId", token.userId, "deviceId", deviceId, "createdAt", now,
                "recentActivities", new JsonArray(), "isRevoked", false);
            s.t("devices").put(Json.str(device, "id"), device);
        }
        if (Json.bool(device, "isRevoked", false) && !token.revoked && token.issuedAt > Json.lng(device, "revokedAt", 0)) {
            device.addProperty("isRevoked", false);
            device.addProperty("createdAt", now);
        }
        if (token.revoked) device.addProperty("isRevoked", true);
        s.tokenDevice.put(token.access, Json.str(device, "id"));
        device.addProperty("deviceName", Json.str(b, "deviceName", deviceId));
        device.addProperty("platform", Json.str(b, "platform", "UNKNOWN"));
        device.addProperty("appVersion", Json.str(b, "appVersion"));
        device.addProperty("lastActiveAt", now);
        device.addProperty("ipAddress", "127.0.0.1");
        device.addProperty("userAgent", r.header("User-Agent"));
        JsonArray recent = Json.array(device, "recentActivities");
        recent.add(Json.obj("activeAt", now, "ipAddress", "127.0.0.1", "source", "HEARTBEAT"));
        while (recent.size() > 10) recent.remove(0);
        device.add("recentActivities", recent);
        JsonObject answer = device.deepCopy();
        answer.addProperty("isCurrent", true);
        return answer;
    }

    /** Products whose stock differs from the last stock record's balance, or is below zero. */
    private List<JsonObject> issues(String shopId, List<JsonObject> products) {
        List<JsonObject> issues = new ArrayList<>();
        List<JsonObject> records = s.rows("stockRecords", shopId);
        for (JsonObject p : products) {
            String productId = Json.str(p, "id");
            long stock = Json.lng(p, "stock", 0);
            JsonObject last = null;
            for (JsonObject rec : records) {
                if (productId.equals(Json.str(rec, "productId"))
                    && (last == null || Json.lng(rec, "timestamp", 0) >= Json.lng(last, "timestamp", 0))) last = rec;
            }
            if (last != null && Json.lng(last, "afterQuantity", stock) != stock) {
                long expected = Json.lng(last, "afterQuantity", stock);
                issues.add(Json.obj("id", "ledger-" + productId, "productId", productId, "productName", Json.str(p, "name"),
                    "severity", "WARNING", "title", "库存与流水结存不一致",
                    "detail", "当前库存 " + stock + "，最近一条库存流水结存 " + expected,
                    "currentValue", stock, "expectedValue", expected, "canAutoRepair", true));
            } else if (stock < 0) {
                issues.add(Json.obj("id", "negative-" + productId, "productId", productId, "productName", Json.str(p, "name"),
                    "severity", "ERROR", "title", "库存为负数", "detail", "当前库存 " + stock,
                    "currentValue", stock, "expectedValue", null, "canAutoRepair", false));
            }
        }
        return issues;
    }

    private List<JsonObject> live(String shopId) {
        List<JsonObject> products = s.rows("products", shopId);
        products.removeIf(p -> Json.bool(p, "isDeleted", false));
        return products;
    }

    private static JsonArray newestFirst(List<JsonObject> rows, String key, int limit) {
        rows.sort(Comparator.comparingLong((JsonObject row) -> Json.lng(row, key, 0)).reversed());
        return Store.list(rows.subList(0, Math.min(limit, rows.size())));
    }

    private static int limit(Req r, int fallback) {
        String v = r.q("limit");
        return v != null && v.matches("\\d+") ? Integer.parseInt(v) : fallback;
    }
}
