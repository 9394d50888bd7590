/*
 * Changes the password of the account identified by email, posting the old and new password as
 * JSON on the IO dispatcher. Success needs only a 2xx status, and the body's content is not
 * checked. HTTP errors are mapped to Chinese user messages by status code, network errors by
 * exception type, and each error path returns Result.failure.
 */
package com.caldaria.merchant.data.api

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.net.SocketTimeoutException
import java.net.UnknownHostException

/**
 * 修改密码
 */
suspend fun ApiAuthService.changePassword(
    email: String,
    oldPassword: String,
    newPassword: String
): Result<Unit> = withContext(Dispatchers.IO) {
    return@withContext try {
        Log.d("ApiAuthService", "开始修改密码: $email")
        val json = JSONObject().apply {
            put("email", email.trim())
            put("oldPassword", oldPassword)
            put("newPassword", newPassword)
        }

        val request = Request.Builder()
            .url("https://merchant-api.example/api/auth/change-password")
            .post(json.toString().toRequestBody(ApiAuthService.JSON))
            .build()

        val response = ApiConfig.httpClient.newCall(request).execute()
        val responseBody = response.body?.string()

        if (response.isSuccessful) {
            Log.d("ApiAuthService", "密码修改成功")
            Result.success(Unit)
        } else {
            // parseError always runs, but its message is kept only for codes other than 401, 400
            // and 500. For example, a 403 yields the server's parsed message, while a 401 yields
            // the fixed wrong-current-password text.
            val error = parseError(responseBody).let { errorMsg ->
                // 根据错误码提供中文提示
                when (response.code) {
                    401 -> "当前密码错误"
                    400 -> "新密码格式不正确"
                    500 -> "服务器错误，请稍后重试"
                    else -> errorMsg
                }
            }
            Log.e("ApiAuthService", "密码修改失败: $error (code: ${response.code})")
            Result.failure(Exception(error))
        }
    } catch (e: SocketTimeoutException) {
        Log.e("ApiAuthService", "修改密码超时", e)
        Result.failure(Exception("连接超时，请检查网络设置"))
    } catch (e: UnknownHostException) {
        Log.e("ApiAuthService", "无法解析主机", e)
        Result.failure(Exception("无法连接到服务器，请检查网络设置"))
    } catch (e: Exception) {
        Log.e("ApiAuthService", "修改密码异常: ${e.message}", e)
        Result.failure(Exception("密码修改失败: ${e.message ?: "未知错误"}"))
    }
}
