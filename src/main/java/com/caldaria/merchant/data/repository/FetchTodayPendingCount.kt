/*
 * Counts a shop's tasks that are scheduled for today and have one of four pending statuses, by
 * fetching every task of the shop and filtering on the client. HTTP errors and parse errors are
 * both thrown inside the outer try and returned as Result.failure, so a success always carries a
 * count taken from a parsed body.
 */
package com.caldaria.merchant.data.repository

import com.caldaria.merchant.data.api.ApiConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONArray
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 获取商户今天待完成任务数量
 */
internal suspend fun DeliveryTaskRepository.fetchTodayPendingCount(shopId: String): Result<Int> {
    return withContext(Dispatchers.IO) {
        try {
            // Today is formatted in the device's default time zone and compared with scheduledDate
            // by exact string equality, so a scheduledDate in another format or carrying a time
            // part never matches.
            val today = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())

            val request = Request.Builder()
                .url("https://merchant-api.example/api/tasks?shopId=$shopId")
                .get()
                .build()

            val response = ApiConfig.httpClient.newCall(request).execute()
            val responseBody = response.body?.string()

            val count = if (response.isSuccessful && responseBody != null) {
                try {
                    val jsonArray = JSONArray(responseBody)
                    var pendingCount = 0
                    for (i in 0 until jsonArray.length()) {
                        val json = jsonArray.getJSONObject(i)
                        // A missing field defaults to empty, which matches neither today's date
                        // nor any pending status, so such a task is not counted.
                        val scheduledDate = json.optString("scheduledDate", "")
                        val status = json.optString("status", "")
                        // 是今天的配送 && 是待配送状态（包括草稿/待发布、已发布/待接单、已接单、配送中）
                        val isPending = status == "draft" || status == "published" || status == "accepted" || status == "in_progress"
                        // Both conditions must hold: three tasks for today with statuses draft,
                        // in_progress and any value outside the four give a count of 2, and a
                        // draft scheduled for another day adds nothing.
                        if (scheduledDate == today && isPending) {
                            pendingCount++
                        }
                    }
                    pendingCount
                } catch (e: Exception) {
                    // A malformed body is reported as a failure, the same as an HTTP error,
                    // so 0 does mean there are no tasks.
                    throw e
                }
            } else {
                // The HTTP status code goes into the message so callers can tell a server error
                // from a parse failure.
                throw IllegalStateException("HTTP ${response.code}")
            }

            Result.success(count)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
}
