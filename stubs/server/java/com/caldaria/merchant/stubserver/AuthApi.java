// Stand-in for the app's backend (not part of the app): used by the tests and the start command.
// /api/auth/...: accounts, passwords, tokens and their refresh, SMS/e-mail codes, WeChat binding.
package com.caldaria.merchant.stubserver;

import com.google.gson.JsonObject;

final class AuthApi implements StubServer.Handler {
    private static final long SMS_CODE_LIFETIME = 600_000L;
    private static final long EMAIL_CODE_LIFETIME = 300_000L;
    private static final String[] PROFILE_FIELDS = {"displayName", "businessName", "phone", "avatarUrl", "realName", "position"};
    private final Store s;

    AuthApi(Store s) {
        this.s = s;
    }

    @Override
    public Object handle(Req r) {
        if (!r.under("/api/auth")) return null;
        JsonObject b = r.obj();
        if (r.is("POST", "/api/auth/login")) {
            String account = Json.str(b, "email", "").trim();
            JsonObject user = byEmail(account);
            if (user == null) user = byPhone(digits(account));
            if (user == null || !s.checkPassword(id(user), Json.str(b, "password"))) throw Req.fail(401, "账号或密码错误");
            return auth(user);
        }
        if (r.is("POST", "/api/auth/register")) return register(b);
        if (r.is("POST", "/api/auth/sms/send-register-code")) {
            String phone = requirePhone(b);
            if (byPhone(phone) != null) throw Req.fail(409, "该手机号已注册");
            return smsSent(phone);
        }
        if (r.is("POST", "/api/auth/sms/send-login-code")) {
            String phone = requirePhone(b);
            if (byPhone(phone) == null) throw Req.fail(404, "该手机号未注册");
            return smsSent(phone);
        }
        if (r.is("POST", "/api/auth/login-by-phone-code")) {
            String phone = requirePhone(b);
            s.checkCode(phone, Json.str(b, "verifyCode"));
            JsonObject user = byPhone(phone);
            if (user == null) throw Req.fail(404, "该手机号未注册");
            return auth(user);
        }
        if (r.is("POST", "/api/auth/sms/send-reset-code")) {
            JsonObject user = byEmailAndPhone(b);
            if (user == null) throw Req.fail(400, "邮箱或手机号不正确");
            return smsSent(digits(Json.str(user, "phone")));
        }
        if (r.is("POST", "/api/auth/reset-password")) {
            JsonObject user = byEmailAndPhone(b);
            if (user == null) throw Req.fail(404, "账号不存在");
            newPassword(user, b);
            return ok();
        }
        if (r.is("POST", "/api/auth/reset-password-by-sms")) {
            JsonObject user = byEmailAndPhone(b);
            if (user == null) throw Req.fail(400, "邮箱或手机号不正确");
            s.checkCode(digits(Json.str(user, "phone")), Json.str(b, "verifyCode"));
            newPassword(user, b);
            return ok();
        }
        if (r.is("POST", "/api/auth/email/send-reset-code")) {
            JsonObject user = byEmail(Json.str(b, "email", ""));
            if (user == null) throw Req.fail(400, "邮箱不正确");
            String email = Json.str(user, "email").toLowerCase();
            s.issueCode(email, EMAIL_CODE_LIFETIME);
            return Json.obj("message", "验证码已发送", "maskedEmail", maskEmail(email),
                "expiresInSeconds", EMAIL_CODE_LIFETIME / 1000, "resendAfterSeconds", 60);
        }
        if (r.is("POST", "/api/auth/reset-password-by-email")) {
            JsonObject user = byEmail(Json.str(b, "email", ""));
            if (user == null) throw Req.fail(400, "邮箱不正确");
            s.checkCode(Json.str(user, "email").toLowerCase(), Json.str(b, "verifyCode"));
            newPassword(user, b);
            return ok();
        }
        if (r.is("POST", "/api/auth/refresh")) {
            Store.Token old = s.refreshTokens.get(Json.str(b, "refreshToken", ""));
            if (old == null || old.revoked || old.issuedAt + Store.REFRESH_LIFETIME < Store.now()
                || !s.t("users").containsKey(old.userId)) {
                throw Req.fail(401, "登录已过期，请重新登录");
            }
            String device = s.tokenDevice.get(old.access);
            s.dropToken(old);
            JsonObject answer = auth(s.t("users").get(old.userId));
            if (device != null) s.tokenDevice.put(Json.str(answer, "accessToken"), device);
            return answer;
        }
        if (r.is("POST", "/api/auth/logout")) {
            Store.Token byRefresh = s.refreshTokens.get(Json.str(b, "refreshToken", ""));
            if (byRefresh != null) s.dropToken(byRefresh);
            try {
                s.dropToken(s.session(r));
            } catch (Req.ApiError notLoggedIn) {
                // logging out without a valid token is fine
            }
            return ok();
        }

        Object signIn = wechatSignIn(r, b);
        if (signIn != null) return signIn;

        // ---- calls that need a signed-in user ----
        String userId = s.user(r);
        JsonObject me = s.t("users").get(userId);
        if (r.is("GET", "/api/auth/me")) return me;
        if (r.is("PUT", "/api/auth/profile")) {
            for (String field : PROFILE_FIELDS) {
                if (b.has(field)) me.add(field, b.get(field));
            }
            return me;
        }
        if (r.is("POST", "/api/auth/setPassword")) {
            newPassword(me, b);
            return ok();
        }
        if (r.is("POST", "/api/auth/change-password")) {
            if (!s.checkPassword(userId, Json.str(b, "oldPassword"))) throw Req.fail(401, "当前密码错误");
            newPassword(me, b);
            return ok();
        }
        if (r.is("POST", "/api/auth/delete-account")) {
            if (Json.str(b, "confirmation", "").isBlank()) throw Req.fail(400, "请确认注销");
            s.t("users").remove(userId);
            s.passwords.remove(userId);
            s.currentShop.remove(userId);
            s.dropTokensOf(userId);
            s.wechat.values().removeIf(userId::equals);
            s.t("members").values().removeIf(m -> userId.equals(Json.str(m, "userId")));
            return ok();
        }
        if (r.is("POST", "/api/auth/wechat/bind")) {
            String openId = openId(b);
            String owner = s.wechat.get(openId);
            if (owner != null && !owner.equals(userId)) throw Req.fail(409, "该微信已绑定其他账号");
            s.wechat.put(openId, userId);
            return Json.obj("success", true, "nickname", "微信用户");
        }
        if (r.is("POST", "/api/auth/wechat/unbind")) {
            s.wechat.values().removeIf(userId::equals);
            return ok();
        }
        if (r.is("GET", "/api/auth/wechat/status")) {
            return Json.obj("bound", s.wechat.containsValue(userId), "hasPassword", s.passwords.containsKey(userId));
        }
        if (r.is("POST", "/api/auth/wechat/qr/confirm-account")) {
            if (Json.str(b, "state", "").isBlank()) throw Req.fail(400, "二维码已失效");
            return ok();
        }
        return null;
    }

