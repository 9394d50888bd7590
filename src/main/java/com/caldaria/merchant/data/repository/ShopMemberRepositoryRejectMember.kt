/*
 * Rejects a member by sending a PATCH with status rejected to the same member URL that approval
 * uses, with no role field. Success depends only on a 2xx status. Thrown exceptions come back as a
 * failed Result.
 */
package com.caldaria.merchant.data.repository

import android.util.Log
import com.caldaria.merchant.data.api.ApiConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

private const val TAG = "ShopMemberRepository"

/**
 * 拒绝成员
 */
internal suspend fun ShopMemberRepository.rejectMember(memberId: String): Result<Unit> = withContext(Dispatchers.IO) {
    try {
        val jsonObject = JSONObject().apply {
            put("status", "rejected")
        }

        Log.d(TAG, "★★★ 拒绝成员: memberId=$memberId")

        val request = Request.Builder()
            .url("https://merchant-api.example/api/shops/members/$memberId")
            .patch(jsonObject.toString().toRequestBody("application/json".toMediaType()))
            .build()

        val response = ApiConfig.httpClient.newCall(request).execute()
        // The body is used only in the failure log below.
        val responseBody = response.body?.string()

        if (response.isSuccessful) {
            Log.i(TAG, "已拒绝: $memberId")
            Result.success(Unit)
        } else {
            Log.e(TAG, "拒绝失败: $responseBody")
            // The message carries just the status code, so a 404 gives "拒绝失败: 404".
            Result.failure(Exception("拒绝失败: ${response.code}"))
        }
    } catch (e: Exception) {
        Log.e(TAG, "拒绝异常", e)
        Result.failure(e)
    }
}
