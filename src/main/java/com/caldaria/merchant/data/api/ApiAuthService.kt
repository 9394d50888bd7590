/*
 * Wraps the backend's account endpoints (email and phone-code login, registration, WeChat sign-in
 * and binding, password changes and resets, profile, token refresh, logout, account deletion) as
 * suspend functions. Each one builds a JSON body with org.json, runs a blocking OkHttp call
 * through the shared ApiConfig.httpClient on Dispatchers.IO, and returns a Result instead of
 * throwing. Successful bodies go through parseUser or parseAuthResponse. Failed bodies go through
 * parseError, and some methods then replace that text by status code. Every call that receives a
 * new access token writes the access token, refresh token and expiry into ApiConfig's shared
 * fields before returning success.
 */
package com.caldaria.merchant.data.api

import android.util.Log
import com.caldaria.merchant.auth.data.model.AuthToken
import com.caldaria.merchant.auth.data.model.RegisterRequest
import com.caldaria.merchant.auth.data.model.User
import com.caldaria.merchant.auth.utils.AuthErrorMessages
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.time.Instant
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * 认证 API 服务
 */
@Singleton
class ApiAuthService @Inject constructor() {

    companion object {
        private const val TAG = "ApiAuthService"
        /**
         * Media type for every JSON body built here; internal visibility lets other classes in the
         * module reuse the same value.
         */
        internal val JSON = "application/json; charset=utf-8".toMediaType()
    }

    /**
     * 账号密码登录
     */
    suspend fun loginWithEmail(email: String, password: String): Result<AuthResponse> = withContext(Dispatchers.IO) {
        // withContext(Dispatchers.IO) keeps the blocking execute() off the caller's dispatcher.
        // Any Exception thrown in this block, including JSON parsing errors, ends up as
        // Result.failure, so the caller only has to inspect the Result.
        try {
            Log.d(TAG, "开始账号登录")

            // The email is only trimmed here, while registerWithEmail also lowercases it. The
            // password goes out untouched, so any leading or trailing spaces count as part of it.
            val requestBody = JSONObject().apply {
                put("email", email.trim())
                put("password", password)
            }

            val request = Request.Builder()
                .url("https://api.merchant.example/api/auth/login")
                .post(requestBody.toString().toRequestBody(JSON))
                .build()

            // execute() blocks until headers arrive. An OkHttp body can be consumed only once, so
            // the string is read a single time and kept for both the success parser and
            // parseError.
            val response = ApiConfig.httpClient.newCall(request).execute()
            val responseBody = response.body?.string()

            // Both conditions must hold. A 2xx response with no body falls into the error branch,
            // where parseError(null) yields its generic request-failed text.
            if (response.isSuccessful && responseBody != null) {
                val json = JSONObject(responseBody)
                // parseAuthResponse throws JSONException if user, accessToken, refreshToken or
                // expiresAt is missing. Because the token assignments below come after it, a
                // malformed reply stores nothing and the catch-all turns it into a failure.
                val authResponse = parseAuthResponse(json)

                // 保存 Token
                ApiConfig.accessToken = authResponse.token.accessToken
                ApiConfig.refreshToken = authResponse.token.refreshToken
                // expiresAt is stored exactly as the server's long, with no unit conversion or
                // clock adjustment here.
                ApiConfig.tokenExpiresAt = authResponse.token.expiresAt

                Log.d(TAG, "登录成功: ${authResponse.user.email}")
                Result.success(authResponse)
            } else {
                // The server's error text is read first, then overridden for 401, 400 and 500. Any
                // other status keeps the server text; for example, 429 with {"error":"slow down"}
                // fails with "slow down".
                var errorMessage = parseError(responseBody)

                // 针对不同错误码提供友好提示
                errorMessage = when (response.code) {
                    401 -> "账号或密码错误"
                    400 -> "请求格式错误，请检查输入信息"
                    500 -> "服务器错误，请稍后重试"
                    0 -> "网络连接失败，请检查网络设置"
                    else -> errorMessage
                }

                Log.e(TAG, "登录失败: $errorMessage (code: ${response.code})")
                Result.failure(Exception(errorMessage))
            }
        } catch (e: SocketTimeoutException) {
            // These specific network catches must stay ahead of catch (e: Exception). Otherwise
            // the general clause would take them first and they could never be reached.
            Log.e(TAG, "登录超时", e)
            Result.failure(Exception("连接超时，请检查网络设置"))
        } catch (e: UnknownHostException) {
            Log.e(TAG, "无法解析主机", e)
            Result.failure(Exception("无法连接到服务器，请检查网络设置"))
        } catch (e: ConnectException) {
            Log.e(TAG, "连接被拒绝", e)
            Result.failure(Exception("无法连接到服务器，请稍后重试"))
        } catch (e: Exception) {
            Log.e(TAG, "登录异常: ${e.message}", e)
            // Other exceptions are sorted by a case-insensitive substring of their message. A
            // message containing "Connection closed" gets the connection-closed text, one
            // containing "timeout" gets the timeout text, and anything else is appended after the
            // login-failed prefix, or replaced by the unknown-error text when the message is null.
            Result.failure(Exception(when {
                e.message?.contains("connection closed", ignoreCase = true) == true -> "连接已关闭，请检查网络设置"
                e.message?.contains("timeout", ignoreCase = true) == true -> "请求超时，请稍后重试"
                else -> "登录失败: ${e.message ?: "未知错误"}"
            }))
        }
    }