    /** WeChat sign-in: the calls that come before a user token exists. */
    private Object wechatSignIn(Req r, JsonObject b) {
        if (r.is("POST", "/api/auth/wechat/login") || r.is("POST", "/api/auth/wechat")) {
            String openId = openId(b);
            String userId = s.wechat.get(openId);
            if (userId == null || !s.t("users").containsKey(userId)) {
                return Json.obj("success", true, "needSetup", true,
                    "wechatInfo", Json.obj("openId", openId, "unionId", null, "nickname", "微信用户", "avatarUrl", null));
            }
            JsonObject answer = auth(s.t("users").get(userId));
            answer.addProperty("success", true);
            answer.addProperty("needSetup", false);
            return answer;
        }
        if (r.is("POST", "/api/auth/wechat/bindAndLogin")) {
            JsonObject user = byEmail(Json.str(b, "email", ""));
            if (user == null || !s.checkPassword(id(user), Json.str(b, "password"))) throw Req.fail(401, "账号或密码错误");
            String openId = Json.str(Json.object(b, "wechatInfo"), "openId");
            if (openId == null) throw Req.fail(400, "缺少微信信息");
            String owner = s.wechat.get(openId);
            if (owner != null && !owner.equals(id(user))) throw Req.fail(409, "该微信已绑定其他账号");
            s.wechat.put(openId, id(user));
            return auth(user);
        }
        if (r.is("POST", "/api/auth/wechat/createUser")) {
            JsonObject info = Json.object(b, "wechatInfo");
            String openId = Json.str(info, "openId");
            if (openId == null) throw Req.fail(400, "缺少微信信息");
            if (!Json.bool(b, "confirmedCreate", false)) throw Req.fail(400, "请确认创建新账号");
            if (s.wechat.containsKey(openId)) throw Req.fail(409, "该微信已绑定账号");
            JsonObject user = newUser("", Json.str(b, "displayName", Json.str(info, "nickname", "微信用户")), null, null);
            user.addProperty("avatarUrl", Json.str(info, "avatarUrl"));
            s.wechat.put(openId, id(user));
            return auth(user);
        }
        return null;
    }

