/*
 * Reports that the merchant device is active in two blocking HTTP steps: a device heartbeat to the
 * governance endpoint, then an empty POST to the shop activity endpoint. A 401, or a successful
 * heartbeat whose JSON has isRevoked set, invalidates the session and returns false without making
 * the second call. Any exception in either step is logged and gives false. The result is true only
 * when the activity POST gets a successful response.
 */
package com.caldaria.merchant.data.api

import android.os.Build
import com.caldaria.merchant.MerchantApplication
import com.caldaria.merchant.utils.AppLogger
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

object AppActivityService {
    private const val TAG = "AppActivityService"

    fun reportActive(): Boolean {
        // Without configuration nothing is sent and the result is false.
        if (!ApiConfig.isConfigured()) return false

        try {
            // When no application instance is available, the heartbeat is skipped and the activity
            // report still runs.
            MerchantApplication.instance?.let { context ->
                ApiConfig.httpClient.newCall(
                    Request.Builder()
                        .url("https://merchant-api.example/api/governance/devices/heartbeat")
                        .post(
                            JSONObject().apply {
                                put("deviceId", GovernanceApiService.deviceId(context))
                                put("deviceName", "${Build.MANUFACTURER} ${Build.MODEL}".trim())
                                put("platform", "ANDROID")
                                put("appVersion", "1.3.450")
                            }.toString().toRequestBody("application/json; charset=utf-8".toMediaType())
                        )
                        .build()
                ).execute().use { governanceResponse ->
                    val body = governanceResponse.body?.string().orEmpty()
                    // The 401 check runs before any parsing, and the body is parsed only on
                    // success. Any other failing status falls through to the activity report.
                    if (governanceResponse.code == 401) {
                        ApiConfig.invalidateSession()
                        AppLogger.w(TAG) { "当前设备登录已失效" }
                        return false
                    }
                    if (governanceResponse.isSuccessful && JSONObject(body).optBoolean("isRevoked")) {
                        ApiConfig.invalidateSession()
                        AppLogger.w(TAG) { "当前设备已被远程退出" }
                        return false
                    }
                }
            }
        } catch (e: Exception) {
            AppLogger.e(TAG, e) { "商户活跃时间上报异常" }
            return false
        }

        return try {
            val request = Request.Builder()
                .url("https://merchant-api.example/api/shops/activity")
                .post(ByteArray(0).toRequestBody(null))
                .build()

            ApiConfig.httpClient.newCall(request).execute().use { response ->
                if (response.isSuccessful) {
                    AppLogger.d(TAG) { "商户活跃时间上报成功" }
                    true
                } else {
                    AppLogger.w(TAG) { "商户活跃时间上报失败: HTTP ${response.code}" }
                    false
                }
            }
        } catch (e: Exception) {
            AppLogger.e(TAG, e) { "商户活跃时间上报异常" }
            false
        }
    }
}