    /**
     * 注册账号
     */
    suspend fun registerWithEmail(request: RegisterRequest): Result<AuthResponse> = withContext(Dispatchers.IO) {
        try {
            Log.d(TAG, "开始注册")
            val normalizedEmail = request.email.trim().lowercase()

            val requestBody = JSONObject().apply {
                put("email", normalizedEmail)
                put("password", request.password)
                // Null optional fields are left out of the JSON entirely rather than sent as null,
                // but empty strings are still sent as they are.
                request.displayName?.let { put("displayName", it) }
                request.businessName?.let { put("businessName", it) }
                request.phone?.let { put("phone", it) }
                // A blank referral code is dropped and any other is trimmed; "  AB12 " is sent as
                // "AB12", and "   " is omitted.
                request.referralCode?.takeIf { it.isNotBlank() }?.let { put("referralCode", it.trim()) }
                // The verification code is always included, trimmed, whatever the optional fields
                // contain.
                put("verifyCode", request.verifyCode.trim())
            }

            val httpRequest = Request.Builder()
                .url("https://api.merchant.example/api/auth/register")
                .post(requestBody.toString().toRequestBody(JSON))
                .build()

            val response = ApiConfig.httpClient.newCall(httpRequest).execute()
            val responseBody = response.body?.string()

            if (response.isSuccessful && responseBody != null) {
                val json = JSONObject(responseBody)
                val authResponse = parseAuthResponse(json)

                // 保存 Token
                ApiConfig.accessToken = authResponse.token.accessToken
                ApiConfig.refreshToken = authResponse.token.refreshToken
                ApiConfig.tokenExpiresAt = authResponse.token.expiresAt

                Log.d(TAG, "注册成功")
                Result.success(authResponse)
            } else {
                val apiMessage = parseError(responseBody)
                // Unlike login, registration passes both the parsed server text and the status
                // code to AuthErrorMessages.getRegisterApiErrorMessage and uses whatever it
                // returns as the failure message.
                val errorMessage = AuthErrorMessages.getRegisterApiErrorMessage(apiMessage, response.code)
                Log.e(TAG, "注册失败: $errorMessage (code: ${response.code})")
                Result.failure(Exception(errorMessage))
            }
        } catch (e: SocketTimeoutException) {
            // Same transport-exception mapping and ordering as loginWithEmail; only the log text
            // differs.
            Log.e(TAG, "注册超时", e)
            Result.failure(Exception("连接超时，请检查网络设置"))
        } catch (e: UnknownHostException) {
            Log.e(TAG, "无法解析主机", e)
            Result.failure(Exception("无法连接到服务器，请检查网络设置"))
        } catch (e: ConnectException) {
            Log.e(TAG, "连接被拒绝", e)
            Result.failure(Exception("无法连接到服务器，请稍后重试"))
        } catch (e: Exception) {
            Log.e(TAG, "注册异常: ${e.message}", e)
            Result.failure(Exception(when {
                // Same message-substring classification as loginWithEmail, with the
                // registration-failed prefix in the fallback.
                e.message?.contains("connection closed", ignoreCase = true) == true -> "连接已关闭，请检查网络设置"
                e.message?.contains("timeout", ignoreCase = true) == true -> "请求超时，请稍后重试"
                else -> "注册失败: ${e.message ?: "未知错误"}"
            }))
        }
    }

    // ==================== 手机验证码 ====================

    suspend fun sendRegisterCode(phone: String): Result<SendResetPasswordCodeResponse> =
        sendPhoneAuthCode("sms/send-register-code", phone)

    /**
     * Both public senders delegate to sendPhoneAuthCode and differ only in the path segment. They
     * reuse SendResetPasswordCodeResponse as their result type.
     */
    suspend fun sendLoginCode(phone: String): Result<SendResetPasswordCodeResponse> =
        sendPhoneAuthCode("sms/send-login-code", phone)

    /**
     * path is appended directly after /api/auth/ with no encoding, so callers pass a relative
     * segment such as "sms/send-login-code".
     */
    private suspend fun sendPhoneAuthCode(
        path: String,
        phone: String
    ): Result<SendResetPasswordCodeResponse> = withContext(Dispatchers.IO) {
        try {
            val requestBody = JSONObject().apply {
                // Every non-digit character is stripped, so "+12 34-56" is sent as "123456".
                // loginByPhoneCode strips the number the same way, so both endpoints see identical
                // digits.
                put("phone", phone.filter { it.isDigit() })
            }

            val request = Request.Builder()
                .url("https://api.merchant.example/api/auth/$path")
                .post(requestBody.toString().toRequestBody(JSON))
                .build()

            val response = ApiConfig.httpClient.newCall(request).execute()
            val responseBody = response.body?.string()

            if (response.isSuccessful && responseBody != null) {
                val json = JSONObject(responseBody)
                // Missing fields fall back to defaults: the sent-message text, an empty
                // maskedPhone (optString without a default gives ""), a 600-second expiry and a
                // 60-second resend wait.
                Result.success(
                    SendResetPasswordCodeResponse(
                        message = json.optString("message", "验证码已发送"),
                        maskedPhone = json.optString("maskedPhone"),
                        expiresInSeconds = json.optInt("expiresInSeconds", 600),
                        resendAfterSeconds = json.optInt("resendAfterSeconds", 60)
                    )
                )
            } else {
                // No status-code mapping here; the failure carries parseError's result directly.
                Result.failure(Exception(parseError(responseBody)))
            }
        } catch (e: Exception) {
            // Every exception, network or parsing, gets the same send-failed prefix plus its own
            // message. Timeouts and DNS errors are not told apart as they are in the login path.
            Log.e(TAG, "发送验证码异常: ${e.message}", e)
            Result.failure(Exception("验证码发送失败: ${e.message ?: "未知错误"}"))
        }
    }

