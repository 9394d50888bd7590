/*
 * Exposes the referral backend's HTTP endpoints as suspend functions that return a Kotlin Result
 * instead of throwing. Each call builds an OkHttp request carrying the bearer token and runs it
 * blocking on the IO dispatcher through the shared ApiConfig.httpClient. It then reads the body
 * once as a string. A success status decodes that string with the single Gson instance. Any other
 * status passes it to parseError for a server message or a fixed fallback text. Exceptions raised
 * inside each try are logged and wrapped as failures.
 */
package com.caldaria.merchant.data.repository

import android.util.Log
import com.caldaria.merchant.data.api.ApiConfig
import com.caldaria.merchant.data.model.CommissionRecord
import com.caldaria.merchant.data.model.CreateWithdrawalRequest
import com.caldaria.merchant.data.model.ReferralEligibilityResponse
import com.caldaria.merchant.data.model.ReferralSummaryResponse
import com.caldaria.merchant.data.model.WithdrawalRequest
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

object ReferralRepository {
    private const val TAG = "ReferralRepository"
    /**
     * One Gson instance serves every request and parseError; Gson is thread-safe, so concurrent
     * calls on the IO pool can share it.
     */
    private val gson = Gson()

    suspend fun checkEligibility(token: String): Result<ReferralEligibilityResponse> = withContext(Dispatchers.IO) {
        try {
            val request = Request.Builder()
                .url("https://api.example/api/referral/eligibility")
                .header("Authorization", "Bearer $token")
                .get()
                .build()
            val response = ApiConfig.httpClient.newCall(request).execute()
            // The body is read before the status check so that error responses still yield text
            // for parseError; a missing body fails the call whatever the status code.
            val body = response.body?.string() ?: return@withContext Result.failure(Exception("Empty response"))
            if (response.isSuccessful) {
                Result.success(gson.fromJson(body, ReferralEligibilityResponse::class.java))
            } else {
                // Non-2xx responses land here; the Chinese fallback is shown only when the body
                // carries neither an "error" nor a "message" field.
                Result.failure(Exception(parseError(body, "获取推广员资格失败")))
            }
        } catch (e: Exception) {
            // The original exception is returned unchanged, so a caller can tell network errors
            // (IOException) from malformed JSON (JsonSyntaxException).
            Log.e(TAG, "checkEligibility error", e)
            Result.failure(e)
        }
    }

    suspend fun getSummary(token: String): Result<ReferralSummaryResponse> = withContext(Dispatchers.IO) {
        try {
            val request = Request.Builder()
                .url("https://api.example/api/referral/me")
                .header("Authorization", "Bearer $token")
                .get()
                .build()
            val response = ApiConfig.httpClient.newCall(request).execute()
            val body = response.body?.string() ?: return@withContext Result.failure(Exception("Empty response"))
            if (response.isSuccessful) {
                Result.success(gson.fromJson(body, ReferralSummaryResponse::class.java))
            } else {
                Result.failure(Exception(parseError(body, "获取推广信息失败")))
            }
        } catch (e: Exception) {
            Log.e(TAG, "getSummary error", e)
            Result.failure(e)
        }
    }

    suspend fun getRecords(token: String): Result<List<CommissionRecord>> = withContext(Dispatchers.IO) {
        try {
            val request = Request.Builder()
                .url("https://api.example/api/referral/records")
                .header("Authorization", "Bearer $token")
                .get()
                .build()
            val response = ApiConfig.httpClient.newCall(request).execute()
            val body = response.body?.string() ?: return@withContext Result.failure(Exception("Empty response"))
            if (response.isSuccessful) {
                // The anonymous TypeToken subclass keeps the generic element type that erasure
                // would drop; with List::class alone Gson would build maps instead of
                // CommissionRecord objects.
                val listType = object : TypeToken<List<CommissionRecord>>() {}.type
                Result.success(gson.fromJson(body, listType))
            } else {
                Result.failure(Exception(parseError(body, "获取返佣记录失败")))
            }
        } catch (e: Exception) {
            Log.e(TAG, "getRecords error", e)
            Result.failure(e)
        }
    }

    suspend fun getWithdrawals(token: String): Result<List<WithdrawalRequest>> = withContext(Dispatchers.IO) {
        try {
            val request = Request.Builder()
                .url("https://api.example/api/referral/withdrawals")
                .header("Authorization", "Bearer $token")
                .get()
                .build()
            val response = ApiConfig.httpClient.newCall(request).execute()
            val body = response.body?.string() ?: return@withContext Result.failure(Exception("Empty response"))
            if (response.isSuccessful) {
                // This is the same URL that createWithdrawal posts to; GET lists the existing
                // requests and POST creates a new one.
                val listType = object : TypeToken<List<WithdrawalRequest>>() {}.type
                Result.success(gson.fromJson(body, listType))
            } else {
                Result.failure(Exception(parseError(body, "获取提现记录失败")))
            }
        } catch (e: Exception) {
            Log.e(TAG, "getWithdrawals error", e)
            Result.failure(e)
        }
    }

    suspend fun createWithdrawal(
        token: String,
        requestBody: CreateWithdrawalRequest
    ): Result<WithdrawalRequest> = withContext(Dispatchers.IO) {
        try {
            val request = Request.Builder()
                .url("https://api.example/api/referral/withdrawals")
                .header("Authorization", "Bearer $token")
                .post(gson.toJson(requestBody).toRequestBody("application/json".toMediaType()))
                .build()
            val response = ApiConfig.httpClient.newCall(request).execute()
            val body = response.body?.string() ?: return@withContext Result.failure(Exception("Empty response"))
            if (response.isSuccessful) {
                Result.success(gson.fromJson(body, WithdrawalRequest::class.java))
            } else {
                Result.failure(Exception(parseError(body, "提交提现申请失败")))
            }
        } catch (e: Exception) {
            Log.e(TAG, "createWithdrawal error", e)
            Result.failure(e)
        }
    }

    /**
     * Prefers "error" over "message": {"error":"x","message":"y"} yields "x", and
     * {"error":null,"message":"y"} yields "y". Non-string values use toString, so {"error":400}
     * yields "400.0" because Gson reads numbers as Double. Plain text, a JSON array or a "null"
     * body either throws during parsing or fails the cast, and the catch then returns the
     * fallback.
     */
    @Suppress("UNCHECKED_CAST")
    private fun parseError(body: String, fallback: String): String {
        return try {
            val map = gson.fromJson(body, Map::class.java) as Map<String, Any?>
            map["error"]?.toString() ?: map["message"]?.toString() ?: fallback
        } catch (e: Exception) {
            fallback
        }
    }
}
