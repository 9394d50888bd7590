// Stand-in for the app's backend (not part of the app): used by the tests and the start command.
// /api/shops/...: shops, invite codes, join applications and approvals, roles, memberships,
// member change requests; feedback.
package com.caldaria.merchant.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import java.time.Instant;
import java.util.List;
import java.util.Set;

final class ShopApi implements StubServer.Handler {
    private static final Set<String> ROLES = Set.of("OWNER", "MANAGER", "STAFF", "WAREHOUSE", "DELIVERY");
    private static final String[] SHOP_FIELDS = {"name", "address", "phone", "province", "city", "county", "township", "street"};
    private final Store s;

    ShopApi(Store s) {
        this.s = s;
    }

    @Override
    public Object handle(Req r) {
        if (r.under("/api/member_change_requests")) return changeRequests(r);
        if (r.is("PATCH", "/api/rest/v1/shop_members")) {
            JsonObject member = managed(r, r.q("id"), true);
            setIfPresent(member, "realName", Json.str(r.obj(), "real_name"));
            return Store.list(List.of(member));
        }
        if (r.is("POST", "/api/feedback")) {
            JsonObject row = r.obj().deepCopy();
            row.addProperty("id", Store.id());
            row.addProperty("userId", s.user(r));
            row.addProperty("createdAt", Store.now());
            s.t("feedback").put(Json.str(row, "id"), row);
            return Json.obj("success", true, "id", Json.str(row, "id"));
        }
        if (!r.under("/api/shops")) return null;
        if (r.is("GET", "/api/shops/invite/*")) {
            JsonObject shop = byInvite(r.seg(3));
            return shop == null
                ? Json.obj("isValid", false, "errorMessage", "邀请码无效")
                : Json.obj("isValid", true, "shopId", Json.str(shop, "id"), "shopName", Json.str(shop, "name"));
        }
        String userId = s.user(r);
        JsonObject b = r.obj();
        if (r.is("POST", "/api/shops")) {
            String name = Json.str(b, "name", "").trim();
            if (name.isEmpty()) throw Req.fail(400, "店铺名称不能为空");
            long now = Store.now();
            String id = Store.id();
            JsonObject shop = Json.obj("id", id, "name", name, "address", Json.str(b, "address"), "phone", Json.str(b, "phone"),
                "ownerId", userId, "inviteCode", newInviteCode(), "createdAt", now, "updatedAt", now,
                "receiptYearStartMonth", 9, "receiptYearStartDay", 15,
                "province", null, "city", null, "county", null, "township", null, "street", null);
            s.t("shops").put(id, shop);
            JsonObject user = s.t("users").get(userId);
            newMember(id, userId, "OWNER", "APPROVED",
                Json.str(user, "realName", Json.str(user, "displayName", "店主")), Json.str(user, "phone"));
            s.currentShop.put(userId, id);
            s.audit(id, userId, "SHOP", id, name, "CREATE", "创建店铺");
            return shop;
        }
        if (r.is("GET", "/api/shops")) {
            JsonArray out = new JsonArray();
            if (userId.equals(r.q("owner_id"))) {
                for (JsonObject shop : s.t("shops").values()) {
                    if (userId.equals(Json.str(shop, "ownerId"))) out.add(Json.obj("id", Json.str(shop, "id")));
                }
            }
            return out;
        }
        if (r.is("GET", "/api/shops/my")) {
            JsonObject member = currentMember(userId, true);
            return member == null ? Json.obj("needSetup", true) : s.t("shops").get(Json.str(member, "shopId"));
        }
        if (r.is("GET", "/api/shops/my-membership") || r.is("GET", "/api/shops/my-member")) {
            JsonObject member = currentMember(userId, false);
            if (member == null) throw Req.fail(404, "尚未加入店铺");
            return member;
        }
        if (r.is("GET", "/api/shops/my-memberships")) return memberships(userId);
        if (r.is("DELETE", "/api/shops/my-memberships/*")) {
            JsonObject member = s.t("members").get(r.seg(3));
            if (member == null || !userId.equals(Json.str(member, "userId"))) throw Req.fail(404, "成员不存在");
            if ("OWNER".equals(Json.str(member, "role"))) throw Req.fail(409, "店主不能退出自己的店铺");
            removeMember(member);
            return memberships(userId);
        }
        if (r.is("POST", "/api/shops/switch")) {
            String shopId = Json.str(b, "shopId");
            JsonObject member = shopId == null ? null : s.member(shopId, userId);
            if (!s.approved(member)) throw Req.fail(403, "无权访问该店铺");
            s.currentShop.put(userId, shopId);
            return Json.obj("shop", s.t("shops").get(shopId), "member", member, "isCurrent", true);
        }
        if (r.is("POST", "/api/shops/apply-to-join") || r.is("POST", "/api/shops/join")) {
            JsonObject shop = byInvite(Json.str(b, "inviteCode"));
            if (shop == null) throw Req.fail(404, "邀请码无效");
            String shopId = Json.str(shop, "id");
            String realName = Json.str(b, "realName", "").trim();
            if (realName.isEmpty()) throw Req.fail(400, "请填写真实姓名");
            JsonObject member = s.member(shopId, userId);
            if (s.approved(member)) throw Req.fail(409, "您已是该店铺成员");
            if (member == null) member = newMember(shopId, userId, "STAFF", "PENDING", realName, Json.str(b, "phone"));
            member.addProperty("status", "PENDING");
            member.addProperty("realName", realName);
            setIfPresent(member, "phone", Json.str(b, "phone"));
            member.addProperty("updatedAt", Store.now());
            return member;
        }
        if (r.is("GET", "/api/shops/members")) return Store.list(s.rows("members", s.shop(r)));
        if (r.is("POST", "/api/shops/activity")) {
            JsonObject member = s.member(s.shop(r), userId);
            member.addProperty("lastActiveAt", Store.now());
            return AuthApi.ok();
        }
        if (r.under("/api/shops/members") && r.seg.length >= 4) return memberCall(r, b);
        if (r.is("GET", "/api/shops/*/members")) {
            if (!s.approved(s.member(r.seg(2), userId))) throw Req.fail(403, "无权访问该店铺");
            return Store.list(s.rows("members", r.seg(2)));
        }
        if (r.is("GET", "/api/shops/*")) {
            JsonObject shop = s.t("shops").get(r.seg(2));
            if (shop == null) throw Req.fail(404, "店铺不存在");
            if (!s.approved(s.member(r.seg(2), userId))) throw Req.fail(403, "无权访问该店铺");
            return shop;
        }
        if (r.is("PATCH", "/api/shops/*")) {
            JsonObject shop = managedShop(r.seg(2), userId);
            for (String field : SHOP_FIELDS) {
                if (b.has(field)) shop.add(field, b.get(field));
            }
            if (b.has("receiptYearStartMonth") || b.has("receiptYearStartDay")) {
                long month = Json.lng(b, "receiptYearStartMonth", Json.lng(shop, "receiptYearStartMonth", 9));
                long day = Json.lng(b, "receiptYearStartDay", Json.lng(shop, "receiptYearStartDay", 15));
                if (month < 1 || month > 12 || day < 1 || day > 31) throw Req.fail(400, "票据年度起始日期无效");
                shop.addProperty("receiptYearStartMonth", month);
                shop.addProperty("receiptYearStartDay", day);
            }
            if (Json.str(shop, "name", "").isBlank()) throw Req.fail(400, "店铺名称不能为空");
            shop.addProperty("updatedAt", Store.now());
            return shop;
        }
        if (r.is("POST", "/api/shops/*/refresh-invite")) {
            JsonObject shop = managedShop(r.seg(2), userId);
            shop.addProperty("inviteCode", newInviteCode());
            shop.addProperty("inviteCodeCreatedAt", Store.now());
            return Json.obj("inviteCode", Json.str(shop, "inviteCode"));
        }
        return null;
    }

