// Stand-in for the app's backend (not part of the app): used by the tests and the start command.
// Delivery tasks, both call sets the app uses: /api/tasks/... and the table-style
// /api/delivery_tasks and /api/task_delivery_proofs. One task table serves both.
package com.caldaria.merchant.stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class TaskApi implements StubServer.Handler {
    private final Store s;

    TaskApi(Store s) {
        this.s = s;
    }

    @Override
    public Object handle(Req r) {
        if (r.under("/api/tasks")) return tasks(r);
        if (r.under("/api/delivery_tasks")) return tableTasks(r);
        if (r.under("/api/task_delivery_proofs")) {
            if (r.is("POST", "/api/task_delivery_proofs")) {
                JsonObject row = r.obj().deepCopy();
                JsonObject task = task(r, Json.str(row, "task_id"));
                row.addProperty("shop_id", shopOf(task));
                if (Json.str(row, "id") == null) row.addProperty("id", Store.id());
                if (Json.str(row, "created_at") == null) row.addProperty("created_at", Instant.now().toString());
                s.t("taskProofs").put(Json.str(row, "id"), row);
                return Store.list(List.of(row));
            }
            if (r.is("GET", "/api/task_delivery_proofs")) return Store.list(Rest.select(s.rows("taskProofs", s.shop(r)), r));
        }
        return null;
    }

    private Object tasks(Req r) {
        if (r.is("GET", "/api/tasks")) {
            List<JsonObject> rows = Rest.select(s.rows("tasks", s.shop(r)), r, "shopId", "batchId");
            String batchId = r.q("batchId");
            if (batchId != null) rows.removeIf(t -> !Rest.matches(t, "batch_ids", batchId));
            return Json.aliased(rows);
        }
        if (r.is("POST", "/api/tasks")) return Json.aliased(insert(r, r.obj()));
        if (r.is("GET", "/api/tasks/check-batch/*")) {
            for (JsonObject t : s.rows("tasks", s.shop(r))) {
                if (Rest.matches(t, "batch_ids", r.seg(3)) && !"cancelled".equals(Json.str(t, "status"))) {
                    return Json.obj("canCreate", false, "blockReason", "该配送批次已有配送任务（" + Json.str(Json.aliased(t), "task_number", "") + "）");
                }
            }
            return Json.obj("canCreate", true, "blockReason", null);
        }
        if (r.is("DELETE", "/api/tasks/by-batch/*")) {
            for (JsonObject t : s.rows("tasks", s.shop(r))) {
                if (Rest.matches(t, "batch_ids", r.seg(3))) s.t("tasks").remove(Json.str(t, "id"));
            }
            return AuthApi.ok();
        }
        if (r.is("GET", "/api/tasks/*/proofs")) {
            JsonObject task = task(r, r.seg(2));
            List<JsonObject> proofs = new ArrayList<>();
            for (JsonObject p : s.rows("taskProofs", shopOf(task))) {
                if (Json.str(task, "id").equals(Json.str(p, "task_id"))) proofs.add(p);
            }
            for (JsonElement e : Json.array(Json.aliased(task), "proofs")) {
                JsonObject p = Json.aliased(e.getAsJsonObject());
                if (!p.has("task_id")) p.addProperty("task_id", Json.str(task, "id"));
                proofs.add(p);
            }
            return Store.list(proofs);
        }
        if (r.is("PATCH", "/api/tasks/*")) return Json.aliased(List.of(patch(task(r, r.seg(2)), r.obj())));
        if (r.is("DELETE", "/api/tasks/*")) {
            s.t("tasks").remove(Json.str(task(r, r.seg(2)), "id"));
            return AuthApi.ok();
        }
        return null;
    }

    private Object tableTasks(Req r) {
        if (r.is("POST", "/api/delivery_tasks")) return Json.aliased(List.of(insert(r, r.obj())));
        if (r.is("POST", "/api/delivery_tasks/sync")) {
            JsonObject b = r.obj();
            String shopId = shopFor(r, b);
            int known = 0;
            for (JsonElement e : Json.array(b, "orderIds")) {
                if (s.row("orders", shopId, e.getAsString()) != null) known++;
            }
            return Json.obj("success", true, "synced", known);
        }
        List<JsonObject> rows;
        if (r.seg.length > 2) {
            rows = new ArrayList<>(List.of(task(r, r.seg(2))));
        } else {
            rows = Rest.select(s.rows("tasks", s.shop(r)), r, "shop_id");
        }
        if (r.method.equals("GET")) return Json.aliased(rows);
        if (r.method.equals("PATCH")) {
            List<JsonObject> out = new ArrayList<>();
            for (JsonObject t : rows) out.add(patch(t, r.obj()));
            return Json.aliased(out);
        }
        if (r.method.equals("DELETE")) {
            rows.forEach(t -> s.t("tasks").remove(Json.str(t, "id")));
            return AuthApi.ok();
        }
        return null;
    }

    private JsonObject insert(Req r, JsonObject body) {
        JsonObject row = new JsonObject();
        String shopId = shopFor(r, body);
        patch(row, body);
        fillCustomer(row, shopId);
        String id = Json.str(row, "id");
        if (id == null || id.isBlank()) row.addProperty("id", id = Store.id());
        if (s.t("tasks").containsKey(id)) throw Req.fail(409, "配送任务已存在");
        row.remove("shopId");
        row.addProperty("shop_id", shopId);
        if (Json.str(Json.aliased(row), "task_number") == null) row.addProperty("task_number", "T" + Store.now());
        if (Json.str(Json.aliased(row), "created_at") == null) row.addProperty("created_at", Instant.now().toString());
        if (Json.str(row, "status") == null) row.addProperty("status", "draft");
        s.t("tasks").put(id, row);
        return row;
    }

    /** The customer's name, phone and address a task does not carry, from the first of its orders the shop holds. */
    private void fillCustomer(JsonObject task, String shopId) {
        JsonObject a = Json.aliased(task);
        for (JsonElement e : Json.array(a, "order_ids")) {
            JsonObject order = s.row("orders", shopId, e.getAsString());
            if (order == null) continue;
            JsonObject o = Json.aliased(order);
            for (String[] f : new String[][] {{"customer_name", "customerName"}, {"customer_phone", "customerPhone"}, {"customer_address", "address"}}) {
                String v = Json.str(o, f[1]);
                if (Json.str(a, f[0]) == null && v != null) task.addProperty(f[0], v);
            }
            return;
        }
    }

    /** Merges fields into a task; a field replaces its other spelling; status is kept lower-case. */
    private JsonObject patch(JsonObject task, JsonObject body) {
        for (Map.Entry<String, JsonElement> e : body.entrySet()) {
            task.remove(Json.alt(e.getKey()));
            task.add(e.getKey(), e.getValue());
        }
        String status = Json.str(task, "status");
        if (status != null) task.addProperty("status", status.toLowerCase());
        if (!body.has("updated_at") && !body.has("updatedAt")) {
            task.remove("updatedAt");
            task.addProperty("updated_at", Store.now());
        }
        return task;
    }

    private JsonObject task(Req r, String id) {
        JsonObject t = id == null ? null : s.t("tasks").get(id);
        if (t == null || !s.approved(s.member(shopOf(t), s.user(r)))) throw Req.fail(404, "配送任务不存在");
        return t;
    }

    /** The shop named in the body when the caller belongs to it, else the call's shop. */
    private String shopFor(Req r, JsonObject body) {
        String named = Store.firstNonBlank(Json.str(body, "shop_id"), Json.str(body, "shopId"));
        if (named != null && s.approved(s.member(named, s.user(r)))) return named;
        return s.shop(r);
    }

    private static String shopOf(JsonObject task) {
        return Json.str(Json.aliased(task), "shop_id");
    }
}
