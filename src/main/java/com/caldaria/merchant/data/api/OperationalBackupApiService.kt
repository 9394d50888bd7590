package com.caldaria.merchant.data.api

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * 服务端业务快照（库存流水、入库批次、出库记录）的导出与恢复，供联网版备份使用。
 */
object OperationalBackupApiService {
    private val jsonMediaType = "application/json; charset=utf-8".toMediaType()

    suspend fun exportBackup(): Result<String> = request(null)

    suspend fun restoreBackup(snapshot: String): Result<String> =
        runCatching { JSONObject(snapshot) }.fold({ request(it) }, { Result.failure<String>(it) })

    private suspend fun request(body: JSONObject?): Result<String> = withContext(Dispatchers.IO) {
        runCatching {
            val request = Request.Builder()
                .apply {
                    if (body == null) {
                        url("https://merchant-backend.example/api/sync/backup").get()
                    } else {
                        url("https://merchant-backend.example/api/sync/backup/restore")
                            .post(body.toString().toRequestBody(jsonMediaType))
                    }
                }
                .build()
            ApiConfig.httpClient.newCall(request).execute().use { response ->
                val responseBody = response.body?.string().orEmpty()
                if (!response.isSuccessful) {
                    val message = runCatching { JSONObject(responseBody).optString("error") }.getOrNull()
                        ?.takeIf { it.isNotBlank() }
                        ?: "业务快照请求失败（${response.code}）"
                    error(message)
                }
                JSONObject(responseBody).toString()
            }
        }
    }
}