    /** /api/shops/members/{id}[/approve|reject|role|real-name|info] */
    private Object memberCall(Req r, JsonObject b) {
        String memberId = r.seg(3);
        String action = r.seg.length > 4 ? r.seg(4) : "";
        boolean selfAllowed = action.equals("real-name") || action.equals("info")
            || r.method.equals("PATCH") && !b.has("role") && !b.has("status");
        JsonObject member = managed(r, memberId, selfAllowed);
        boolean owner = "OWNER".equals(Json.str(member, "role"));
        if (r.is("PUT", "/api/shops/members/*/approve")) {
            member.addProperty("role", role(Json.str(b, "role", "STAFF")));
            member.addProperty("status", "APPROVED");
            String userId = Json.str(member, "userId");
            if (!s.approved(currentMember(userId, true))) s.currentShop.put(userId, Json.str(member, "shopId"));
        } else if (r.is("PUT", "/api/shops/members/*/reject")) {
            if (owner) throw Req.fail(409, "不能拒绝店主");
            member.addProperty("status", "REJECTED");
            member.addProperty("rejectionReason", Json.str(b, "rejectionReason"));
        } else if (r.is("PUT", "/api/shops/members/*/role")) {
            if (owner) throw Req.fail(409, "不能修改店主的角色");
            member.addProperty("role", role(Json.str(b, "role")));
        } else if (r.is("PUT", "/api/shops/members/*/real-name") || r.is("PUT", "/api/shops/members/*/info")) {
            String realName = Json.str(b, "realName", "").trim();
            if (realName.isEmpty()) throw Req.fail(400, "请填写真实姓名");
            member.addProperty("realName", realName);
            setIfPresent(member, "phone", Json.str(b, "phone"));
        } else if (r.is("PATCH", "/api/shops/members/*")) {
            if (owner && (b.has("role") || b.has("status"))) throw Req.fail(409, "不能修改店主");
            if (b.has("role")) member.addProperty("role", role(Json.str(b, "role")));
            if (b.has("status")) member.addProperty("status", Json.str(b, "status", "PENDING").toUpperCase());
            setIfPresent(member, "realName", Json.str(b, "realName"));
            setIfPresent(member, "phone", Json.str(b, "phone"));
        } else if (r.is("DELETE", "/api/shops/members/*")) {
            if (owner) throw Req.fail(409, "不能移除店主");
            removeMember(member);
            return AuthApi.ok();
        } else {
            return null;
        }
        member.addProperty("updatedAt", Store.now());
        return AuthApi.ok();
    }

