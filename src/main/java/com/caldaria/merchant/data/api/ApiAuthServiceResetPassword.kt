/*
 * Resets a password by posting the trimmed email and phone with the new password, then maps the
 * HTTP outcome to a Result. For a non-2xx reply, the message comes from service.parseError and may
 * be replaced or filled in by status code. Timeouts, unknown hosts and any other exception each
 * become a failure with a user-facing message.
 */
package com.caldaria.merchant.data.api

import android.util.Log
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.net.SocketTimeoutException
import java.net.UnknownHostException

internal suspend fun resetPassword(
    service: ApiAuthService,
    email: String,
    phone: String,
    newPassword: String
): Result<Unit> {
    return try {
        Log.d("ApiAuthService", "开始重置密码: ${email.trim()}")

        // 构建请求
        val requestBody = JSONObject().apply {
            put("email", email.trim())
            put("phone", phone.trim())
            // The password is sent untrimmed, unlike email and phone, so leading or trailing
            // spaces are kept.
            put("newPassword", newPassword)
        }

        val request = Request.Builder()
            .url("https://api.shop-backend.example/api/auth/reset-password")
            .post(requestBody.toString().toRequestBody(ApiAuthService.JSON))
            .build()

        val response = ApiConfig.httpClient.newCall(request).execute()
        // The body is read once, before the status check, so parseError has it on failure.
        val responseBody = response.body?.string()

        if (response.isSuccessful) {
            Log.d("ApiAuthService", "密码重置成功")
            Result.success(Unit)
        } else {
            var errorMessage = service.parseError(responseBody)

            // 根据状态码补充错误信息
            when (response.code) {
                // A 400 keeps the parsed message and only falls back when it is blank. A 404 or
                // 500 always replaces it, and any other code keeps the parsed text, even if it is
                // blank.
                400 -> errorMessage = if (errorMessage.isBlank()) "邮箱、手机号或新密码不正确" else errorMessage
                404 -> errorMessage = "账号不存在"
                500 -> errorMessage = "服务器错误，请稍后重试"
            }

            Log.e("ApiAuthService", "密码重置失败: $errorMessage (code: ${response.code})")
            Result.failure(Exception(errorMessage))
        }
    } catch (e: SocketTimeoutException) {
        Log.e("ApiAuthService", "重置密码超时", e)
        Result.failure(Exception("连接超时，请检查网络设置"))
    } catch (e: UnknownHostException) {
        Log.e("ApiAuthService", "无法解析主机", e)
        Result.failure(Exception("无法连接到服务器，请检查网络设置"))
    } catch (e: Exception) {
        Log.e("ApiAuthService", "重置密码异常: ${e.message}", e)
        Result.failure(Exception("密码重置失败: ${e.message ?: "未知错误"}"))
    }
}
