// Stand-in for the app's backend (not part of the app): used by the tests and the start command.
// /api/warehouses/... (warehouses, per-warehouse stock, transfers, backup) and /api/delivery/vehicles/...
package com.caldaria.merchant.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

final class WarehouseApi implements StubServer.Handler {
    private final Store s;

    WarehouseApi(Store s) {
        this.s = s;
    }

    @Override
    public Object handle(Req r) {
        if (r.under("/api/delivery/vehicles")) return vehicles(r);
        if (!r.under("/api/warehouses")) return null;
        String shopId = s.shop(r);
        JsonObject b = r.obj();
        long now = Store.now();
        if (r.is("GET", "/api/warehouses")) return sorted("warehouses", shopId);
        if (r.is("POST", "/api/warehouses")) {
            String name = requireName(b, "name", "请填写库房名称");
            unique("warehouses", shopId, "name", name, null, "库房名称已存在");
            List<JsonObject> existing = s.rows("warehouses", shopId);
            JsonObject w = Json.obj("id", Store.id(), "shopId", shopId, "name", name, "address", Json.str(b, "address"),
                "remark", Json.str(b, "remark"), "isDefault", existing.isEmpty(), "sortOrder", existing.size(),
                "enabled", true, "createdAt", now, "updatedAt", now);
            s.t("warehouses").put(Json.str(w, "id"), w);
            return w;
        }
        if (r.is("GET", "/api/warehouses/stocks")) {
            JsonArray out = new JsonArray();
            for (JsonObject row : s.rows("warehouseStocks", shopId)) {
                boolean keep = (r.q("warehouseId") == null || r.q("warehouseId").equals(Json.str(row, "warehouseId")))
                    && (r.q("productId") == null || r.q("productId").equals(Json.str(row, "productId")));
                if (keep) out.add(row);
            }
            return out;
        }
        if (r.is("PUT", "/api/warehouses/reorder")) {
            JsonArray ids = Json.array(b, "warehouseIds");
            for (int i = 0; i < ids.size(); i++) {
                JsonObject w = s.row("warehouses", shopId, ids.get(i).getAsString());
                if (w != null) w.addProperty("sortOrder", i);
            }
            return sorted("warehouses", shopId);
        }
        if (r.is("POST", "/api/warehouses/transfers")) return transfer(r, shopId, b);
        if (r.is("GET", "/api/warehouses/backup")) {
            return Json.obj("warehouses", Store.list(s.rows("warehouses", shopId)), "stocks", Store.list(s.rows("warehouseStocks", shopId)));
        }
        if (r.is("POST", "/api/warehouses/backup/restore")) {
            for (String table : new String[] {"warehouses", "warehouseStocks"}) {
                s.rows(table, shopId).forEach(row -> s.t(table).remove(Json.str(row, "id")));
            }
            for (JsonElement e : Json.array(b, "warehouses")) put("warehouses", shopId, e.getAsJsonObject());
            for (JsonElement e : Json.array(b, "stocks")) put("warehouseStocks", shopId, e.getAsJsonObject());
            return Json.obj("success", true, "warehousesCount", s.rows("warehouses", shopId).size(),
                "stocksCount", s.rows("warehouseStocks", shopId).size());
        }
        JsonObject w = s.row("warehouses", shopId, r.seg(2));
        if (w == null) throw Req.fail(404, "库房不存在");
        boolean isDefault = Json.bool(w, "isDefault", false);
        if (r.is("PUT", "/api/warehouses/*")) {
            String name = requireName(b, "name", "请填写库房名称");
            unique("warehouses", shopId, "name", name, Json.str(w, "id"), "库房名称已存在");
            boolean enabled = Json.bool(b, "enabled", true);
            if (isDefault && !enabled) throw Req.fail(409, "默认库房不能停用");
            w.addProperty("name", name);
            w.add("address", Json.el(Json.str(b, "address")));
            w.add("remark", Json.el(Json.str(b, "remark")));
            w.addProperty("enabled", enabled);
            w.addProperty("updatedAt", now);
            renameStocks(shopId, w);
            return w;
        }
        if (r.is("POST", "/api/warehouses/*/default")) {
            if (!Json.bool(w, "enabled", true)) throw Req.fail(409, "已停用的库房不能设为默认");
            for (JsonObject other : s.rows("warehouses", shopId)) other.addProperty("isDefault", other == w);
            return sorted("warehouses", shopId);
        }
        if (r.is("DELETE", "/api/warehouses/*")) {
            if (isDefault) throw Req.fail(409, "默认库房不能停用");
            w.addProperty("enabled", false);
            w.addProperty("updatedAt", now);
            return AuthApi.ok();
        }
        if (r.is("DELETE", "/api/warehouses/*/permanent")) {
            if (isDefault) throw Req.fail(409, "默认库房不能删除");
            List<JsonObject> stocks = new ArrayList<>();
            for (JsonObject row : s.rows("warehouseStocks", shopId)) {
                if (Json.str(w, "id").equals(Json.str(row, "warehouseId"))) stocks.add(row);
            }
            for (JsonObject row : stocks) {
                if (Json.lng(row, "stock", 0) != 0) throw Req.fail(409, "库房仍有库存，不能删除");
            }
            stocks.forEach(row -> s.t("warehouseStocks").remove(Json.str(row, "id")));
            s.t("warehouses").remove(Json.str(w, "id"));
            return AuthApi.ok();
        }
        return null;
    }

