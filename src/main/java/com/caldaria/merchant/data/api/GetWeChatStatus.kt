/*
 * Fetches whether the current account has WeChat bound and whether it has a password, returned as
 * Pair(bound, hasPassword). The GET runs on the IO dispatcher, missing fields default to false,
 * and a non-2xx status, an empty body or an exception becomes a failure.
 */
package com.caldaria.merchant.data.api

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONObject

/**
 * 获取微信状态
 */
suspend fun ApiAuthService.getWeChatStatus(): Result<Pair<Boolean, Boolean>> = withContext(Dispatchers.IO) {
    return@withContext try {
        val request = Request.Builder()
            .url("https://merchant-api.example/api/auth/wechat/status")
            .get()
            .build()

        val response = ApiConfig.httpClient.newCall(request).execute()
        val responseBody = response.body?.string()

        if (response.isSuccessful && responseBody != null) {
            val json = JSONObject(responseBody)
            val bound = json.optBoolean("bound", false)
            val hasPassword = json.optBoolean("hasPassword", false)
            Result.success(Pair(bound, hasPassword))
        } else {
            Result.failure(Exception("获取状态失败"))
        }
    } catch (e: Exception) {
        Log.e("ApiAuthService", "获取微信状态异常", e)
        Result.failure(e)
    }
}
