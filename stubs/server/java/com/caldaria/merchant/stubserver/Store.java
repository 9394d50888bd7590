// Stand-in for the app's backend (not part of the app): used by the tests and the start command.
// Everything the stand-in keeps, in memory: tables of JSON rows, accounts, tokens, codes; plus the
// checks every authenticated call shares (who is calling, which shop it acts for).
package com.caldaria.merchant.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

final class Store {
    static final class Token {
        final String userId;
        final String access;
        final String refresh;
        final long issuedAt;
        final long expiresAt;
        boolean revoked;

        Token(String userId, String access, String refresh, long issuedAt, long expiresAt) {
            this.userId = userId;
            this.access = access;
            this.refresh = refresh;
            this.issuedAt = issuedAt;
            this.expiresAt = expiresAt;
        }
    }

    static final class Code {
        final String code;
        final long expiresAt;

        Code(String code, long expiresAt) {
            this.code = code;
            this.expiresAt = expiresAt;
        }
    }

    static final long REFRESH_LIFETIME = 30L * 24 * 3600 * 1000;

    private final Map<String, Map<String, JsonObject>> tables = new HashMap<>();
    final Map<String, String> passwords = new HashMap<>();      // userId -> salt$sha256
    final Map<String, Token> accessTokens = new HashMap<>();
    final Map<String, Token> refreshTokens = new HashMap<>();
    final Map<String, Code> codes = new HashMap<>();            // phone digits or lower-case email
    final Map<String, String> lastCodes = new HashMap<>();
    final Map<String, String> currentShop = new HashMap<>();    // userId -> shopId
    final Map<String, String> wechat = new HashMap<>();         // openId -> userId
    final Map<String, String> tokenDevice = new HashMap<>();    // access token -> device session id
    final Map<String, byte[]> files = new HashMap<>();          // served path -> bytes
    final Map<String, String> fileTypes = new HashMap<>();
    final Map<String, JsonObject> operations = new HashMap<>(); // stock adjust operationId -> answer
    long accessLifetime = 2L * 3600 * 1000;
    String baseUrl = "";
    private final SecureRandom random = new SecureRandom();

    static long now() {
        return System.currentTimeMillis();
    }

    static String id() {
        return UUID.randomUUID().toString();
    }

    Map<String, JsonObject> t(String table) {
        return tables.computeIfAbsent(table, k -> new LinkedHashMap<>());
    }

