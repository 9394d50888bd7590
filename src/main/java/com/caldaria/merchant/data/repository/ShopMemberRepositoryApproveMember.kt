/*
 * Approves a member by sending a PATCH with status approved and the role's enum name in lower
 * case, off the main thread. Only the HTTP status decides the outcome; the body is read only for
 * logging. Exceptions come back as a failed Result.
 */
package com.caldaria.merchant.data.repository

import android.util.Log
import com.caldaria.merchant.data.api.ApiConfig
import com.caldaria.merchant.data.model.ShopRole
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

private const val TAG = "ShopMemberRepository"

/**
 * 审批通过成员，并分配角色
 */
internal suspend fun ShopMemberRepository.approveMember(
    memberId: String,
    role: ShopRole
): Result<Unit> = withContext(Dispatchers.IO) {
    try {
        val jsonObject = JSONObject().apply {
            put("status", "approved")
            // The wire value is the constant name lowercased, so a constant FOO would be sent as
            // foo.
            put("role", role.name.lowercase())
        }

        Log.d(TAG, "★★★ 审批成员: memberId=$memberId, role=${role.name}")

        val request = Request.Builder()
            .url("https://merchant-api.example/api/shops/members/$memberId")
            .patch(jsonObject.toString().toRequestBody("application/json".toMediaType()))
            .build()

        val response = ApiConfig.httpClient.newCall(request).execute()
        val responseBody = response.body?.string()

        Log.d(TAG, "审批响应: code=${response.code}, body=$responseBody")

        // The body is not parsed, so any 2xx counts as success, and the failure message carries
        // only the status code.
        if (response.isSuccessful) {
            Log.i(TAG, "审批通过: $memberId, 角色: $role")
            Result.success(Unit)
        } else {
            Log.e(TAG, "审批失败: $responseBody")
            Result.failure(Exception("审批失败: ${response.code}"))
        }
    } catch (e: Exception) {
        Log.e(TAG, "审批异常", e)
        Result.failure(e)
    }
}
