/*
 * Logs the user out by posting the stored refresh token, if there is one, to the logout endpoint.
 * Local tokens are cleared whatever the server or network does, so callers always get
 * Result.success.
 */
package com.caldaria.merchant.data.api

import android.util.Log
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

internal suspend fun logout(): Result<Unit> {
    return try {
        val requestBody = JSONObject().apply {
            // When no refresh token is stored, the posted body is the empty JSON object {}.
            ApiConfig.refreshToken?.let { put("refreshToken", it) }
        }

        val request = Request.Builder()
            .url("https://api.shop-backend.example/api/auth/logout")
            .post(requestBody.toString().toRequestBody(ApiAuthService.JSON))
            .build()

        try {
            // The response is closed without checking its status, so a non-2xx reply is treated
            // like a success.
            ApiConfig.httpClient.newCall(request).execute().close()
        } catch (e: Exception) {
            Log.w("ApiAuthService", "退出请求失败，但继续清除本地 Token", e)
        }

        ApiConfig.clearTokens()
        Log.d("ApiAuthService", "退出登录成功")
        Result.success(Unit)
    } catch (e: Exception) {
        Log.e("ApiAuthService", "退出登录异常", e)
        // This catch covers failures outside the network call, such as building the request;
        // tokens are still cleared here.
        ApiConfig.clearTokens()
        Result.success(Unit)
    }
}