    /**
     * The phone is normalized to digits and the code trimmed, matching what sendPhoneAuthCode sent
     * for the same input.
     */
    suspend fun loginByPhoneCode(phone: String, verifyCode: String): Result<AuthResponse> =
        withContext(Dispatchers.IO) {
            try {
                val body = JSONObject().apply {
                    put("phone", phone.filter { it.isDigit() })
                    put("verifyCode", verifyCode.trim())
                }.toString()
                val response = ApiConfig.httpClient.newCall(
                    Request.Builder()
                        .url("https://api.merchant.example/api/auth/login-by-phone-code")
                        .post(body.toRequestBody(JSON))
                        .build()
                ).execute()
                val text = response.body?.string()
                // Success is judged by status alone. A null body becomes "", and JSONObject("")
                // throws JSONException; the catch below turns that into a failure carrying the
                // exception's message.
                if (response.isSuccessful) {
                    val authResponse = parseAuthResponse(JSONObject(text ?: ""))

                    // 保存 Token
                    ApiConfig.accessToken = authResponse.token.accessToken
                    ApiConfig.refreshToken = authResponse.token.refreshToken
                    ApiConfig.tokenExpiresAt = authResponse.token.expiresAt

                    Result.success(authResponse)
                } else {
                    // parseError already substitutes generic text for a null or blank body. The
                    // ifBlank fallback therefore applies only when the server's error field is
                    // present but blank.
                    Result.failure(Exception(parseError(text).ifBlank { "验证码登录失败" }))
                }
            } catch (e: Exception) {
                // Unlike the other login paths, nothing is logged here; the exception message, or
                // the fixed fallback when it is null, becomes the failure text.
                Result.failure(Exception(e.message ?: "验证码登录失败"))
            }
        }

    /**
     * 微信登录 - 用code换取用户信息
     */
    suspend fun loginWithWeChatCode(
        code: String
    ): Result<WeChatLoginResponse> = withContext(Dispatchers.IO) {
        try {
            val requestBody = JSONObject().apply {
                put("code", code)
            }

            val request = Request.Builder()
                .url("https://api.merchant.example/api/auth/wechat/login")
                .post(requestBody.toString().toRequestBody(JSON))
                .build()

            val response = ApiConfig.httpClient.newCall(request).execute()
            val responseBody = response.body?.string()

            if (response.isSuccessful && responseBody != null) {
                val json = JSONObject(responseBody)
                // With needSetup true, no token is issued or stored. The WeChatInfo built below is
                // the value bindWeChatAndLogin and createWeChatUser take to finish the sign-in.
                if (json.optBoolean("needSetup", false)) {
                    // 新微信用户，需要先确认创建或绑定账号
                    val infoJson = json.getJSONObject("wechatInfo")
                    // openId is required, and getString throws when it is absent, which the catch
                    // turns into a failure. The other fields use optString, which gives "" when
                    // missing, and ifBlank maps that to null, so absent and blank values look the
                    // same.
                    val wechatInfo = WeChatInfo(
                        openId = infoJson.getString("openId"),
                        unionId = infoJson.optString("unionId").ifBlank { null },
                        nickname = infoJson.optString("nickname").ifBlank { null },
                        avatarUrl = infoJson.optString("avatarUrl").ifBlank { null }
                    )
                    Result.success(WeChatLoginResponse(
                        success = true,
                        needSetup = true,
                        wechatInfo = wechatInfo
                    ))
                } else {
                    // The user is nested under "user" while the token fields sit at the top level,
                    // the same layout parseAuthResponse reads. hasShop is also read from that
                    // response.
                    val user = parseUser(json.getJSONObject("user"))
                    val token = AuthToken(
                        accessToken = json.getString("accessToken"),
                        refreshToken = json.getString("refreshToken"),
                        expiresAt = json.getLong("expiresAt"),
                        userId = user.id
                    )

                    // 保存 Token
                    ApiConfig.accessToken = token.accessToken
                    ApiConfig.refreshToken = token.refreshToken
                    // Tokens are saved only on this branch, after all required fields have parsed.
                    ApiConfig.tokenExpiresAt = token.expiresAt

                    Result.success(WeChatLoginResponse(
                        success = true,
                        user = user,
                        token = token,
                        hasShop = json.optBoolean("hasShop", false)
                    ))
                }
            } else {
                Result.failure(Exception(parseError(responseBody)))
            }
        } catch (e: Exception) {
            Log.e(TAG, "微信登录异常", e)
            // The original exception is returned unchanged, so its raw message (for example
            // JSONException text) reaches the caller.
            Result.failure(e)
        }
    }

