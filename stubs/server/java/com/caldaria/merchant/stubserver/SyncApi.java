// Stand-in for the app's backend (not part of the app): used by the tests and the start command.
// Shop data: /api/sync pull/push (products, customers, orders, notes, field-service cases), the
// operational backup snapshot, single deletes and reads, stock records with the atomic adjust,
// purchase batches, outbound, delivery batch status, VIP settings, legacy purchases.
package com.caldaria.merchant.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

final class SyncApi implements StubServer.Handler {
    /** Push key -> table, audit entity type. */
    private static final String[][] SYNCED = {
        {"products", "products", "PRODUCT"},
        {"customers", "customers", "CUSTOMER"},
        {"orders", "orders", "ORDER"},
        {"notes", "notes", "NOTE"},
        {"agriServiceCases", "agriServiceCases", "AGRI_SERVICE"},
    };
    /** Tables of the operational backup snapshot (GET /api/sync/backup). */
    private static final String[] BACKUP_TABLES = {"stockRecords", "purchaseBatches", "outbound"};
    private final Store s;

    SyncApi(Store s) {
        this.s = s;
    }

    @Override
    public Object handle(Req r) {
        if (r.is("POST", "/api/sync/pull")) {
            String shopId = s.shop(r);
            JsonObject b = r.obj();
            JsonObject out = new JsonObject();
            for (String[] e : SYNCED) {
                String flag = "include" + Character.toUpperCase(e[0].charAt(0)) + e[0].substring(1);
                if (Json.bool(b, flag, true)) out.add(e[0], Store.list(s.rows(e[1], shopId)));
            }
            return out;
        }
        if (r.is("POST", "/api/sync/push")) {
            String shopId = s.shop(r);
            String userId = s.user(r);
            JsonObject b = r.obj();
            JsonObject counts = new JsonObject();
            for (String[] e : SYNCED) {
                JsonArray items = Json.array(b, e[0]);
                for (JsonElement item : items) {
                    if (item.isJsonObject()) upsert(e[1], shopId, userId, item.getAsJsonObject(), e[2]);
                }
                counts.addProperty(e[0] + "Count", items.size());
            }
            return counts;
        }
        if (r.is("POST", "/api/sync/clear-shop-data")) {
            String shopId = s.shopAs(r, "OWNER");
            JsonObject counts = Json.obj(
                "ordersCount", removeAll("orders", shopId),
                "tasksCount", removeAll("tasks", shopId),
                "stockRecordsCount", removeAll("stockRecords", shopId),
                "purchaseBatchesCount", removeAll("purchaseBatches", shopId),
                "outboundCount", removeAll("outbound", shopId));
            long now = Store.now();
            List<JsonObject> products = s.rows("products", shopId);
            for (JsonObject p : products) {
                p.addProperty("stock", 0);
                p.addProperty("stockUpdatedAt", now);
                p.addProperty("updatedAt", now);
            }
            for (JsonObject ws : s.rows("warehouseStocks", shopId)) {
                ws.addProperty("stock", 0);
                ws.addProperty("availableStock", 0);
            }
            counts.addProperty("productsCount", products.size());
            s.audit(shopId, s.user(r), "SHOP", shopId, "", "CLEAR", "清理店铺经营数据");
            return counts;
        }

        if (r.is("GET", "/api/sync/backup")) {
            String shopId = s.shop(r);
            JsonObject out = new JsonObject();
            for (String table : BACKUP_TABLES) out.add(table, Store.list(s.rows(table, shopId)));
            return out;
        }
        if (r.is("POST", "/api/sync/backup/restore")) {
            String shopId = s.shopAs(r, "OWNER");
            JsonObject b = r.obj();
            JsonObject counts = new JsonObject();
            for (String table : BACKUP_TABLES) {
                removeAll(table, shopId);
                for (JsonElement e : Json.array(b, table)) {
                    JsonObject row = e.getAsJsonObject().deepCopy();
                    row.addProperty("shopId", shopId);
                    s.t(table).put(Json.str(row, "id"), row);
                }
                counts.addProperty(table + "Count", s.rows(table, shopId).size());
            }
            return counts;
        }

        // ---- single entities ----
        if (r.is("GET", "/api/products/*")) {
            JsonObject p = s.row("products", s.shop(r), r.seg(2));
            if (p == null) throw Req.fail(404, "商品不存在");
            return p;
        }
        if (r.is("DELETE", "/api/products/*")) {
            tombstone("products", s.shop(r), s.user(r), r.seg(2), "PRODUCT");
            return AuthApi.ok();
        }
        if (r.is("DELETE", "/api/customers/*")) {
            String shopId = s.shop(r);
            String customerId = r.seg(2);
            for (JsonObject o : s.rows("orders", shopId)) {
                boolean live = !Json.bool(o, "isDeleted", false) && !Json.bool(o, "is_deleted", false);
                if (live && customerId.equals(Json.str(Json.aliased(o), "customerId"))) {
                    throw Req.fail(409, "该客户存在关联订单，无法删除");
                }
            }
            tombstone("customers", shopId, s.user(r), customerId, "CUSTOMER");
            return AuthApi.ok();
        }
        if (r.is("POST", "/api/orders/bulk-delete")) {
            String shopId = s.shop(r);
            String userId = s.user(r);
            JsonArray ids = Json.array(r.obj(), "orderIds");
            for (JsonElement id : ids) tombstone("orders", shopId, userId, id.getAsString(), "ORDER");
            return Json.obj("success", true, "deletedCount", ids.size());
        }
        if (r.is("POST", "/api/orders/*/delivery-batches/*/status")) return deliveryStatus(r);

        // ---- table-style reads and deletes (?ids=, ?_id=, ?merchant_id=eq.) ----
        if (r.is("GET", "/api/products")) {
            List<JsonObject> rows = byIds(Rest.select(s.rows("products", s.shop(r)), r, "ids", "shopId"), r.q("ids"));
            return r.q("ids") != null ? Json.obj("products", Json.aliased(rows)) : Json.aliased(rows);
        }
        if (r.is("GET", "/api/orders")) {
            List<JsonObject> rows = byIds(Rest.select(s.rows("orders", s.shop(r)), r, "ids", "shopId", "batch_id"), r.q("ids"));
            String batchId = r.q("batch_id");
            if (batchId != null) rows.removeIf(o -> batch(batches(o), batchId) == null);
            JsonArray out = new JsonArray();
            for (JsonObject o : rows) {
                JsonObject a = Json.aliased(o);
                JsonObject details = Json.object(o, "details");
                if (details != null && !a.has("delivery_batches")) a.add("delivery_batches", Json.array(details, "deliveryBatches"));
                out.add(a);
            }
            return out;
        }
        for (String[] target : new String[][] {{"orders", "orders"}, {"customers", "customers"}, {"products", "products"}, {"delivery_proofs", "taskProofs"}}) {
            if (r.is("DELETE", "/api/" + target[0])) {
                String shopId = s.shop(r);
                List<JsonObject> rows = Rest.select(s.rows(target[1], shopId), r, "shopId");
                rows.forEach(row -> s.t(target[1]).remove(Json.str(row, "id")));
                return AuthApi.ok();
            }
        }
        if (r.is("DELETE", "/api/order_items")) {
            s.shop(r);
            return AuthApi.ok();
        }

        // ---- stock records ----
        if (r.is("GET", "/api/stock-records")) return Json.obj("records", Store.list(s.rows("stockRecords", s.shop(r))));
        if (r.is("POST", "/api/stock-records")) {
            JsonObject row = upsert("stockRecords", s.shop(r), s.user(r), r.obj(), "STOCK_RECORD");
            return Json.obj("success", true, "record", row);
        }
        if (r.is("POST", "/api/stock-records/sync")) return Json.obj("total", upsertArray(r, "stockRecords", "STOCK_RECORD"));
        if (r.is("POST", "/api/stock-records/adjust")) return adjust(r);

        // ---- purchase batches, outbound, legacy purchases ----
        if (r.is("GET", "/api/inventory/batches")) {
            boolean includeDeleted = "true".equals(r.q("includeDeleted"));
            JsonArray out = new JsonArray();
            for (JsonObject row : s.rows("purchaseBatches", s.shop(r))) {
                if (includeDeleted || !Json.bool(row, "isDeleted", false)) out.add(row);
            }
            return Json.obj("batches", out);
        }
        if (r.is("POST", "/api/inventory/batches")) {
            return Json.obj("success", true, "batch", upsert("purchaseBatches", s.shop(r), s.user(r), r.obj(), "PURCHASE_BATCH"));
        }
        if (r.is("POST", "/api/inventory/batches/sync")) return Json.obj("total", upsertArray(r, "purchaseBatches", "PURCHASE_BATCH"));
        if (r.is("POST", "/api/inventory/outbound")) {
            return Json.obj("success", true, "record", upsert("outbound", s.shop(r), s.user(r), r.obj(), "STOCK_OUT"));
        }
        if (r.is("GET", "/api/inventory/legacy-purchases")) {
            String search = r.q("search");
            JsonArray out = new JsonArray();
            for (JsonObject doc : s.rows("legacyPurchases", s.shop(r))) {
                if (search == null || doc.toString().contains(search)) out.add(doc);
            }
            return Json.obj("documents", out);
        }

        // ---- VIP price settings ----
        if (r.is("GET", "/api/customers/vip-settings") || r.is("PUT", "/api/customers/vip-settings")) {
            String shopId = s.shop(r);
            JsonObject settings = s.t("vipSettings").computeIfAbsent(shopId, k -> Json.obj("shopId", shopId, "enabled", false,
                "vip1Rate", 0.98, "vip2Rate", 0.95, "vip3Rate", 0.9, "updatedAt", Store.now()));
            if (r.method.equals("PUT")) {
                JsonObject b = r.obj();
                for (String key : new String[] {"vip1Rate", "vip2Rate", "vip3Rate"}) {
                    double rate = Json.num(b, key, Json.num(settings, key, 1));
                    if (rate <= 0 || rate > 1) throw Req.fail(400, "折扣率需在 0 到 1 之间");
                    settings.addProperty(key, rate);
                }
                settings.addProperty("enabled", Json.bool(b, "enabled", Json.bool(settings, "enabled", false)));
                settings.addProperty("updatedAt", Store.now());
            }
            return settings;
        }
        return null;
    }