    private Object register(JsonObject b) {
        String email = Json.str(b, "email", "").trim().toLowerCase();
        String phone = digits(Json.str(b, "phone"));
        if (email.isEmpty() && phone.isEmpty()) throw Req.fail(400, "请输入邮箱");
        if (!email.isEmpty() && byEmail(email) != null) throw Req.fail(409, "该邮箱已注册");
        if (!phone.isEmpty() && byPhone(phone) != null) throw Req.fail(409, "该手机号已注册");
        checkPasswordRule(Json.str(b, "password"));
        String referrer = null;
        String referralCode = Json.str(b, "referralCode");
        if (referralCode != null && !referralCode.isBlank()) {
            for (JsonObject u : s.t("users").values()) {
                if (referralCode.trim().equalsIgnoreCase(Json.str(u, "referralCode"))) referrer = id(u);
            }
            if (referrer == null) throw Req.fail(400, "推荐码无效");
        }
        s.checkCode(phone.isEmpty() ? email : phone, Json.str(b, "verifyCode"));
        JsonObject user = newUser(email, Json.str(b, "displayName"), phone.isEmpty() ? null : phone, Json.str(b, "businessName"));
        s.setPassword(id(user), Json.str(b, "password"));
        if (referrer != null) s.t("referrals").put(id(user), Json.obj("userId", id(user), "referrerUserId", referrer, "createdAt", Store.now()));
        return auth(user);
    }

    private JsonObject newUser(String email, String displayName, String phone, String businessName) {
        String id = Store.id();
        JsonObject user = Json.obj("id", id, "email", email, "displayName", displayName, "avatarUrl", null,
            "phone", phone, "businessName", businessName, "realName", null, "position", "",
            "createdAt", Store.now(), "referralCode", s.randomCode(8));
        s.t("users").put(id, user);
        return user;
    }

    private JsonObject auth(JsonObject user) {
        Store.Token token = s.issueToken(id(user));
        boolean hasShop = false;
        for (JsonObject m : s.t("members").values()) {
            if (id(user).equals(Json.str(m, "userId")) && s.approved(m)) hasShop = true;
        }
        return Json.obj("user", user, "accessToken", token.access, "refreshToken", token.refresh,
            "expiresAt", token.expiresAt, "hasShop", hasShop);
    }

    private JsonObject smsSent(String phone) {
        s.issueCode(phone, SMS_CODE_LIFETIME);
        String masked = phone.length() >= 7 ? phone.substring(0, 3) + "****" + phone.substring(phone.length() - 4) : phone;
        return Json.obj("message", "验证码已发送", "maskedPhone", masked,
            "expiresInSeconds", SMS_CODE_LIFETIME / 1000, "resendAfterSeconds", 60);
    }

    private void newPassword(JsonObject user, JsonObject b) {
        String password = Json.str(b, "newPassword");
        checkPasswordRule(password);
        s.setPassword(id(user), password);
    }

    private static void checkPasswordRule(String password) {
        if (password == null || password.length() < 6) throw Req.fail(400, "密码至少需要6位");
    }

    private JsonObject byEmail(String email) {
        if (email == null || email.isBlank()) return null;
        for (JsonObject u : s.t("users").values()) {
            if (email.trim().equalsIgnoreCase(Json.str(u, "email"))) return u;
        }
        return null;
    }

    private JsonObject byPhone(String phone) {
        if (phone == null || phone.isEmpty()) return null;
        for (JsonObject u : s.t("users").values()) {
            if (phone.equals(digits(Json.str(u, "phone")))) return u;
        }
        return null;
    }

    private JsonObject byEmailAndPhone(JsonObject b) {
        String phone = digits(Json.str(b, "phone"));
        String email = Json.str(b, "email", "");
        // The app's SMS reset sends the phone alone; an email, when given, must belong to it.
        JsonObject user = email.isBlank() ? byPhone(phone) : byEmail(email);
        return user != null && !phone.isEmpty() && phone.equals(digits(Json.str(user, "phone"))) ? user : null;
    }

    private static String requirePhone(JsonObject b) {
        String phone = digits(Json.str(b, "phone"));
        if (phone.isEmpty()) throw Req.fail(400, "请输入手机号");
        return phone;
    }

    /** The stand-in has no WeChat: the sign-in code itself names the WeChat account. */
    private static String openId(JsonObject b) {
        String code = Json.str(b, "code", "");
        if (code.isBlank()) throw Req.fail(400, "缺少微信授权码");
        return "openid-" + code.trim();
    }

    static String digits(String text) {
        return text == null ? "" : text.replaceAll("\\D", "");
    }

    private static String maskEmail(String email) {
        int at = email.indexOf('@');
        return at <= 1 ? email : email.charAt(0) + "***" + email.substring(at);
    }

    private static String id(JsonObject user) {
        return Json.str(user, "id");
    }

    static JsonObject ok() {
        return Json.obj("success", true);
    }
}