    /** A member the caller may change: an owner or manager of its shop (or the member, when allowed). */
    private JsonObject managed(Req r, String memberId, boolean selfAllowed) {
        String userId = s.user(r);
        JsonObject member = memberId == null ? null : s.t("members").get(memberId);
        if (member == null) throw Req.fail(404, "成员不存在");
        if (selfAllowed && userId.equals(Json.str(member, "userId"))) return member;
        JsonObject me = s.member(Json.str(member, "shopId"), userId);
        if (!s.approved(me) || !Set.of("OWNER", "MANAGER").contains(Json.str(me, "role"))) throw Req.fail(403, "没有权限执行此操作");
        return member;
    }

    private JsonObject managedShop(String shopId, String userId) {
        JsonObject shop = s.t("shops").get(shopId);
        if (shop == null) throw Req.fail(404, "店铺不存在");
        JsonObject me = s.member(shopId, userId);
        if (!s.approved(me) || !Set.of("OWNER", "MANAGER").contains(Json.str(me, "role"))) throw Req.fail(403, "没有权限执行此操作");
        return shop;
    }

    /** PostgREST-style member change requests (snake_case rows). */
    private Object changeRequests(Req r) {
        String userId = s.user(r);
        if (r.method.equals("POST")) {
            JsonObject row = r.obj().deepCopy();
            String shopId = Json.str(row, "shop_id");
            if (shopId == null || !s.approved(s.member(shopId, userId))) throw Req.fail(403, "无权访问该店铺");
            String now = Instant.now().toString();
            row.addProperty("id", Store.id());
            row.addProperty("requester_id", userId);
            row.addProperty("status", "pending");
            row.addProperty("created_at", now);
            row.addProperty("updated_at", now);
            s.t("memberChangeRequests").put(Json.str(row, "id"), row);
            return Store.list(List.of(row));
        }
        List<JsonObject> rows = new java.util.ArrayList<>();
        for (JsonObject row : Rest.select(s.t("memberChangeRequests").values(), r)) {
            if (s.approved(s.member(Json.str(row, "shop_id"), userId))) rows.add(row);
        }
        if (r.method.equals("GET")) return Store.list(rows);
        if (!r.method.equals("PATCH")) return null;
        JsonObject patch = r.obj();
        for (JsonObject row : rows) {
            JsonObject me = s.member(Json.str(row, "shop_id"), userId);
            if (!Set.of("OWNER", "MANAGER").contains(Json.str(me, "role"))) throw Req.fail(403, "没有权限执行此操作");
            patch.entrySet().forEach(e -> row.add(e.getKey(), e.getValue()));
            row.addProperty("updated_at", Instant.now().toString());
            JsonObject member = s.t("members").get(Json.str(row, "member_id"));
            if ("approved".equals(Json.str(row, "status")) && member != null && !"OWNER".equals(Json.str(member, "role"))) {
                if (Json.str(row, "new_role") != null) member.addProperty("role", role(Json.str(row, "new_role")));
                setIfPresent(member, "realName", Json.str(row, "new_real_name"));
                setIfPresent(member, "phone", Json.str(row, "new_phone"));
            }
        }
        return Store.list(rows);
    }