    /** Stores a pushed row for the shop unless the stored copy is newer; writes the audit log. */
    private JsonObject upsert(String table, String shopId, String userId, JsonObject incoming, String entityType) {
        String id = Json.str(incoming, "id");
        if (id == null || id.isBlank()) throw Req.fail(400, "缺少 id");
        JsonObject old = s.t(table).get(id);
        if (old != null && s.row(table, shopId, id) == null) throw Req.fail(409, "该数据属于其他店铺");
        if (old != null && updatedAt(incoming) < updatedAt(old)) return old;
        JsonObject row = incoming.deepCopy();
        row.addProperty(row.has("shop_id") && !row.has("shopId") ? "shop_id" : "shopId", shopId);
        if (Json.str(row, "userId") == null && Json.str(row, "user_id") == null) row.addProperty("userId", userId);
        if (!row.has("updatedAt") && !row.has("updated_at")) row.addProperty("updatedAt", Store.now());
        s.t(table).put(id, row);
        boolean deleted = Json.bool(row, "isDeleted", false) || Json.bool(row, "is_deleted", false);
        boolean wasDeleted = old != null && (Json.bool(old, "isDeleted", false) || Json.bool(old, "is_deleted", false));
        String action = old == null ? "CREATE" : deleted && !wasDeleted ? "DELETE" : !deleted && wasDeleted ? "RESTORE" : "UPDATE";
        s.audit(shopId, userId, entityType, id, entityName(row), action, "");
        return row;
    }

