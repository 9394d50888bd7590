/*
 * Sends a request to join a shop on the IO dispatcher, posting the invite code, real name and
 * phone as JSON. A 2xx reply with a body is turned into a ShopMember by parseMemberFromApi. Any
 * other reply becomes a failure whose message is taken from the body. A thrown exception is caught
 * and returned as a failure, not rethrown.
 */
package com.caldaria.merchant.data.repository

import android.util.Log
import com.caldaria.merchant.data.api.ApiConfig
import com.caldaria.merchant.data.model.ShopMember
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

private const val TAG = "ShopMemberRepository"

internal suspend fun ShopMemberRepository.applyToJoin(
    realName: String,
    inviteCode: String,
    phone: String
): Result<ShopMember> = withContext(Dispatchers.IO) {
    try {
        val jsonObject = JSONObject().apply {
            // The code is trimmed and upper-cased before sending, so " ab12 " goes out as "AB12";
            // the name and phone are sent as given.
            put("inviteCode", inviteCode.trim().uppercase())
            put("realName", realName)
            put("phone", phone)
        }

        Log.d(TAG, "★★★ 凭邀请码申请加入店铺: realName=$realName")

        val request = Request.Builder()
            .url("https://merchant-api.example/api/shops/join")
            .post(jsonObject.toString().toRequestBody("application/json".toMediaType()))
            .build()

        val response = ApiConfig.httpClient.newCall(request).execute()
        val responseBody = response.body?.string()

        if (response.isSuccessful && responseBody != null) {
            val json = JSONObject(responseBody)
            val member = parseMemberFromApi(json)
            Log.i(TAG, "申请加入成功: ${member.realName}")
            Result.success(member)
        } else {
            Log.e(TAG, "申请加入失败: $responseBody")
            // A body that mentions duplicate or unique gets a fixed already-applied message, and
            // this check comes before any attempt to parse JSON.
            if (responseBody?.contains("duplicate") == true || responseBody?.contains("unique") == true) {
                Result.failure(Exception("您已经申请过或已属于其他店铺"))
            } else {
                // runCatching covers a body that is not JSON. A missing or blank error field falls
                // back to the status code, so a 400 with an HTML body yields "申请失败: 400".
                val errorMsg = runCatching {
                    JSONObject(responseBody ?: "{}").optString("error")
                }.getOrNull()?.takeIf { it.isNotBlank() }
                    ?: "申请失败: ${response.code}"
                Result.failure(Exception(errorMsg))
            }
        }
    } catch (e: Exception) {
        Log.e(TAG, "申请加入异常", e)
        Result.failure(e)
    }
}
