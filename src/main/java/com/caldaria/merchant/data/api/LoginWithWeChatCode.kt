/*
 * Exchanges a WeChat authorization code for a session, running the synchronous POST on the IO
 * dispatcher. A successful HTTP response takes one of two branches. In the first, the returned
 * WeChat profile is packed into a WeChatLoginResponse with needSetup set to true, in the same
 * WeChatInfo type that bindWeChatAndLogin accepts. In the second, the user and token fields are
 * parsed and the tokens are stored in ApiConfig.
 */
package com.caldaria.merchant.data.api

import android.util.Log
import com.caldaria.merchant.auth.data.model.AuthToken
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * 微信登录 - 使用微信code登录
 * 后端API: POST /api/auth/wechat
 */
suspend fun ApiAuthService.loginWithWeChatCode(
    code: String
): Result<ApiAuthService.WeChatLoginResponse> = withContext(Dispatchers.IO) {
    return@withContext try {
        Log.d("ApiAuthService", "开始微信登录")
        val json = JSONObject().apply {
            put("code", code)
            put("appId", "YOUR_WECHAT_APP_ID")
        }

        val request = Request.Builder()
            .url("https://merchant-api.example/api/auth/wechat")
            .post(json.toString().toRequestBody(ApiAuthService.JSON))
            .build()

        val response = ApiConfig.httpClient.newCall(request).execute()
        val responseBody = response.body?.string()

        if (response.isSuccessful && responseBody != null) {
            val responseJson = JSONObject(responseBody)
            // The setup branch is taken if success is false or needSetup is true. For example, a
            // body containing only {success:false} still returns Result.success, with needSetup
            // forced to true and wechatInfo null.
            val success = responseJson.optBoolean("success", false)
            val needsSetup = responseJson.optBoolean("needSetup", false)
            
            // 检查是否需要设置
            if (!success || needsSetup) {
                // wechatInfo is null when the object is absent. Absent or blank optional fields
                // become null, while a missing openId throws and ends up in the outer catch.
                val wechatInfo = responseJson.optJSONObject("wechatInfo")?.let {
                    ApiAuthService.WeChatInfo(
                        openId = it.getString("openId"),
                        unionId = it.optString("unionId").takeIf { s -> s.isNotBlank() },
                        nickname = it.optString("nickname").takeIf { s -> s.isNotBlank() },
                        avatarUrl = it.optString("avatarUrl").takeIf { s -> s.isNotBlank() }
                    )
                }
                
                Log.d("ApiAuthService", "微信登录需要设置，wechatInfo=$wechatInfo")
                Result.success(ApiAuthService.WeChatLoginResponse(
                    success = false,
                    needSetup = true,
                    wechatInfo = wechatInfo,
                    message = responseJson.optString("message").takeIf { s -> s.isNotBlank() }
                ))
            } else {
                // 登录成功，解析用户信息
                val userJson = responseJson.getJSONObject("user")
                // On this branch user, accessToken, refreshToken and expiresAt are required; if
                // any is missing, the call throws and the outer catch returns a failure.
                val user = parseUser(userJson)
                val token = AuthToken(
                    accessToken = responseJson.getString("accessToken"),
                    refreshToken = responseJson.getString("refreshToken"),
                    expiresAt = responseJson.getLong("expiresAt"),
                    userId = user.id
                )
                val hasShop = responseJson.optBoolean("hasShop", false)
                // The tokens reach the shared ApiConfig only on this branch, never on the setup
                // branch.
                ApiConfig.accessToken = token.accessToken
                ApiConfig.refreshToken = token.refreshToken
                ApiConfig.tokenExpiresAt = token.expiresAt
                
                Log.d("ApiAuthService", "微信登录成功，hasShop=$hasShop")
                
                Result.success(ApiAuthService.WeChatLoginResponse(
                    success = true,
                    user = user,
                    token = token,
                    hasShop = hasShop
                ))
            }
        } else {
            val error = parseError(responseBody)
            Log.e("ApiAuthService", "微信登录失败: $error")
            Result.failure(Exception(error))
        }
    } catch (e: Exception) {
        Log.e("ApiAuthService", "微信登录异常", e)
        Result.failure(e)
    }
}
