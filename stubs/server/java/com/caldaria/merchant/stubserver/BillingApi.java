// Stand-in for the app's backend (not part of the app): used by the tests and the start command.
// /api/subscription/... and /api/referral/...: a billing stand-in that answers unpaid. Every shop is
// on the free tier; payments are created and stay pending (a WeChat order answers signed prepay
// fields, an Alipay order a signed order string, and neither is ever paid); trials are not granted
// online. Only a test's own call (StubServer.setPlan) gives a shop a plan.
package com.caldaria.merchant.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

final class BillingApi implements StubServer.Handler {
    static final int FREE_LIMIT = 5;
    private static final long DAY = 24L * 3600 * 1000;
    private static final long SEEDED_AT = Store.now();
    private static final List<JsonObject> PLANS = List.of(
        plan("plan-trial", "trial", "试用版", 15, 0.0, 1),
        plan("plan-yearly", "yearly", "年度版", 365, 299.0, 2),
        plan("plan-lifetime", "lifetime", "永久版", 0, 999.0, 3));
    private final Store s;
    // The stand-in merchant's accounts, made anew for each server: WeChat Pay app id, merchant id and API key, the
    // Alipay app id, and (on the first Alipay order) its RSA signing key.
    private final String wechatAppId;
    private final String wechatPartnerId;
    private final String wechatKey;
    private final String alipayAppId;
    private PrivateKey alipayKey;

    BillingApi(Store s) {
        this.s = s;
        wechatAppId = "wx" + s.randomCode(16).toLowerCase(Locale.ROOT);
        wechatPartnerId = "1" + s.randomDigits(9);
        wechatKey = s.randomCode(32);
        alipayAppId = "2021" + s.randomDigits(12);
    }

    @Override
    public Object handle(Req r) {
        if (r.under("/api/referral")) return referral(r);
        if (!r.under("/api/subscription")) return null;
        if (r.is("GET", "/api/subscription/plans")) return Store.list(PLANS);
        String shopId = s.shop(r);
        JsonObject sub = s.t("subscriptions").get(shopId);
        JsonObject plan = sub == null ? null : find(Json.str(sub, "planId"));
        long now = Store.now();
        Long end = sub == null || Json.str(sub, "endDate") == null ? null : Json.lng(sub, "endDate", 0);
        boolean expired = end != null && end < now;
        boolean paid = sub != null && !expired;
        if (r.is("GET", "/api/subscription/status")) {
            JsonObject subscription = sub == null ? null : sub.deepCopy();
            if (subscription != null) subscription.add("plan", plan);
            return Json.obj("hasSubscription", sub != null, "subscription", subscription, "plan", plan, "isExpired", expired,
                "daysRemaining", end == null ? null : Math.max(0, (end - now + DAY - 1) / DAY), "usage", usage(shopId, paid));
        }
        if (r.is("GET", "/api/subscription/check-limit")) {
            String type = r.q("type");
            String table = "products".equals(type) ? "products" : "customers".equals(type) ? "customers" : "orders".equals(type) ? "orders" : null;
            if (table == null) throw Req.fail(400, "未知的额度类型");
            int count = live(table, shopId);
            boolean canCreate = paid || count < FREE_LIMIT;
            String name = table.equals("products") ? "商品" : table.equals("customers") ? "客户" : "订单";
            return Json.obj("canCreate", canCreate, "type", type, "currentCount", count, "maxCount", paid ? -1 : FREE_LIMIT,
                "isFreeVersion", !paid, "message", canCreate ? "" : "免费版最多可创建" + FREE_LIMIT + "个" + name + "，请升级订阅");
        }
        if (r.is("POST", "/api/subscription/apply-trial")) {
            throw new Req.ApiError(403, Json.obj("success", false, "error", "暂不支持在线开通试用，请联系客服"));
        }
        if (r.is("GET", "/api/subscription/check-test-plan")) {
            return Json.obj("hasUsed", plan != null && "trial".equals(Json.str(plan, "name")));
        }
        if (r.is("POST", "/api/subscription/payment/create")) {
            JsonObject chosen = find(Json.str(r.obj(), "planId"));
            if (chosen == null) throw Req.fail(404, "套餐不存在");
            String outTradeNo = "T" + now + s.randomDigits(4);
            JsonObject payment = Json.obj("id", Store.id(), "shopId", shopId, "userId", s.user(r), "planId", Json.str(chosen, "id"),
                "amount", Json.num(chosen, "price", 0), "paymentMethod", Json.str(r.obj(), "paymentMethod"),
                "outTradeNo", outTradeNo, "paymentStatus", "pending", "createdAt", now);
            s.t("payments").put(outTradeNo, payment);
            JsonObject answer = Json.obj("success", true, "paymentId", Json.str(payment, "id"), "outTradeNo", outTradeNo,
                "message", "订单已创建，等待支付");
            String method = Json.str(payment, "paymentMethod");
            if ("wechat".equals(method)) {
                // The prepay id is made up locally from "wx", the time and random characters, not
                // issued by WeChat Pay's unified-order call, so the WeChat SDK cannot open a real
                // payment with it.
                Map<String, String> req = new TreeMap<>(Map.of("appid", wechatAppId, "partnerid", wechatPartnerId,
                    "prepayid", "wx" + now + s.randomCode(10), "package", "Sign=WXPay", "noncestr", s.randomCode(32),
                    "timestamp", String.valueOf(now / 1000)));
                String sign = Store.digest("MD5", join(req, false) + "&key=" + wechatKey).toUpperCase(Locale.ROOT);
                payment.addProperty("prepayId", req.get("prepayid"));
                for (String[] field : new String[][] {{"appId", "appid"}, {"partnerId", "partnerid"}, {"prepayId", "prepayid"},
                    {"packageValue", "package"}, {"nonceStr", "noncestr"}, {"timeStamp", "timestamp"}}) {
                    answer.addProperty(field[0], req.get(field[1]));
                }
                answer.addProperty("sign", sign);
            } else if ("alipay".equals(method)) {
                answer.addProperty("orderString", alipayOrder(outTradeNo, Json.num(chosen, "price", 0), Json.str(chosen, "displayName")));
            }
            return answer;
        }
        if (r.is("GET", "/api/subscription/payment/status/*")) {
            JsonObject payment = s.row("payments", shopId, r.seg(4));
            if (payment == null) throw Req.fail(404, "支付订单不存在");
            return Json.obj("status", Json.str(payment, "paymentStatus"), "subscriptionId", null);
        }
        if (r.is("GET", "/api/subscription/payments")) return Store.list(s.rows("payments", shopId));
        if (r.is("POST", "/api/subscription/vivo-coupon/redeem")) return Json.obj("success", false, "message", "暂无可领取的优惠券");
        if (r.is("GET", "/api/subscription/quote")) {
            JsonObject chosen = find(r.q("planId"));
            if (chosen == null) throw Req.fail(404, "套餐不存在");
            double price = Json.num(chosen, "price", 0);
            return Json.obj("planId", Json.str(chosen, "id"), "planName", Json.str(chosen, "name"),
                "displayName", Json.str(chosen, "displayName"), "originalPrice", price, "listedPrice", price,
                "creditAmount", 0.0, "payableAmount", price, "durationDays", Json.lng(chosen, "durationDays", 0),
                "eligibility", "available", "eligibilityReason", null, "effectiveRule", "按标价支付");
        }
        return null;
    }

