/*
 * Looks up the current user's shop membership and returns success(null) for each "no member"
 * outcome: no access token, an error key in a 2xx body, a 404, any other error status, or a body
 * that fails to parse. It returns a failure only when the request itself throws. userId appears
 * only in the log line; the request URL does not include it.
 */
package com.caldaria.merchant.data.repository

import android.util.Log
import com.caldaria.merchant.data.api.ApiConfig
import com.caldaria.merchant.data.model.ShopMember
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONObject

private const val TAG = "ShopMemberRepository"

internal suspend fun ShopMemberRepository.getMemberByUserId(userId: String): Result<ShopMember?> = withContext(Dispatchers.IO) {
    try {
        Log.d(TAG, "★★★ 获取用户成员信息: userId=$userId")
        
        // 检查是否有access token
        val authToken = ApiConfig.accessToken
        // A null or blank token returns success(null) before any network call is made, rather than
        // returning a failure.
        if (authToken.isNullOrBlank()) {
            Log.w(TAG, "★★★ Access Token未设置，无法获取成员信息")
            return@withContext Result.success(null)
        }
        
        Log.d(TAG, "★★★ 使用Token")
        
        val request = Request.Builder()
            .url("https://merchant-api.example/api/shops/my-member")
            .get()
            .build()

        val response = ApiConfig.httpClient.newCall(request).execute()
        val responseBody = response.body?.string()

        Log.d(TAG, "★★★ shops/my-member响应: code=${response.code}, body=$responseBody")

        if (response.isSuccessful && responseBody != null) {
            try {
                val json = JSONObject(responseBody)
                
                // 检查是否有error字段（用户没有成员记录）
                if (json.has("error")) {
                    Log.d(TAG, "★★★ 用户没有成员记录")
                    return@withContext Result.success(null)
                }
                
                val member = parseMemberFromApi(json)
                // json.getString("role") throws if the key is absent. That throw is caught just
                // below and turns into success(null) even though the member itself parsed.
                Log.d(TAG, "★★★ 成员信息: id=${member.id}, realName=${member.realName}, phone=${member.phone}, role=${member.role}, roleStr=${json.getString("role")}")
                Result.success(member)
            } catch (e: Exception) {
                Log.e(TAG, "★★★ 解析响应失败", e)
                Result.success(null)
            }
        } else if (response.code == 404) {
            // 用户没有成员记录
            Log.d(TAG, "★★★ 用户没有成员记录 (404)")
            Result.success(null)
        } else {
            Log.e(TAG, "★★★ API调用失败: code=${response.code}, body=$responseBody")
            Result.success(null)
        }
    } catch (e: Exception) {
        Log.e(TAG, "★★★ 获取成员信息异常", e)
        Result.failure(e)
    }
}
