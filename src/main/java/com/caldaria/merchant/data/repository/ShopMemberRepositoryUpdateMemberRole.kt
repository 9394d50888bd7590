/*
 * Changes a member's role with a JSON PATCH to that member's endpoint, sending the enum name in
 * lowercase. The outcome is logged and returned as a Result without any parsed payload.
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

suspend fun ShopMemberRepository.updateMemberRole(role: ShopRole, memberId: String): Result<Unit> = withContext(Dispatchers.IO) {
    try {
        // The server receives the constant's name in lowercase, not its ordinal or its toString
        // text.
        val data = JSONObject().put("role", role.name.lowercase())
        Log.d("ShopMemberRepository", "★★★ 更新成员角色: memberId=$memberId, role=${role.name}")
        val requestBody = data.toString().toRequestBody("application/json".toMediaType())
        val response = ApiConfig.httpClient.newCall(
            Request.Builder().url("https://api.merchant.example/api/shops/members/$memberId").patch(requestBody).build()
        ).execute()
        val body = response.body?.string()
        // Any non-2xx status is a failure carrying the code; the body is read only so it can be
        // logged.
        if (response.isSuccessful) { Log.i("ShopMemberRepository", "角色更新成功: $memberId -> $role"); Result.success(Unit) } else { Log.e("ShopMemberRepository", "更新角色失败: $body"); Result.failure(Exception("更新角色失败: ${response.code}")) }
    } catch (e: Exception) { Log.e("ShopMemberRepository", "更新角色异常", e); Result.failure(e) }
}