    private JsonArray memberships(String userId) {
        JsonArray out = new JsonArray();
        String current = s.currentShop.get(userId);
        for (JsonObject m : s.t("members").values()) {
            if (!userId.equals(Json.str(m, "userId"))) continue;
            String shopId = Json.str(m, "shopId");
            out.add(Json.obj("shop", s.t("shops").get(shopId), "member", m, "isCurrent", shopId.equals(current)));
        }
        return out;
    }

    /** The membership in the current shop; else the first approved one; else (when allowed) the latest. */
    private JsonObject currentMember(String userId, boolean approvedOnly) {
        String current = s.currentShop.get(userId);
        JsonObject member = current == null ? null : s.member(current, userId);
        if (s.approved(member)) return member;
        JsonObject latest = null;
        for (JsonObject m : s.t("members").values()) {
            if (!userId.equals(Json.str(m, "userId"))) continue;
            if (s.approved(m)) {
                s.currentShop.put(userId, Json.str(m, "shopId"));
                return m;
            }
            latest = m;
        }
        return approvedOnly ? null : latest;
    }

    private JsonObject newMember(String shopId, String userId, String role, String status, String realName, String phone) {
        long now = Store.now();
        JsonObject m = Json.obj("id", Store.id(), "shopId", shopId, "userId", userId, "role", role, "realName", realName,
            "phone", phone, "status", status, "createdAt", now, "updatedAt", now);
        s.t("members").put(Json.str(m, "id"), m);
        return m;
    }

    private void removeMember(JsonObject member) {
        s.t("members").remove(Json.str(member, "id"));
        String userId = Json.str(member, "userId");
        if (Json.str(member, "shopId").equals(s.currentShop.get(userId))) s.currentShop.remove(userId);
    }

    private JsonObject byInvite(String code) {
        if (code == null || code.isBlank()) return null;
        for (JsonObject shop : s.t("shops").values()) {
            if (code.trim().equalsIgnoreCase(Json.str(shop, "inviteCode"))) return shop;
        }
        return null;
    }

    private String newInviteCode() {
        String code;
        do {
            code = s.randomCode(6);
        } while (byInvite(code) != null);
        return code;
    }

    private static String role(String value) {
        String role = value == null ? "" : value.trim().toUpperCase();
        if (!ROLES.contains(role) || role.equals("OWNER")) throw Req.fail(400, "角色无效");
        return role;
    }

    private static void setIfPresent(JsonObject o, String key, String value) {
        if (value != null) o.addProperty(key, value);
    }
}