    /** Rows of a table that belong to a shop (by shopId or shop_id). */
    List<JsonObject> rows(String table, String shopId) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject row : t(table).values()) {
            if (shopId.equals(Json.str(row, "shopId")) || shopId.equals(Json.str(row, "shop_id"))) out.add(row);
        }
        return out;
    }

    /** A shop's row by id, or null when missing or in another shop. */
    JsonObject row(String table, String shopId, String id) {
        JsonObject row = id == null ? null : t(table).get(id);
        if (row == null) return null;
        return shopId.equals(Json.str(row, "shopId")) || shopId.equals(Json.str(row, "shop_id")) ? row : null;
    }

    String randomDigits(int n) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < n; i++) b.append(random.nextInt(10));
        return b.toString();
    }

    String randomCode(int n) {
        String letters = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < n; i++) b.append(letters.charAt(random.nextInt(letters.length())));
        return b.toString();
    }

    // ---- passwords, tokens, codes ----

    void setPassword(String userId, String password) {
        byte[] salt = new byte[16];
        random.nextBytes(salt);
        String s = HexFormat.of().formatHex(salt);
        passwords.put(userId, s + "$" + digest("SHA-256", s + password));
    }

    boolean checkPassword(String userId, String password) {
        String stored = passwords.get(userId);
        if (stored == null || password == null) return false;
        int cut = stored.indexOf('$');
        return MessageDigest.isEqual(
            stored.substring(cut + 1).getBytes(StandardCharsets.UTF_8),
            digest("SHA-256", stored.substring(0, cut) + password).getBytes(StandardCharsets.UTF_8));
    }

    /** The hex digest of the text by the algorithm: "SHA-256" for passwords, "MD5" for WeChat Pay's sign. */
    static String digest(String algorithm, String text) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance(algorithm).digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    Token issueToken(String userId) {
        byte[] a = new byte[24];
        byte[] r = new byte[24];
        random.nextBytes(a);
        random.nextBytes(r);
        long now = now();
        Token token = new Token(userId, HexFormat.of().formatHex(a), HexFormat.of().formatHex(r), now, now + accessLifetime);
        accessTokens.put(token.access, token);
        refreshTokens.put(token.refresh, token);
        return token;
    }

    void dropToken(Token token) {
        accessTokens.remove(token.access);
        refreshTokens.remove(token.refresh);
        tokenDevice.remove(token.access);
    }

    void dropTokensOf(String userId) {
        for (Token token : new ArrayList<>(accessTokens.values())) {
            if (token.userId.equals(userId)) dropToken(token);
        }
    }

    String issueCode(String target, long lifetimeMillis) {
        String code = randomDigits(6);
        codes.put(target, new Code(code, now() + lifetimeMillis));
        lastCodes.put(target, code);
        return code;
    }

    /** Consumes a matching, unexpired code for the target; a wrong one answers 400. */
    void checkCode(String target, String code) {
        Code stored = target == null ? null : codes.get(target);
        if (stored == null || code == null || stored.expiresAt < now() || !stored.code.equals(code.trim())) {
            throw Req.fail(400, "验证码错误或已过期");
        }
        codes.remove(target);
    }

    // ---- who is calling, for which shop ----

    /** The caller's token, revoked ones included; 401 when missing, unknown or expired. */
    Token session(Req r) {
        String auth = r.header("Authorization");
        Token token = null;
        if (auth != null && auth.regionMatches(true, 0, "Bearer ", 0, 7)) {
            token = accessTokens.get(auth.substring(7).trim());
        }
        if (token == null || token.expiresAt < now() || !t("users").containsKey(token.userId)) {
            throw Req.fail(401, "未登录或登录已过期");
        }
        return token;
    }

    /** The calling user's id; 401 when the token is missing, unknown, expired or revoked. */
    String user(Req r) {
        Token token = session(r);
        if (token.revoked) throw Req.fail(401, "该设备已被移除登录，请重新登录");
        return token.userId;
    }

    JsonObject member(String shopId, String userId) {
        for (JsonObject m : t("members").values()) {
            if (shopId.equals(Json.str(m, "shopId")) && userId.equals(Json.str(m, "userId"))) return m;
        }
        return null;
    }

    boolean approved(JsonObject member) {
        return member != null && "APPROVED".equals(Json.str(member, "status"));
    }

    /**
     * The shop a call acts for: query shopId (or shop_id / merchant_id), then the X-Heji-Shop-Id
     * header, then the shop the user last switched to. The caller must be an approved member.
     */
    String shop(Req r) {
        String userId = user(r);
        String shopId = firstNonBlank(r.q("shopId"), r.q("shop_id"), r.q("merchant_id"),
            r.header("X-Heji-Shop-Id"), currentShop.get(userId));
        if (shopId == null) throw Req.fail(403, "尚未创建或加入店铺");
        if (!approved(member(shopId, userId))) throw Req.fail(403, "无权访问该店铺");
        return shopId;
    }

    /** Like shop(r), and the member must hold one of the given roles. */
    String shopAs(Req r, String... roles) {
        String shopId = shop(r);
        String role = Json.str(member(shopId, user(r)), "role");
        for (String allowed : roles) {
            if (allowed.equals(role)) return shopId;
        }
        throw Req.fail(403, "没有权限执行此操作");
    }

    static String firstNonBlank(String... values) {
        for (String v : values) {
            if (v != null && !v.isBlank()) return v.trim();
        }
        return null;
    }

    String displayName(String userId) {
        JsonObject user = t("users").get(userId);
        return user == null ? "" : Json.str(user, "displayName", Json.str(user, "email", ""));
    }

    // ---- audit log ----

    void audit(String shopId, String userId, String entityType, String entityId, String entityName, String action, String summary) {
        JsonObject entry = Json.obj("id", id(), "shopId", shopId, "entityType", entityType, "entityId", entityId,
            "entityName", entityName, "action", action, "summary", summary,
            "operatorName", userId == null ? "" : displayName(userId), "deviceName", null, "platform", null,
            "occurredAt", now());
        t("auditLogs").put(Json.str(entry, "id"), entry);
    }

    static JsonArray list(List<JsonObject> rows) {
        JsonArray a = new JsonArray();
        rows.forEach(a::add);
        return a;
    }
}