    private int upsertArray(Req r, String table, String entityType) {
        String shopId = s.shop(r);
        String userId = s.user(r);
        int n = 0;
        if (r.json().isJsonArray()) {
            for (JsonElement e : r.json().getAsJsonArray()) {
                if (e.isJsonObject()) {
                    upsert(table, shopId, userId, e.getAsJsonObject(), entityType);
                    n++;
                }
            }
        }
        return n;
    }

    private void tombstone(String table, String shopId, String userId, String id, String entityType) {
        JsonObject row = s.row(table, shopId, id);
        if (row == null) return;
        row.addProperty("isDeleted", true);
        row.addProperty("updatedAt", Store.now());
        s.audit(shopId, userId, entityType, id, entityName(row), "DELETE", "");
    }

    private int removeAll(String table, String shopId) {
        List<JsonObject> rows = s.rows(table, shopId);
        rows.forEach(row -> s.t(table).remove(Json.str(row, "id")));
        return rows.size();
    }

    /** The atomic stock change: checks the stock the caller expects, answers 409 with currentStock when it moved. */
    private Object adjust(Req r) {
        String shopId = s.shop(r);
        String userId = s.user(r);
        JsonObject b = r.obj();
        String operationId = Json.str(b, "operationId");
        String opKey = shopId + "|" + operationId;
        if (operationId != null && s.operations.containsKey(opKey)) return s.operations.get(opKey);
        JsonObject product = s.row("products", shopId, Json.str(b, "productId"));
        if (product == null || Json.bool(product, "isDeleted", false)) throw Req.fail(404, "商品不存在，请先同步商品");
        long current = Json.lng(product, "stock", 0);
        if (Json.lng(b, "expectedStock", current) != current) throw conflict("库存已被其他操作修改，请刷新后重试", current);
        String type = Json.str(b, "operationType", "");
        long quantity = Json.lng(b, "quantity", 0);
        String target = Json.str(b, "targetQuantity");
        long after;
        switch (type) {
            case "INCREMENT": after = current + quantity; break;
            case "DECREMENT": after = current - quantity; break;
            case "INVENTORY":
            case "ADJUSTMENT": after = target != null ? Json.lng(b, "targetQuantity", current) : current + quantity; break;
            default: throw Req.fail(400, "未知的库存操作类型");
        }
        long delta = after - current;
        long now = Store.now();

        JsonObject warehouseStock = null;
        Long warehouseBefore = null;
        String warehouseId = Json.str(b, "warehouseId");
        if (warehouseId != null) {
            warehouseStock = WarehouseApi.stock(s, shopId, warehouseId, product);
            warehouseBefore = Json.lng(warehouseStock, "stock", 0);
            if (Json.lng(b, "expectedWarehouseStock", warehouseBefore) != warehouseBefore) {
                throw conflict("库房库存已被其他操作修改，请刷新后重试", current);
            }
            if (warehouseBefore + delta < 0 && !Json.bool(b, "confirmNegativeWarehouseStock", false)) {
                throw conflict("库房库存不足，确认后可继续出库", current);
            }
            WarehouseApi.setStock(warehouseStock, warehouseBefore + delta);
        }

        product.addProperty("stock", after);
        if (Json.bool(b, "adjustOrderStock", false) && Json.lng(product, "orderStock", -1) >= 0) {
            product.addProperty("orderStock", Json.lng(product, "orderStock", 0) + delta);
        }
        product.addProperty("stockUpdatedAt", now);
        product.addProperty("updatedAt", now);

        JsonObject record = Json.obj("id", operationId != null ? operationId : Store.id(),
            "productId", Json.str(product, "id"), "productName", Json.str(product, "name"), "productCode", Json.str(product, "productCode"),
            "operationType", type, "quantity", quantity != 0 ? Math.abs(quantity) : Math.abs(delta),
            "beforeQuantity", current, "afterQuantity", after, "unit", Json.str(product, "unit", "袋"),
            "timestamp", now, "shopId", shopId,
            "warehouseId", warehouseId, "warehouseName", warehouseStock == null ? null : Json.str(warehouseStock, "warehouseName"),
            "warehouseBeforeQuantity", warehouseBefore, "warehouseAfterQuantity", warehouseBefore == null ? null : warehouseBefore + delta);
        for (String key : Arrays.asList("unitPrice", "totalAmount", "operatedBy", "reason", "note", "batchNumber", "voucherImages",
            "supplierName", "relatedOrderId", "relatedOrderNumber", "relatedBatchId", "relatedBatchNumber")) {
            if (b.has(key)) record.add(key, b.get(key));
        }
        s.t("stockRecords").put(Json.str(record, "id"), record);
        String purchaseBatchId = Json.str(b, "purchaseBatchId");
        if (purchaseBatchId != null && delta > 0) {
            // An inbound change carrying a purchase batch records the batch, as /api/inventory/batches answers it.
            JsonObject batch = Json.obj("id", purchaseBatchId, "shopId", shopId, "batchNumber", Json.str(b, "batchNumber", ""),
                "productId", Json.str(product, "id"), "productName", Json.str(product, "name"), "productCode", Json.str(product, "productCode"),
                "quantity", delta, "remainingQuantity", delta, "unit", Json.str(record, "unit"),
                "unitCost", Json.num(b, "unitPrice", 0), "totalCost", Json.num(b, "totalAmount", 0), "purchaseDate", Json.lng(b, "purchaseDate", now),
                "warehouseId", warehouseId, "warehouseName", Json.str(record, "warehouseName"), "isDeleted", false, "createdAt", now, "updatedAt", now);
            for (String key : Arrays.asList("expiryDate", "supplierName", "supplierPhone", "productionDateOrLot", "voucherImages", "operatedBy", "note")) {
                if (b.has(key)) batch.add(key, b.get(key));
            }
            s.t("purchaseBatches").put(purchaseBatchId, batch);
        }
        s.audit(shopId, userId, "PRODUCT", Json.str(product, "id"), Json.str(product, "name"), "STOCK_" + type,
            current + " → " + after);
        JsonObject answer = Json.obj("product", product, "record", record, "warehouseStock", warehouseStock);
        if (operationId != null) s.operations.put(opKey, answer);
        return answer;
    }

