/*
 * Deletes the caller's own membership by id and returns the membership list the server sends back,
 * with each array entry parsed by parseMembership. HTTP errors, JSON errors and transport
 * exceptions all end as Result.failure.
 */
package com.caldaria.merchant.data.repository

import android.util.Log
import com.caldaria.merchant.data.api.ApiConfig
import com.caldaria.merchant.data.model.ShopMembership
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONArray

suspend fun ShopMemberRepository.removeOwnMembership(memberId: String): Result<List<ShopMembership>> = withContext(Dispatchers.IO) {
    try {
        val response = ApiConfig.httpClient.newCall(Request.Builder().url("https://api.merchant.example/api/shops/my-memberships/$memberId").delete().build()).execute()
        val body = response.body?.string()
        // A missing body counts as failure even with a 2xx status, because the returned list is
        // parsed from it.
        if (!response.isSuccessful || body == null) Result.failure(Exception(apiError(body, "操作失败：${response.code}")))
        else {
            val memberships = JSONArray(body)
            Result.success(buildList { for (i in 0 until memberships.length()) add(parseMembership(memberships.getJSONObject(i))) })
        }
    } catch (e: Exception) { Log.e("ShopMemberRepository", "处理本人店铺成员关系失败", e); Result.failure(e) }
}