    /**
     * 绑定微信并登录 - 账号登录绑定微信
     */
    suspend fun bindWeChatAndLogin(
        email: String,
        password: String,
        wechatInfo: WeChatInfo
    ): Result<WeChatLoginResponse> = withContext(Dispatchers.IO) {
        try {
            // Optional WeChat fields that are null are omitted, so the nested object always has
            // openId plus only the fields that were known.
            val wechatJson = JSONObject().apply {
                put("openId", wechatInfo.openId)
                wechatInfo.unionId?.let { put("unionId", it) }
                wechatInfo.nickname?.let { put("nickname", it) }
                wechatInfo.avatarUrl?.let { put("avatarUrl", it) }
            }

            val requestBody = JSONObject().apply {
                put("email", email.trim())
                put("password", password)
                // The WeChat data travels as a nested object inside the credentials body, not
                // flattened beside email and password.
                put("wechatInfo", wechatJson)
            }

            val request = Request.Builder()
                .url("https://api.merchant.example/api/auth/wechat/bindAndLogin")
                .post(requestBody.toString().toRequestBody(JSON))
                .build()

            val response = ApiConfig.httpClient.newCall(request).execute()
            val responseBody = response.body?.string()

            if (response.isSuccessful && responseBody != null) {
                val json = JSONObject(responseBody)
                val user = parseUser(json.getJSONObject("user"))
                val token = AuthToken(
                    accessToken = json.getString("accessToken"),
                    refreshToken = json.getString("refreshToken"),
                    expiresAt = json.getLong("expiresAt"),
                    userId = user.id
                )

                // 保存 Token
                ApiConfig.accessToken = token.accessToken
                ApiConfig.refreshToken = token.refreshToken
                ApiConfig.tokenExpiresAt = token.expiresAt

                // hasShop is not read here and stays at its null default, so callers must handle
                // null as well as true and false.
                Result.success(WeChatLoginResponse(
                    success = true,
                    user = user,
                    token = token
                ))
            } else {
                Result.failure(Exception(parseError(responseBody)))
            }
        } catch (e: Exception) {
            Log.e(TAG, "绑定微信并登录异常", e)
            Result.failure(e)
        }
    }

    /**
     * 创建微信用户 - 首次微信登录创建新账号（需要用户确认）
     */
    suspend fun createWeChatUser(
        wechatInfo: WeChatInfo,
        displayName: String? = null
    ): Result<WeChatLoginResponse> = withContext(Dispatchers.IO) {
        try {
            Log.d(TAG, "微信创建新用户")

            val wechatJson = JSONObject().apply {
                put("openId", wechatInfo.openId)
                wechatInfo.unionId?.let { put("unionId", it) }
                wechatInfo.nickname?.let { put("nickname", it) }
                wechatInfo.avatarUrl?.let { put("avatarUrl", it) }
            }

            val requestBody = JSONObject().apply {
                put("wechatInfo", wechatJson)
                displayName?.let { put("displayName", it) }
                // confirmedCreate is sent as true on every call; the method has no path that sends
                // false.
                put("confirmedCreate", true)
            }

            val request = Request.Builder()
                .url("https://api.merchant.example/api/auth/wechat/createUser")
                .post(requestBody.toString().toRequestBody(JSON))
                .build()

            val response = ApiConfig.httpClient.newCall(request).execute()
            val responseBody = response.body?.string()

            if (response.isSuccessful && responseBody != null) {
                val json = JSONObject(responseBody)
                val user = parseUser(json.getJSONObject("user"))
                val token = AuthToken(
                    accessToken = json.getString("accessToken"),
                    refreshToken = json.getString("refreshToken"),
                    expiresAt = json.getLong("expiresAt"),
                    userId = user.id
                )

                // 保存 Token
                ApiConfig.accessToken = token.accessToken
                ApiConfig.refreshToken = token.refreshToken
                ApiConfig.tokenExpiresAt = token.expiresAt

                Log.d(TAG, "微信创建用户成功")
                // hasShop is set to false without reading it from the response.
                Result.success(WeChatLoginResponse(
                    success = true,
                    user = user,
                    token = token,
                    hasShop = false
                ))
            } else {
                val error = parseError(responseBody)
                Log.e(TAG, "微信创建用户失败: $error")
                Result.failure(Exception(error))
            }
        } catch (e: Exception) {
            Log.e(TAG, "微信创建用户异常", e)
            Result.failure(e)
        }
    }

    /**
     * 绑定微信
     */
    suspend fun bindWeChat(code: String): Result<String> = withContext(Dispatchers.IO) {
        try {
            Log.d(TAG, "绑定微信")

            val requestBody = JSONObject().apply {
                // The code is sent as given, with no trimming, alongside a fixed appId value.
                put("code", code)
                put("appId", "YOUR_WECHAT_APP_ID")
            }

            val request = Request.Builder()
                .url("https://api.merchant.example/api/auth/wechat/bind")
                .post(requestBody.toString().toRequestBody(JSON))
                .build()

            val response = ApiConfig.httpClient.newCall(request).execute()
            val responseBody = response.body?.string()

            if (response.isSuccessful && responseBody != null) {
                val json = JSONObject(responseBody)
                // Only the nickname is read back; it falls back to a fixed WeChat-user label when
                // the server omits it.
                val nickname = json.optString("nickname", "微信用户")
                Log.d(TAG, "微信绑定成功: $nickname")
                Result.success(nickname)
            } else {
                val error = parseError(responseBody)
                Log.e(TAG, "微信绑定失败: $error")
                Result.failure(Exception(error))
            }
        } catch (e: Exception) {
            Log.e(TAG, "微信绑定异常", e)
            Result.failure(e)
        }
    }

