/*
 * Sends a partial update of a member's real name and phone as a JSON PATCH. Only success or
 * failure is reported, and the response body is logged when the call fails.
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

suspend fun ShopMemberRepository.updateMemberInfo(memberId: String, realName: String?, phone: String?): Result<Unit> = withContext(Dispatchers.IO) {
    try {
        // Null arguments are left out of the object. Passing only phone sends just the phone key,
        // and passing both as null sends an empty object.
        val data = JSONObject().apply { realName?.let { put("realName", it) }; phone?.let { put("phone", it) } }
        Log.d("ShopMemberRepository", "更新成员信息: memberId=$memberId, data=$data")
        val requestBody = data.toString().toRequestBody("application/json".toMediaType())
        val response = ApiConfig.httpClient.newCall(Request.Builder().url("https://api.merchant.example/api/shops/members/$memberId").patch(requestBody).build()).execute()
        val body = response.body?.string()
        // The body is read only for the error log; success depends on the status alone.
        if (response.isSuccessful) { Log.i("ShopMemberRepository", "成员信息更新成功"); Result.success(Unit) } else { Log.e("ShopMemberRepository", "更新成员信息失败: $body"); Result.failure(Exception("更新失败: ${response.code}")) }
    } catch (e: Exception) { Log.e("ShopMemberRepository", "更新成员信息异常", e); Result.failure(e) }
}