    /** Delivery batch status inside an order's details; moving to or from DELIVERED changes the batch's warehouse stock. */
    private Object deliveryStatus(Req r) {
        String shopId = s.shop(r);
        JsonObject order = s.row("orders", shopId, r.seg(2));
        if (order == null) throw Req.fail(404, "订单不存在");
        JsonObject b = r.obj();
        String status = Json.str(b, "status");
        if (status == null) throw Req.fail(400, "缺少配送状态");
        boolean detailsAsText = order.has("details") && order.get("details").isJsonPrimitive();
        JsonObject details = Json.object(order, "details");
        JsonArray batches = details == null ? new JsonArray() : Json.array(details, "deliveryBatches");
        JsonObject batch = batch(batches, r.seg(4));
        if (batch == null) throw Req.fail(404, "配送批次不存在");
        String old = Json.str(batch, "status", Json.str(batch, "deliveryStatus", ""));
        String warehouseId = Json.str(batch, "warehouseId");
        int direction = status.equals("DELIVERED") && !old.equals("DELIVERED") ? -1
            : old.equals("DELIVERED") && !status.equals("DELIVERED") ? 1 : 0;
        if (warehouseId != null && direction != 0) {
            List<Object[]> changes = new ArrayList<>();
            for (JsonElement e : Json.array(batch, "items")) {
                JsonObject item = e.getAsJsonObject();
                JsonObject product = s.row("products", shopId, text(item, "productId"));
                if (product == null) continue;
                JsonObject ws = WarehouseApi.stock(s, shopId, warehouseId, product);
                long next = Json.lng(ws, "stock", 0) + direction * (long) Double.parseDouble(text(item, "quantity", "0"));
                if (next < 0 && !Json.bool(b, "confirmNegativeWarehouseStock", false)) {
                    throw Req.fail(409, "库房「" + Json.str(ws, "warehouseName") + "」中" + Json.str(product, "name") + "库存不足，确认后可继续出库");
                }
                changes.add(new Object[] {ws, next});
            }
            for (Object[] c : changes) WarehouseApi.setStock((JsonObject) c[0], (Long) c[1]);
        }
        batch.addProperty("status", status);
        if (batch.has("deliveryStatus")) batch.addProperty("deliveryStatus", status);
        details.add("deliveryBatches", batches);
        order.add("details", detailsAsText ? Json.el(details.toString()) : details);
        order.addProperty("updatedAt", Store.now());
        s.audit(shopId, s.user(r), "ORDER", Json.str(order, "id"), entityName(order), "DELIVERY_" + status, old + " → " + status);
        return Json.obj("success", true, "order", order);
    }