    private Object transfer(Req r, String shopId, JsonObject b) {
        String operationId = Json.str(b, "operationId");
        String opKey = shopId + "|" + operationId;
        if (operationId != null && s.operations.containsKey(opKey)) return s.operations.get(opKey);
        String fromId = Json.str(b, "fromWarehouseId");
        String toId = Json.str(b, "toWarehouseId");
        if (fromId == null || fromId.equals(toId)) throw Req.fail(400, "调出和调入库房不能相同");
        for (String id : new String[] {fromId, toId}) {
            JsonObject w = s.row("warehouses", shopId, id);
            if (w == null || !Json.bool(w, "enabled", true)) throw Req.fail(404, "库房不存在或已停用");
        }
        List<Object[]> changes = new ArrayList<>();
        for (JsonElement e : Json.array(b, "items")) {
            JsonObject item = e.getAsJsonObject();
            JsonObject product = s.row("products", shopId, Json.str(item, "productId"));
            if (product == null) throw Req.fail(404, "商品不存在，请先同步商品");
            long quantity = Json.lng(item, "quantity", 0);
            if (quantity <= 0) throw Req.fail(400, "调拨数量必须大于 0");
            JsonObject from = stock(s, shopId, fromId, product);
            JsonObject to = stock(s, shopId, toId, product);
            long fromStock = Json.lng(from, "stock", 0);
            long toStock = Json.lng(to, "stock", 0);
            if (Json.lng(item, "expectedFromStock", fromStock) != fromStock || Json.lng(item, "expectedToStock", toStock) != toStock) {
                throw Req.fail(409, "库房库存已被其他操作修改，请刷新后重试");
            }
            if (fromStock < quantity && !Json.bool(b, "confirmNegativeStock", false)) {
                throw Req.fail(409, Json.str(product, "name") + "在调出库房库存不足，确认后可继续调拨");
            }
            changes.add(new Object[] {from, fromStock - quantity, to, toStock + quantity});
        }
        JsonArray stocks = new JsonArray();
        for (Object[] c : changes) {
            setStock((JsonObject) c[0], (Long) c[1]);
            setStock((JsonObject) c[2], (Long) c[3]);
            stocks.add((JsonObject) c[0]);
            stocks.add((JsonObject) c[2]);
        }
        s.audit(shopId, s.user(r), "WAREHOUSE", fromId, "", "TRANSFER", Json.str(b, "reason", ""));
        JsonObject answer = Json.obj("success", true, "stocks", stocks);
        if (operationId != null) s.operations.put(opKey, answer);
        return answer;
    }

