/*
 * Asks the server to send a verification code to a phone number through the auth endpoint named by
 * path, and returns the delivery details. A non-2xx reply fails with the parsed error or a
 * fallback. A successful reply is read leniently, with defaults for missing fields, and any
 * exception becomes a failure.
 */
package com.caldaria.merchant.data.api

import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

internal suspend fun sendPhoneAuthCode(
    service: ApiAuthService,
    phone: String,
    path: String
): Result<ApiAuthService.SendResetPasswordCodeResponse> {
    val fallbackMessage = "验证码发送失败"

    return try {
        val body = JSONObject()
            .put("phone", phone.filter { it.isDigit() })
            .toString()
            .toRequestBody(ApiAuthService.JSON)

        val request = Request.Builder()
            .url("https://api.shop-backend.example/api/auth/$path")
            .post(body)
            .build()

        val response = ApiConfig.httpClient.newCall(request).execute()
        val responseBody = response.body?.string()

        if (!response.isSuccessful) {
            val errorMessage = service.parseError(responseBody)
            // This return leaves the whole function, so the success parsing below is skipped.
            return Result.failure(Exception(errorMessage.ifBlank { fallbackMessage }))
        }

        // A null body becomes "", which the JSONObject constructor rejects with an exception; the
        // catch below turns that into a failure.
        val json = JSONObject(responseBody ?: "")
        Result.success(
            ApiAuthService.SendResetPasswordCodeResponse(
                message = json.optString("message", "验证码已发送"),
                maskedPhone = json.optString("maskedPhone"),
                expiresInSeconds = json.optInt("expiresInSeconds", 600),
                resendAfterSeconds = json.optInt("resendAfterSeconds", 60)
            )
        )
    } catch (e: Exception) {
        // The exception's own message is passed through, and the fallback is used only when it has
        // none.
        Result.failure(Exception(e.message ?: fallbackMessage))
    }
}
