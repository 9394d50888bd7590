/*
 * Updates a member's real name by PATCHing the shop_members collection filtered on the member id,
 * using the snake_case key real_name. The result is Unit on a 2xx status and a fixed-message
 * failure otherwise.
 */
package com.caldaria.merchant.data.repository

import com.caldaria.merchant.data.api.ApiConfig
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

suspend fun ShopMemberRepository.updateMemberRealName(realName: String, memberId: String): Result<Unit> = withContext(Dispatchers.IO) {
    try {
        val requestBody =
            JSONObject().put("real_name", realName).toString()
                .toRequestBody("application/json".toMediaType())
        // The id goes into a query filter, so it is encoded to keep it from adding parameters
        val encodedId = URLEncoder.encode(memberId, "UTF-8")
        val response = ApiConfig.httpClient.newCall(
            Request.Builder().url("https://api.merchant.example/api/rest/v1/shop_members?id=eq.$encodedId").patch(requestBody).build()
        ).execute()
        // No body is read, and the status code is not included in the failure message.
        response.use { if (it.isSuccessful) Result.success(Unit) else Result.failure(Exception("更新姓名失败")) }
    } catch (e: Exception) { Result.failure(e) }
}
