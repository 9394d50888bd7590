/*
 * Fetches all members of one shop as a JSON array and maps each element through
 * parseMemberFromApi, keeping array order. Non-2xx replies and missing bodies yield an empty list
 * instead of a failure. Network errors and malformed JSON are caught and returned as failures.
 */
package com.caldaria.merchant.data.repository

import android.util.Log
import com.caldaria.merchant.data.api.ApiConfig
import com.caldaria.merchant.data.model.ShopMember
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONArray

private const val TAG = "ShopMemberRepository"

internal suspend fun ShopMemberRepository.getMembersByShopId(shopId: String): Result<List<ShopMember>> = withContext(Dispatchers.IO) {
    try {
        Log.d(TAG, "★★★ 获取店铺成员: shopId=$shopId")
        
        val request = Request.Builder()
            .url("https://merchant-api.example/api/shops/$shopId/members")
            .get()
            .build()

        val response = ApiConfig.httpClient.newCall(request).execute()
        val responseBody = response.body?.string()

        Log.d(TAG, "★★★ 获取成员响应: code=${response.code}")

        if (response.isSuccessful && responseBody != null) {
            val jsonArray = JSONArray(responseBody)
            val members = mutableListOf<ShopMember>()

            // If one element is not an object or fails to parse, the whole call aborts with a
            // failure; no partial list is returned.
            for (i in 0 until jsonArray.length()) {
                val json = jsonArray.getJSONObject(i)
                members.add(parseMemberFromApi(json))
            }

            Result.success(members)
        } else {
            Result.success(emptyList())
        }
    } catch (e: Exception) {
        Log.e(TAG, "★★★ 获取成员列表异常", e)
        Result.failure(e)
    }
}
