/*
 * Assigns a driver to a delivery task by sending a PATCH for that task, on the IO dispatcher,
 * whose JSON body holds the driver's id, real name and phone. The result is success on any 2xx
 * status. A non-2xx reply becomes a failure carrying the HTTP code, and an exception thrown while
 * building or running the call becomes a failure holding that exception.
 */
package com.caldaria.merchant.data.repository

import android.util.Log

import com.caldaria.merchant.data.api.ApiConfig
import com.caldaria.merchant.data.model.ShopMember

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

private const val TAG = "DeliveryTaskRepository"

/**
 * 指派配送员
 */
suspend fun DeliveryTaskRepository.assignDriver(taskId: String, driver: ShopMember): Result<Unit> = withContext(Dispatchers.IO) {
    try {
        val body = JSONObject().apply {
            put("driver_id", driver.id)
            put("driver_name", driver.realName)
            // A null phone is sent as an empty string, so the driver_phone key is always present
            // in the body.
            put("driver_phone", driver.phone ?: "")
        }

        val request = Request.Builder()
            .url("https://shop-backend.example/api/tasks/$taskId")
            .patch(body.toString().toRequestBody("application/json".toMediaType()))
            .build()

        ApiConfig.httpClient.newCall(request).execute().use { response ->
        if (response.isSuccessful) {
            Log.i(TAG, "配送员已指派: ${driver.realName}")
            Result.success(Unit)
        } else {
            Result.failure(Exception("指派失败: ${response.code}"))
        }
        }
    } catch (e: Exception) {
        Log.e(TAG, "指派配送员异常", e)
        Result.failure(e)
    }
}