    private Object vehicles(Req r) {
        String shopId = s.shop(r);
        JsonObject b = r.obj();
        long now = Store.now();
        if (r.is("GET", "/api/delivery/vehicles")) return sorted("vehicles", shopId);
        if (r.is("POST", "/api/delivery/vehicles")) {
            String plate = requireName(b, "plateNumber", "请填写车牌号").toUpperCase();
            unique("vehicles", shopId, "plateNumber", plate, null, "车牌号已存在");
            List<JsonObject> existing = s.rows("vehicles", shopId);
            JsonObject v = Json.obj("id", Store.id(), "shopId", shopId, "plateNumber", plate, "name", Json.str(b, "name"),
                "driverName", Json.str(b, "driverName"), "driverPhone", Json.str(b, "driverPhone"), "remark", Json.str(b, "remark"),
                "isDefault", existing.isEmpty(), "enabled", true, "sortOrder", existing.size(), "createdAt", now, "updatedAt", now);
            s.t("vehicles").put(Json.str(v, "id"), v);
            return v;
        }
        JsonObject v = s.row("vehicles", shopId, r.seg(3));
        if (v == null) throw Req.fail(404, "车辆不存在");
        if (r.is("PUT", "/api/delivery/vehicles/*")) {
            String plate = requireName(b, "plateNumber", "请填写车牌号").toUpperCase();
            unique("vehicles", shopId, "plateNumber", plate, Json.str(v, "id"), "车牌号已存在");
            v.addProperty("plateNumber", plate);
            for (String key : new String[] {"name", "driverName", "driverPhone", "remark"}) v.add(key, Json.el(Json.str(b, key)));
            v.addProperty("enabled", Json.bool(b, "enabled", true));
            v.addProperty("updatedAt", now);
            return v;
        }
        if (r.is("POST", "/api/delivery/vehicles/*/default")) {
            for (JsonObject other : s.rows("vehicles", shopId)) other.addProperty("isDefault", other == v);
            return sorted("vehicles", shopId);
        }
        if (r.is("DELETE", "/api/delivery/vehicles/*")) {
            s.t("vehicles").remove(Json.str(v, "id"));
            return AuthApi.ok();
        }
        return null;
    }

    /** A product's stock row in a warehouse, made (at 0) on first use. */
    static JsonObject stock(Store s, String shopId, String warehouseId, JsonObject product) {
        JsonObject w = s.row("warehouses", shopId, warehouseId);
        if (w == null) throw Req.fail(404, "库房不存在");
        String key = shopId + "|" + warehouseId + "|" + Json.str(product, "id");
        return s.t("warehouseStocks").computeIfAbsent(key, k -> Json.obj("id", k, "shopId", shopId,
            "warehouseId", warehouseId, "warehouseName", Json.str(w, "name"), "productId", Json.str(product, "id"),
            "productName", Json.str(product, "name"), "stock", 0, "reservedStock", 0, "availableStock", 0,
            "updatedAt", Store.now()));
    }

    static void setStock(JsonObject row, long stock) {
        row.addProperty("stock", stock);
        row.addProperty("availableStock", stock - Json.lng(row, "reservedStock", 0));
        row.addProperty("updatedAt", Store.now());
    }

    private void renameStocks(String shopId, JsonObject w) {
        for (JsonObject row : s.rows("warehouseStocks", shopId)) {
            if (Json.str(w, "id").equals(Json.str(row, "warehouseId"))) row.addProperty("warehouseName", Json.str(w, "name"));
        }
    }

    private JsonArray sorted(String table, String shopId) {
        List<JsonObject> rows = s.rows(table, shopId);
        rows.sort(Comparator.comparingLong(row -> Json.lng(row, "sortOrder", 0)));
        return Store.list(rows);
    }

    private void unique(String table, String shopId, String key, String value, String exceptId, String message) {
        for (JsonObject row : s.rows(table, shopId)) {
            if (value.equals(Json.str(row, key)) && !Json.str(row, "id").equals(exceptId)) throw Req.fail(409, message);
        }
    }

    private void put(String table, String shopId, JsonObject row) {
        JsonObject copy = row.deepCopy();
        copy.addProperty("shopId", shopId);
        String id = Json.str(copy, "id");
        if (id == null) {
            id = shopId + "|" + Json.str(copy, "warehouseId") + "|" + Json.str(copy, "productId");
            copy.addProperty("id", id);
        }
        s.t(table).put(id, copy);
    }

    private static String requireName(JsonObject b, String key, String message) {
        String v = Json.str(b, key, "").trim();
        if (v.isEmpty()) throw Req.fail(400, message);
        return v;
    }
}
