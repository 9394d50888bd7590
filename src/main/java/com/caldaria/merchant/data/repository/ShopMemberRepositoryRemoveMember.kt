/*
 * Deletes one shop member by id on the IO dispatcher and reports the outcome as a Result instead
 * of throwing. A 2xx status is success, any other status is a failure carrying the HTTP code, and
 * exceptions are caught and returned.
 */
package com.caldaria.merchant.data.repository

import android.util.Log
import com.caldaria.merchant.data.api.ApiConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

suspend fun ShopMemberRepository.removeMember(memberId: String): Result<Unit> = withContext(Dispatchers.IO) {
    try {
        Log.d("ShopMemberRepository", "★★★ 移除成员: memberId=$memberId")
        val response = ApiConfig.httpClient.newCall(
            Request.Builder().url("https://api.merchant.example/api/shops/members/$memberId").delete().build()
        ).execute()
        // use closes the response on both branches, and the body is never read.
        response.use { if (response.isSuccessful) { Log.i("ShopMemberRepository", "成员已移除: $memberId"); Result.success(Unit) } else Result.failure(Exception("移除失败: ${response.code}")) }
    } catch (e: Exception) { Log.e("ShopMemberRepository", "移除异常", e); Result.failure(e) }
}