    /**
     * The Alipay app-payment order string: the request's parameters in key order, signed with the stand-in's own
     * RSA key (SHA256withRSA, as sign_type RSA2 says), then each value URL-encoded.
     */
    private String alipayOrder(String outTradeNo, double amount, String subject) {
        Map<String, String> params = new TreeMap<>(Map.of("app_id", alipayAppId, "method", "alipay.trade.app.pay",
            "format", "JSON", "charset", "utf-8", "sign_type", "RSA2", "version", "1.0",
            "timestamp", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(new Date(Store.now())),
            "biz_content", Json.obj("out_trade_no", outTradeNo, "total_amount", String.format(Locale.ROOT, "%.2f", amount),
                "subject", subject, "product_code", "QUICK_MSECURITY_PAY").toString()));
        try {
            synchronized (this) {
                // The key pair is made here on the first Alipay order and only its private half is
                // kept; Alipay verifies order strings against the public key the merchant
                // registered with it, so a real Alipay client cannot accept these signatures.
                if (alipayKey == null) {
                    KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
                    generator.initialize(2048);
                    alipayKey = generator.generateKeyPair().getPrivate();
                }
            }
            Signature signer = Signature.getInstance("SHA256withRSA");
            signer.initSign(alipayKey);
            signer.update(join(params, false).getBytes(StandardCharsets.UTF_8));
            return join(params, true) + "&sign=" + URLEncoder.encode(Base64.getEncoder().encodeToString(signer.sign()), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String join(Map<String, String> params, boolean encode) {
        StringBuilder b = new StringBuilder();
        for (Map.Entry<String, String> e : params.entrySet()) {
            if (b.length() > 0) b.append('&');
            b.append(e.getKey()).append('=').append(encode ? URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8) : e.getValue());
        }
        return b.toString();
    }

    private Object referral(Req r) {
        String userId = s.user(r);
        JsonObject user = s.t("users").get(userId);
        String code = Json.str(user, "referralCode");
        String shopId = Store.firstNonBlank(s.currentShop.get(userId), "");
        if (r.is("GET", "/api/referral/eligibility")) {
            boolean eligible = false;
            for (JsonObject m : s.t("members").values()) {
                JsonObject sub = s.t("subscriptions").get(Json.str(m, "shopId"));
                boolean active = sub != null && (Json.str(sub, "endDate") == null || Json.lng(sub, "endDate", 0) > Store.now());
                eligible |= userId.equals(Json.str(m, "userId")) && "OWNER".equals(Json.str(m, "role")) && s.approved(m) && active;
            }
            return Json.obj("eligible", eligible, "code", eligible ? code : null, "status", eligible ? "active" : "ineligible");
        }
        if (r.is("GET", "/api/referral/me")) {
            return Json.obj("code", code, "shareLink", s.baseUrl + "/register?ref=" + code, "account", account(userId, shopId),
                "currentRate", 0.2, "nextRate", 0.25, "ordersToNextRate", 5);
        }
        if (r.is("GET", "/api/referral/records")) return new JsonArray();
        if (r.is("GET", "/api/referral/withdrawals")) {
            JsonArray out = new JsonArray();
            for (JsonObject w : s.t("withdrawals").values()) {
                if (userId.equals(Json.str(w, "userId"))) out.add(w);
            }
            return out;
        }
        if (r.is("POST", "/api/referral/withdrawals")) {
            double amount = Json.num(r.obj(), "amount", 0);
            if (amount <= 0) throw Req.fail(400, "提现金额必须大于 0");
            throw Req.fail(400, "可提现余额不足");
        }
        return null;
    }

    private JsonObject account(String userId, String shopId) {
        return Json.obj("id", "account-" + userId, "userId", userId, "shopId", shopId, "availableBalance", 0.0,
            "pendingBalance", 0.0, "withdrawnAmount", 0.0, "totalCommission", 0.0, "successfulReferralOrders", 0,
            "createdAt", SEEDED_AT, "updatedAt", SEEDED_AT);
    }

    private JsonObject usage(String shopId, boolean paid) {
        int max = paid ? -1 : FREE_LIMIT;
        int employees = 0;
        for (JsonObject m : s.rows("members", shopId)) employees += s.approved(m) ? 1 : 0;
        return Json.obj("productsCount", live("products", shopId), "customersCount", live("customers", shopId),
            "ordersThisMonth", live("orders", shopId), "employeesCount", employees,
            "maxProducts", max, "maxCustomers", max, "maxOrdersPerMonth", max, "maxEmployees", paid ? -1 : 1);
    }

    private int live(String table, String shopId) {
        int n = 0;
        for (JsonObject row : s.rows(table, shopId)) n += Json.bool(row, "isDeleted", false) ? 0 : 1;
        return n;
    }

    /** Gives a shop a plan (by id or name) from now, or removes it (null). Called by StubServer.setPlan only. */
    static void setPlan(Store s, String shopId, String planName) {
        if (planName == null) {
            s.t("subscriptions").remove(shopId);
            return;
        }
        JsonObject plan = find(planName);
        if (plan == null) throw new IllegalArgumentException("unknown plan: " + planName);
        long now = Store.now();
        long days = Json.lng(plan, "durationDays", 0);
        s.t("subscriptions").put(shopId, Json.obj("id", Store.id(), "shopId", shopId, "planId", Json.str(plan, "id"),
            "status", "active", "startDate", now, "endDate", days > 0 ? now + days * DAY : null, "autoRenew", false,
            "paymentId", null, "activatedBy", "test", "activationNote", null, "createdAt", now, "updatedAt", now));
    }

    private static JsonObject find(String idOrName) {
        for (JsonObject p : PLANS) {
            if (Json.str(p, "id").equals(idOrName) || Json.str(p, "name").equals(idOrName)) return p;
        }
        return null;
    }

    private static JsonObject plan(String id, String name, String displayName, int days, double price, int sortOrder) {
        return Json.obj("id", id, "name", name, "displayName", displayName, "description", displayName, "durationDays", days,
            "price", price, "originalPrice", price, "maxProducts", -1, "maxCustomers", -1, "maxOrdersPerMonth", -1,
            "maxEmployees", -1, "features", List.of("不限商品数量", "不限客户数量", "不限订单数量"), "isActive", true,
            "sortOrder", sortOrder, "createdAt", SEEDED_AT, "updatedAt", SEEDED_AT);
    }
}