    /** The delivery batch with this id in a batch list (the batch id key may be "id" or ""). */
    private static JsonObject batch(JsonArray batches, String batchId) {
        for (JsonElement e : batches) {
            if (!e.isJsonObject()) continue;
            JsonObject b = e.getAsJsonObject();
            if (batchId.equals(Json.str(b, "id")) || batchId.equals(Json.str(b, ""))) return b;
        }
        return null;
    }

    private static JsonArray batches(JsonObject order) {
        JsonObject details = Json.object(order, "details");
        return details == null ? new JsonArray() : Json.array(details, "deliveryBatches");
    }

    /** Item values may come as numbers, text, or {"isString": true, "content": ...}. */
    private static String text(JsonObject o, String key, String... fallback) {
        JsonElement e = o.get(key);
        if (e != null && e.isJsonObject()) return Json.str(e.getAsJsonObject(), "content");
        String v = Json.str(o, key);
        return v != null ? v : fallback.length > 0 ? fallback[0] : null;
    }

    private static List<JsonObject> byIds(List<JsonObject> rows, String ids) {
        if (ids == null) return rows;
        List<String> wanted = Arrays.asList(ids.split(","));
        rows.removeIf(row -> !wanted.contains(Json.str(row, "id")));
        return rows;
    }

    private static long updatedAt(JsonObject row) {
        return Json.lng(row, "updatedAt", Json.lng(row, "updated_at", 0));
    }

    static String entityName(JsonObject row) {
        for (String key : new String[] {"name", "orderNumber", "order_number", "title", "productName", "batchNumber", "customerName"}) {
            String v = Json.str(row, key);
            if (v != null && !v.isBlank()) return v;
        }
        return Json.str(row, "id", "");
    }

    private static Req.ApiError conflict(String message, long currentStock) {
        return new Req.ApiError(409, Json.obj("error", message, "currentStock", currentStock));
    }

    static Map<String, String> tables() {
        Map<String, String> m = new java.util.LinkedHashMap<>();
        for (String[] e : SYNCED) m.put(e[2], e[1]);
        return m;
    }
}
