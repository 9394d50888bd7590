/*
 * Binds a WeChat identity to an existing email and password account and logs in, running the
 * blocking HTTP call on the IO dispatcher. It builds a nested JSON body and posts it synchronously
 * through the shared ApiConfig.httpClient. On a successful response it parses the user and token
 * fields, stores the tokens in ApiConfig and wraps them in a WeChatLoginResponse. A non-2xx
 * status, an empty body or any thrown exception becomes Result.failure instead of propagating.
 */
package com.caldaria.merchant.data.api

import android.util.Log
import com.caldaria.merchant.auth.data.model.AuthToken
import com.caldaria.merchant.auth.data.model.User
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * 微信绑定已有账号并完成登录
 */
suspend fun ApiAuthService.bindWeChatAndLogin(
    wechatInfo: ApiAuthService.WeChatInfo,
    email: String,
    password: String
): Result<ApiAuthService.WeChatLoginResponse> = withContext(Dispatchers.IO) {
    return@withContext try {
        Log.d("ApiAuthService", "微信绑定现有账号: $email")
        val wechatJson = JSONObject().apply {
            put("openId", wechatInfo.openId)
            // Optional WeChat fields are added only when non-null, so absent values are left out
            // of the JSON rather than sent as null.
            wechatInfo.unionId?.let { put("unionId", it) }
            wechatInfo.nickname?.let { put("nickname", it) }
            wechatInfo.avatarUrl?.let { put("avatarUrl", it) }
        }
        val json = JSONObject().apply {
            // Only the email is trimmed; the password is sent exactly as entered.
            put("email", email.trim())
            put("password", password)
            put("wechatInfo", wechatJson)
        }

        val request = Request.Builder()
            .url("https://merchant-api.example/api/auth/wechat/bindAndLogin")
            .post(json.toString().toRequestBody(ApiAuthService.JSON))
            .build()

        val response = ApiConfig.httpClient.newCall(request).execute()
        // An OkHttp body can be read only once, so it is kept here and reused by both the success
        // parse and parseError.
        val responseBody = response.body?.string()

        if (response.isSuccessful && responseBody != null) {
            val responseJson = JSONObject(responseBody)
            // The get* calls throw when a key is missing, so even after a 2xx status the outer
            // catch can turn a malformed body into a failure.
            val user: User = parseUser(responseJson.getJSONObject("user"))
            val token = AuthToken(
                accessToken = responseJson.getString("accessToken"),
                refreshToken = responseJson.getString("refreshToken"),
                expiresAt = responseJson.getLong("expiresAt"),
                userId = user.id
            )
            val hasShop = responseJson.optBoolean("hasShop", false)
            // The tokens are written to the shared ApiConfig before returning, and only on this
            // success path.
            ApiConfig.accessToken = token.accessToken
            ApiConfig.refreshToken = token.refreshToken
            ApiConfig.tokenExpiresAt = token.expiresAt

            Log.d("ApiAuthService", "微信绑定登录成功")

            Result.success(ApiAuthService.WeChatLoginResponse(
                success = true,
                user = user,
                token = token,
                hasShop = hasShop
            ))
        } else {
            val error = parseError(responseBody)
            Log.e("ApiAuthService", "微信绑定登录失败: $error")
            Result.failure(Exception(error))
        }
    } catch (e: Exception) {
        Log.e("ApiAuthService", "微信绑定登录异常", e)
        Result.failure(e)
    }
}
