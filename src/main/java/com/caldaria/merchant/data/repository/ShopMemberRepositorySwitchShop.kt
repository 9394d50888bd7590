/*
 * Switches the active shop by POSTing the shop id as JSON, then parses the single returned
 * membership object with parseMembership. Failures carry the text that apiError builds from the
 * body and from a fallback holding the HTTP code.
 */
package com.caldaria.merchant.data.repository

import android.util.Log
import com.caldaria.merchant.data.api.ApiConfig
import com.caldaria.merchant.data.model.ShopMembership
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

suspend fun ShopMemberRepository.switchShop(shopId: String): Result<ShopMembership> = withContext(Dispatchers.IO) {
    try {
        val requestBody =
            JSONObject().put("shopId", shopId).toString().toRequestBody("application/json".toMediaType())
        val response = ApiConfig.httpClient.newCall(
            Request.Builder().url("https://api.merchant.example/api/shops/switch").post(requestBody).build()
        ).execute()
        val body = response.body?.string()
        // Success needs both a 2xx status and a body. Malformed JSON throws here and is turned
        // into a failure by the catch below.
        if (response.isSuccessful && body != null) Result.success(parseMembership(JSONObject(body))) else Result.failure(
            Exception(apiError(body, "切换店铺失败：${response.code}"))
        )
    } catch (e: Exception) { Log.e("ShopMemberRepository", "切换店铺失败", e); Result.failure(e) }
}