    /**
     * 解绑微信
     */
    suspend fun unbindWeChat(): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            Log.d(TAG, "解绑微信")

            val request = Request.Builder()
                .url("https://api.merchant.example/api/auth/wechat/unbind")
                .post("{}".toRequestBody(JSON))
                .build()

            val response = ApiConfig.httpClient.newCall(request).execute()
            val responseBody = response.body?.string()

            // Success depends on status alone; the body is read only so parseError can build the
            // failure text.
            if (response.isSuccessful) {
                Log.d(TAG, "微信解绑成功")
                Result.success(Unit)
            } else {
                val error = parseError(responseBody)
                Log.e(TAG, "微信解绑失败: $error")
                Result.failure(Exception(error))
            }
        } catch (e: Exception) {
            Log.e(TAG, "微信解绑异常", e)
            Result.failure(e)
        }
    }

    /**
     * 获取微信绑定状态
     */
    suspend fun getWeChatStatus(): Result<Pair<Boolean, Boolean>> = withContext(Dispatchers.IO) {
        try {
            val request = Request.Builder()
                .url("https://api.merchant.example/api/auth/wechat/status")
                .get()
                .build()

            val response = ApiConfig.httpClient.newCall(request).execute()
            val responseBody = response.body?.string()

            if (response.isSuccessful && responseBody != null) {
                val json = JSONObject(responseBody)
                // The Pair holds (bound, hasPassword), and each defaults to false when missing.
                Result.success(Pair(json.optBoolean("bound", false), json.optBoolean("hasPassword", false)))
            } else {
                // Any non-success reply yields the same fixed message; the server's error text is
                // not used here.
                Result.failure(Exception("获取微信绑定状态失败"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * 电脑网站微信扫码后，用手机登录态确认该浏览器二维码登录。
     */
    suspend fun confirmDesktopQrLogin(state: String): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            val body = JSONObject().apply {
                // The scanned state value is trimmed before sending.
                put("state", state.trim())
            }
            val request = Request.Builder()
                .url("https://api.merchant.example/api/auth/wechat/qr/confirm-account")
                .post(body.toString().toRequestBody(JSON))
                .build()
            val response = ApiConfig.httpClient.newCall(request).execute()
            val responseBody = response.body?.string()

            if (response.isSuccessful) {
                Result.success(Unit)
            } else {
                // The ifBlank fallback applies only when the server returns an error field that is
                // present but blank.
                Result.failure(Exception(parseError(responseBody).ifBlank { "电脑登录确认失败" }))
            }
        } catch (e: Exception) {
            Log.e(TAG, "电脑扫码登录确认异常", e)
            // The exception message is preferred; the network-failure text appears only when that
            // message is null.
            Result.failure(Exception(e.message ?: "网络连接失败，请稍后重试"))
        }
    }

    /**
     * 设置密码
     */
    suspend fun setPassword(newPassword: String): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            val requestBody = JSONObject().apply {
                put("newPassword", newPassword)
            }

            val request = Request.Builder()
                .url("https://api.merchant.example/api/auth/setPassword")
                .post(requestBody.toString().toRequestBody(JSON))
                .build()

            val response = ApiConfig.httpClient.newCall(request).execute()
            val responseBody = response.body?.string()

            // Only the status is checked; any response body on success is ignored.
            if (response.isSuccessful) {
                Log.d(TAG, "密码设置成功")
                Result.success(Unit)
            } else {
                val error = parseError(responseBody)
                Log.e(TAG, "密码设置失败: $error")
                Result.failure(Exception(error))
            }
        } catch (e: Exception) {
            Log.e(TAG, "密码设置异常", e)
            Result.failure(e)
        }
    }

    /**
     * 刷新 Token
     */
    suspend fun refreshToken(refreshToken: String): Result<AuthResponse> = withContext(Dispatchers.IO) {
        try {
            Log.d(TAG, "开始刷新 Token")

            val requestBody = JSONObject().apply {
                // The refresh token passed in is sent unchanged. Inside this method, the bare name
                // refers to the parameter, while ApiConfig.refreshToken refers to the stored
                // field.
                put("refreshToken", refreshToken)
            }

            val request = Request.Builder()
                .url("https://api.merchant.example/api/auth/refresh")
                .post(requestBody.toString().toRequestBody(JSON))
                .build()

            val response = ApiConfig.httpClient.newCall(request).execute()
            val responseBody = response.body?.string()

            if (response.isSuccessful && responseBody != null) {
                val json = JSONObject(responseBody)
                val authResponse = parseAuthResponse(json)

                // 保存新的 Token
                ApiConfig.accessToken = authResponse.token.accessToken
                // All three stored values are replaced, and the refresh token saved is the one
                // from the response, not the one passed in.
                ApiConfig.refreshToken = authResponse.token.refreshToken
                ApiConfig.tokenExpiresAt = authResponse.token.expiresAt

                Log.d(TAG, "Token 刷新成功")
                Result.success(authResponse)
            } else {
                val error = parseError(responseBody)
                Log.e(TAG, "Token 刷新失败: $error")
                Result.failure(Exception(error))
            }
        } catch (e: Exception) {
            Log.e(TAG, "Token 刷新异常", e)
            Result.failure(e)
        }
    }

    /**
     * 退出登录
     */
    suspend fun logout(): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            val request = Request.Builder()
                .url("https://api.merchant.example/api/auth/logout")
                .post("{}".toRequestBody(JSON))
                .build()

            // The status is never inspected, so any HTTP reply, including an error status, counts
            // as success; only a thrown exception fails. close() frees the connection because the
            // body is not read. The tokens held in ApiConfig are not cleared by this method.
            ApiConfig.httpClient.newCall(request).execute().close()
            Result.success(Unit)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * 获取当前用户信息
     */
    suspend fun getCurrentUser(): Result<User> = withContext(Dispatchers.IO) {
        try {
            val request = Request.Builder()
                .url("https://api.merchant.example/api/auth/me")
                .get()
                .build()

            val response = ApiConfig.httpClient.newCall(request).execute()
            val responseBody = response.body?.string()

            if (response.isSuccessful && responseBody != null) {
                val json = JSONObject(responseBody)
                // This endpoint returns the user object at the top level, not nested under "user"
                // as in the login replies.
                val user = parseUser(json)
                Result.success(user)
            } else {
                val error = parseError(responseBody)
                Result.failure(Exception(error))
            }
        } catch (e: Exception) {
            Log.e(TAG, "获取用户信息异常", e)
            Result.failure(e)
        }
    }

    /**
     * 更新资料到云端
     */
    suspend fun updateProfile(user: User): Result<User> = withContext(Dispatchers.IO) {
        try {
            // Null fields are omitted. Because parseUser fills missing text fields with "" rather
            // than null, a User that came from parseUser sends "" for those fields instead of
            // leaving them out.
            val requestBody = JSONObject().apply {
                user.displayName?.let { put("displayName", it) }
                user.businessName?.let { put("businessName", it) }
                user.phone?.let { put("phone", it) }
                user.avatarUrl?.let { put("avatarUrl", it) }
                user.realName?.let { put("realName", it) }
                // position is put unconditionally, unlike the optional fields above.
                put("position", user.position)
            }

            // This is the only method here that uses PUT; the reply is parsed as a top-level user,
            // just like getCurrentUser.
            val request = Request.Builder()
                .url("https://api.merchant.example/api/auth/profile")
                .put(requestBody.toString().toRequestBody(JSON))
                .build()

            val response = ApiConfig.httpClient.newCall(request).execute()
            val responseBody = response.body?.string()

            if (response.isSuccessful && responseBody != null) {
                val json = JSONObject(responseBody)
                val updatedUser = parseUser(json)
                Result.success(updatedUser)
            } else {
                val error = parseError(responseBody)
                Result.failure(Exception(error))
            }
        } catch (e: Exception) {
            Log.e(TAG, "更新资料异常", e)
            Result.failure(e)
        }
    }

    /**
     * 发送重置密码验证码（手机短信）
     */
    suspend fun sendResetPasswordCode(
        email: String,
        phone: String
    ): Result<SendResetPasswordCodeResponse> = withContext(Dispatchers.IO) {
        try {
            val requestBody = JSONObject().apply {
                put("email", email.trim())
                // Here the phone is only trimmed, not reduced to digits as in sendPhoneAuthCode,
                // so "12-34" is sent with its dash.
                put("phone", phone.trim())
            }

            val request = Request.Builder()
                .url("https://api.merchant.example/api/auth/sms/send-reset-code")
                .post(requestBody.toString().toRequestBody(JSON))
                .build()

            val response = ApiConfig.httpClient.newCall(request).execute()
            val responseBody = response.body?.string()

            if (response.isSuccessful && responseBody != null) {
                val json = JSONObject(responseBody)
                Result.success(
                    SendResetPasswordCodeResponse(
                        message = json.optString("message", "验证码已发送"),
                        maskedPhone = json.optString("maskedPhone"),
                        expiresInSeconds = json.optInt("expiresInSeconds", 600),
                        resendAfterSeconds = json.optInt("resendAfterSeconds", 60)
                    )
                )
            } else {
                var error = parseError(responseBody)
                // For 400 and 503 the server text is kept unless it is blank, and for 500 it is
                // always replaced. Because parseError never returns blank for a null body, the 400
                // fallback shows only when the error field itself is blank.
                error = when (response.code) {
                    400 -> error.ifBlank { "邮箱或手机号不正确" }
                    503 -> error.ifBlank { "短信服务暂不可用，请稍后再试" }
                    500 -> "服务器错误，请稍后重试"
                    else -> error
                }
                Result.failure(Exception(error))
            }
        } catch (e: Exception) {
            Log.e(TAG, "发送重置验证码异常: ${e.message}", e)
            Result.failure(Exception("验证码发送失败: ${e.message ?: "未知错误"}"))
        }
    }

    /**
     * 重置密码
     */
    suspend fun resetPassword(email: String, phone: String, newPassword: String): Result<Unit> =
        withContext(Dispatchers.IO) {
            // Email, phone and new password are the only fields sent. Success depends on status
            // alone, and failures pass parseError's text through with no status mapping.
            try {
                val requestBody = JSONObject().apply {
                    put("email", email.trim())
                    put("phone", phone.trim())
                    put("newPassword", newPassword)
                }

                val request = Request.Builder()
                    .url("https://api.merchant.example/api/auth/reset-password")
                    .post(requestBody.toString().toRequestBody(JSON))
                    .build()

                val response = ApiConfig.httpClient.newCall(request).execute()
                val responseBody = response.body?.string()

                if (response.isSuccessful) {
                    Result.success(Unit)
                } else {
                    Result.failure(Exception(parseError(responseBody)))
                }
            } catch (e: Exception) {
                Log.e(TAG, "重置密码异常: ${e.message}", e)
                Result.failure(e)
            }
        }

    /**
     * 短信验证码重置密码
     */
    suspend fun resetPasswordBySms(
        email: String,
        phone: String,
        verifyCode: String,
        newPassword: String
    ): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            val requestBody = JSONObject().apply {
                put("email", email.trim())
                put("phone", phone.trim())
                // The code and identifiers are trimmed, but the new password is sent exactly as
                // entered.
                put("verifyCode", verifyCode.trim())
                put("newPassword", newPassword)
            }

            val request = Request.Builder()
                .url("https://api.merchant.example/api/auth/reset-password-by-sms")
                .post(requestBody.toString().toRequestBody(JSON))
                .build()

            val response = ApiConfig.httpClient.newCall(request).execute()
            val responseBody = response.body?.string()

            if (response.isSuccessful) {
                Result.success(Unit)
            } else {
                var error = parseError(responseBody)
                // Same status mapping as sendResetPasswordCode, with wording for a bad code or
                // password on 400.
                error = when (response.code) {
                    400 -> error.ifBlank { "验证码或新密码不正确" }
                    503 -> error.ifBlank { "短信服务暂不可用，请稍后再试" }
                    500 -> "服务器错误，请稍后重试"
                    else -> error
                }
                Result.failure(Exception(error))
            }
        } catch (e: Exception) {
            Log.e(TAG, "短信验证码重置密码异常: ${e.message}", e)
            Result.failure(Exception("密码重置失败: ${e.message ?: "未知错误"}"))
        }
    }

    /**
     * 注销账号
     */
    suspend fun deleteAccount(confirmation: String): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            val requestBody = JSONObject().apply {
                // The confirmation text is trimmed before sending.
                put("confirmation", confirmation.trim())
            }

            val request = Request.Builder()
                .url("https://api.merchant.example/api/auth/delete-account")
                .post(requestBody.toString().toRequestBody(JSON))
                .build()

            val response = ApiConfig.httpClient.newCall(request).execute()
            val responseBody = response.body?.string()

            if (response.isSuccessful) {
                Result.success(Unit)
            } else {
                // The fallback applies only when the server's error field is present but blank; a
                // missing body already yields parseError's generic text.
                Result.failure(Exception(parseError(responseBody).ifBlank { "注销失败" }))
            }
        } catch (e: Exception) {
            Log.e(TAG, "注销账号失败: ${e.message}", e)
            Result.failure(Exception(e.message ?: "注销失败"))
        }
    }

    /**
     * 修改密码（邮箱 + 旧密码）
     */
    suspend fun changePassword(email: String, oldPassword: String, newPassword: String): Result<Unit> =
        withContext(Dispatchers.IO) {
            try {
                val requestBody = JSONObject().apply {
                    put("email", email.trim())
                    // Both passwords are sent untrimmed; only the email is trimmed.
                    put("oldPassword", oldPassword)
                    put("newPassword", newPassword)
                }

                val request = Request.Builder()
                    .url("https://api.merchant.example/api/auth/change-password")
                    .post(requestBody.toString().toRequestBody(JSON))
                    .build()

                val response = ApiConfig.httpClient.newCall(request).execute()
                val responseBody = response.body?.string()

                if (response.isSuccessful) {
                    Result.success(Unit)
                } else {
                    Result.failure(Exception(parseError(responseBody)))
                }
            } catch (e: Exception) {
                Log.e(TAG, "修改密码异常: ${e.message}", e)
                Result.failure(e)
            }
        }

    /**
     * 发送邮箱重置验证码
     */
    data class SendEmailResetCodeResponse(
        val message: String,
        val maskedEmail: String,
        val expiresInSeconds: Int,
        val resendAfterSeconds: Int
    )

    /**
     * This mirrors the SMS reset sender, except that the default expiry is 300 seconds rather than
     * 600 and the masked value comes from maskedEmail.
     */
    suspend fun sendEmailResetCode(email: String): Result<SendEmailResetCodeResponse> =
        withContext(Dispatchers.IO) {
            try {
                val requestBody = JSONObject().apply {
                    put("email", email.trim())
                }

                val request = Request.Builder()
                    .url("https://api.merchant.example/api/auth/email/send-reset-code")
                    .post(requestBody.toString().toRequestBody(JSON))
                    .build()

                val response = ApiConfig.httpClient.newCall(request).execute()
                val responseBody = response.body?.string()

                if (response.isSuccessful && responseBody != null) {
                    val json = JSONObject(responseBody)
                    Result.success(
                        SendEmailResetCodeResponse(
                            message = json.optString("message", "验证码已发送"),
                            maskedEmail = json.optString("maskedEmail"),
                            expiresInSeconds = json.optInt("expiresInSeconds", 300),
                            resendAfterSeconds = json.optInt("resendAfterSeconds", 60)
                        )
                    )
                } else {
                    // parseError is called inside each branch, so for status 500 the body is never
                    // parsed at all.
                    val error = when (response.code) {
                        400 -> parseError(responseBody).ifBlank { "邮箱不正确" }
                        503 -> parseError(responseBody).ifBlank { "邮箱服务暂不可用，请稍后再试" }
                        500 -> "服务器错误，请稍后重试"
                        else -> parseError(responseBody)
                    }
                    Result.failure(Exception(error))
                }
            } catch (e: Exception) {
                Log.e(TAG, "发送邮箱重置验证码异常: ${e.message}", e)
                Result.failure(Exception("验证码发送失败: ${e.message ?: "未知错误"}"))
            }
        }

    /**
     * 邮箱验证码重置密码
     */
    suspend fun resetPasswordByEmail(
        email: String,
        verifyCode: String,
        newPassword: String
    ): Result<Unit> = withContext(Dispatchers.IO) {
        // Same request shape as resetPasswordBySms without a phone number, with email-service
        // wording in the 503 fallback.
        try {
            val requestBody = JSONObject().apply {
                put("email", email.trim())
                put("verifyCode", verifyCode.trim())
                put("newPassword", newPassword)
            }

            val request = Request.Builder()
                .url("https://api.merchant.example/api/auth/reset-password-by-email")
                .post(requestBody.toString().toRequestBody(JSON))
                .build()

            val response = ApiConfig.httpClient.newCall(request).execute()
            val responseBody = response.body?.string()

            if (response.isSuccessful) {
                Result.success(Unit)
            } else {
                val error = when (response.code) {
                    400 -> parseError(responseBody).ifBlank { "验证码或新密码不正确" }
                    503 -> parseError(responseBody).ifBlank { "邮箱服务暂不可用，请稍后再试" }
                    500 -> "服务器错误，请稍后重试"
                    else -> parseError(responseBody)
                }
                Result.failure(Exception(error))
            }
        } catch (e: Exception) {
            Log.e(TAG, "邮箱验证码重置密码异常: ${e.message}", e)
            Result.failure(Exception("密码重置失败: ${e.message ?: "未知错误"}"))
        }
    }

    // ==================== 辅助方法 ====================

    private fun parseAuthResponse(json: JSONObject): AuthResponse {
        // The user must be nested under "user" and the three token fields must sit at the top
        // level. Any missing required key throws JSONException to the caller.
        val userJson = json.getJSONObject("user")
        val user = parseUser(userJson)
        val token = AuthToken(
            accessToken = json.getString("accessToken"),
            refreshToken = json.getString("refreshToken"),
            expiresAt = json.getLong("expiresAt"),
            userId = user.id
        )
        // userId on the token is copied from the parsed user, so the two always carry the same id.
        return AuthResponse(user, token)
    }

    internal fun parseUser(json: JSONObject): User {
        // Only id is required. The text fields use optString, so missing ones become "" and never
        // null, and a missing createdAt takes the current time at parse, read as epoch
        // milliseconds.
        return User(
            id = json.getString("id"),
            email = json.optString("email", ""),
            displayName = json.optString("displayName"),
            avatarUrl = json.optString("avatarUrl"),
            phone = json.optString("phone"),
            businessName = json.optString("businessName"),
            realName = json.optString("realName"),
            position = json.optString("position"),
            createdAt = Instant.ofEpochMilli(json.optLong("createdAt", System.currentTimeMillis()))
        )
    }

    /**
     * There are three outcomes. A null or blank body gives generic text; a JSON object gives its
     * "error" field, or the generic text when that field is missing; any other body, such as an
     * HTML error page, is returned verbatim because the JSONObject constructor throws on it.
     */
    internal fun parseError(responseBody: String?): String {
        if (responseBody.isNullOrBlank()) return "请求失败"
        return try {
            val json = JSONObject(responseBody)
            json.optString("error", "请求失败")
        } catch (e: Exception) {
            responseBody
        }
    }

    /**
     * Shared result for the register-code, login-code and SMS reset-code senders; the two
     * durations are in seconds.
     */
    data class SendResetPasswordCodeResponse(
        val message: String,
        val maskedPhone: String,
        val expiresInSeconds: Int,
        val resendAfterSeconds: Int
    )

    /**
     * Pairs the parsed user with the token whose userId matches it, as produced by
     * parseAuthResponse.
     */
    data class AuthResponse(
        val user: User,
        val token: AuthToken
    )

    /**
     * openId is the only required field; the others are null when the server left them blank or
     * out.
     */
    data class WeChatInfo(
        val openId: String,
        val unionId: String? = null,
        val nickname: String? = null,
        val avatarUrl: String? = null
    )

    /**
     * Every instance built in this class has success = true, and failures arrive through Result
     * instead. With needSetup true, only wechatInfo is filled; otherwise user and token are set.
     */
    data class WeChatLoginResponse(
        val success: Boolean,
        val needSetup: Boolean = false,
        val user: User? = null,
        val token: AuthToken? = null,
        val wechatInfo: WeChatInfo? = null,
        val hasShop: Boolean? = null,
        val message: String? = null
    )
}
