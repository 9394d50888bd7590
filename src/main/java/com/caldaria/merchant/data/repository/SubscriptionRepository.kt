/*
 * Wraps the subscription HTTP endpoints (plans, status, trials, payments, quotes, usage limits and
 * coupon redemption) as suspend functions that return Kotlin Result values. Every method moves to
 * Dispatchers.IO, builds an OkHttp request, runs it synchronously on the shared
 * ApiConfig.httpClient, and decodes the JSON body with one shared Gson instance. Non-2xx responses
 * become failures, usually carrying the server's "error" field or a fixed fallback message. Thrown
 * exceptions become failures too, except in hasUsedTestPlan, which turns every problem into false.
 * The repository holds no state between calls, so calls can run in any order.
 */
package com.caldaria.merchant.data.repository

import android.util.Log
import com.caldaria.merchant.data.api.ApiConfig
import com.caldaria.merchant.data.model.ActivateTrialResponse
import com.caldaria.merchant.data.model.CreatePaymentRequest
import com.caldaria.merchant.data.model.CreatePaymentResponse
import com.caldaria.merchant.data.model.PaymentStatusResponse
import com.caldaria.merchant.data.model.SubscriptionLimitResponse
import com.caldaria.merchant.data.model.SubscriptionPlan
import com.caldaria.merchant.data.model.SubscriptionQuote
import com.caldaria.merchant.data.model.SubscriptionStatusResponse
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Built by the injector and shared as a singleton; it keeps only the Gson instance and the log
 * tag, so concurrent calls from several screens do not interfere.
 */
@Singleton
class SubscriptionRepository @Inject constructor() {

    /**
     * One Gson instance serves every method for both encoding request bodies and decoding
     * responses.
     */
    private val gson = Gson()
    private val TAG = "SubscriptionRepository"

    /**
     * Unauthenticated GET of the plan catalogue, decoded as a JSON array.
     */
    suspend fun getPlans(): Result<List<SubscriptionPlan>> {
        return withContext(Dispatchers.IO) {
            try {
                val request = Request.Builder()
                    .url("https://api.merchant.example/api/subscription/plans")
                    .get()
                    .build()

                val response = ApiConfig.httpClient.newCall(request).execute()
                // A null body ends the call with a failure before the status code is checked, so
                // an error response with no body reports "Empty response" instead of the HTTP
                // code.
                val body = response.body?.string() ?: return@withContext Result.failure(Exception("Empty response"))

                if (response.isSuccessful) {
                    // The anonymous TypeToken keeps the List<SubscriptionPlan> element type at
                    // runtime; a plain List class would make Gson produce maps instead of
                    // SubscriptionPlan objects.
                    val plans: List<SubscriptionPlan> = gson.fromJson(
                        body,
                        object : TypeToken<List<SubscriptionPlan>>() {}.type
                    )
                    Result.success(plans)
                } else {
                    Result.failure(Exception("Failed to get plans: ${response.code}"))
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error getting plans", e)
                Result.failure(e)
            }
        }
    }

    /**
     * Sends no Authorization header; the token only decides whether the debug log shows "null" or
     * a masked value.
     */
    suspend fun getSubscriptionStatus(shopId: String?, token: String?): Result<SubscriptionStatusResponse> {
        return withContext(Dispatchers.IO) {
            try {
                // A null, empty or whitespace-only shopId drops the query string, so the endpoint
                // is called without a shop; "abc" gives "...status?shopId=abc". The id is inserted
                // into the URL unencoded.
                val url = if (!shopId.isNullOrBlank()) {
                    "https://api.merchant.example/api/subscription/status?shopId=$shopId"
                } else {
                    "https://api.merchant.example/api/subscription/status"
                }

                Log.d(TAG, "★★★ 请求订阅状态: url=$url, token=${if (token == null) "null" else "***"}")

                val request = Request.Builder()
                    .url(url)
                    .get()
                    .build()

                val response = ApiConfig.httpClient.newCall(request).execute()
                val body = response.body?.string() ?: return@withContext Result.failure(Exception("Empty response"))
                // Only the first 200 characters of the body are logged on success, but the failure
                // branch below logs the whole body.
                Log.d(TAG, "★★★ 订阅状态响应: code=${response.code}, body=${body.take(200)}")

                if (response.isSuccessful) {
                    val status: SubscriptionStatusResponse = gson.fromJson(
                        body,
                        SubscriptionStatusResponse::class.java
                    )
                    Result.success(status)
                } else {
                    Log.e(TAG, "★★★ 获取订阅状态失败: code=${response.code}, body=$body")
                    Result.failure(Exception("Failed to get subscription status: ${response.code}"))
                }
            } catch (e: Exception) {
                Log.e(TAG, "★★★ 获取订阅状态异常", e)
                Result.failure(e)
            }
        }
    }

    /**
     * Activates the fixed "trial" plan for a shop. It succeeds only when the HTTP status is 2xx
     * and the decoded success flag is also true.
     */
    suspend fun applyTrial(shopId: String, token: String): Result<Unit> {
        return withContext(Dispatchers.IO) {
            try {
                val requestBody = gson.toJson(mapOf("shopId" to shopId, "planName" to "trial"))
                val request = Request.Builder()
                    .url("https://api.merchant.example/api/subscription/apply-trial")
                    .header("Authorization", "Bearer $token")
                    .post(requestBody.toRequestBody("application/json".toMediaType()))
                    .build()

                val response = ApiConfig.httpClient.newCall(request).execute()
                val body = response.body?.string() ?: return@withContext Result.failure(Exception("Empty response"))

                if (response.isSuccessful) {
                    val result: ActivateTrialResponse = gson.fromJson(
                        body,
                        ActivateTrialResponse::class.java
                    )
                    // A 200 response with {"success":false} still becomes a failure, with a
                    // generic message rather than any message from the server.
                    if (result.success) {
                        Result.success(Unit)
                    } else {
                        Result.failure(Exception("Failed to activate trial"))
                    }
                } else {
                    // Tries to read a string "error" field from the error body. A non-JSON body, a
                    // null "error" value or a non-object payload throws and is caught here as
                    // null, so the message falls back to one that ends with the HTTP code.
                    val errorMsg = try {
                        val errorJson = gson.fromJson(body, JsonObject::class.java)
                        errorJson.get("error")?.asString
                    } catch (e: Throwable) {
                        null
                    }
                    Result.failure(Exception(errorMsg ?: "申请试用失败: ${response.code}"))
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error activating trial", e)
                Result.failure(e)
            }
        }
    }

    /**
     * Never returns a failure. A missing body, a non-2xx code, unparseable JSON and network errors
     * all yield success(false), so callers cannot tell "not used" apart from "could not check".
     */
    suspend fun hasUsedTestPlan(shopId: String): Result<Boolean> {
        return withContext(Dispatchers.IO) {
            // Any failure is reported as "not used"
            try {
                val request = Request.Builder()
                    .url("https://api.merchant.example/api/subscription/check-test-plan?shopId=$shopId")
                    .get()
                    .build()

                val response = ApiConfig.httpClient.newCall(request).execute()
                val body = response.body?.string() ?: return@withContext Result.success(false)

                if (response.isSuccessful) {
                    try {
                        // Decoding into a raw Map gives JSON booleans as Boolean, so only a
                        // literal true or false is accepted. A string "true" fails the safe cast
                        // and becomes false.
                        val result = gson.fromJson(body, Map::class.java)
                        val hasUsed = result["hasUsed"] as? Boolean ?: false
                        Result.success(hasUsed)
                    } catch (e: Exception) {
                        Result.success(false)
                    }
                } else {
                    Result.success(false)
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error checking test plan usage", e)
                Result.success(false)
            }
        }
    }

    /**
     * Creates a payment order. The shop id goes in the query string, while the plan id and payment
     * method go in the JSON body built from CreatePaymentRequest.
     */
    suspend fun createPayment(
        shopId: String,
        planId: String,
        paymentMethod: String,
        token: String
    ): Result<CreatePaymentResponse> {
        return withContext(Dispatchers.IO) {
            try {
                val requestBody = gson.toJson(CreatePaymentRequest(planId, paymentMethod))
                Log.d(TAG, "创建支付订单: shopId=$shopId, planId=$planId, method=$paymentMethod")
                Log.d(TAG, "请求体: $requestBody")

                val body = requestBody.toRequestBody("application/json".toMediaType())
                val url = "https://api.merchant.example/api/subscription/payment/create?shopId=$shopId"
                Log.d(TAG, "请求URL: $url")

                val request = Request.Builder()
                    .url(url)
                    .header("Authorization", "Bearer $token")
                    .post(body)
                    .build()

                val response = ApiConfig.httpClient.newCall(request).execute()
                val responseBody = response.body?.string() ?: return@withContext Result.failure(Exception("Empty response"))
                Log.d(TAG, "支付响应: code=${response.code}, body=$responseBody")

                if (response.isSuccessful) {
                    val result: CreatePaymentResponse = gson.fromJson(
                        responseBody,
                        CreatePaymentResponse::class.java
                    )
                    Result.success(result)
                } else {
                    Log.e(TAG, "支付请求失败: code=${response.code}, body=$responseBody")
                    // The message is taken from "error", then "message", then a fixed text.
                    // Because raw-Map decoding turns JSON numbers into Double, {"error":400}
                    // yields "400.0". A body that does not parse gives a message ending with the
                    // status code.
                    val errorMsg = try {
                        val errorJson = gson.fromJson(responseBody, Map::class.java)
                        errorJson["error"]?.toString() ?: errorJson["message"]?.toString() ?: "支付请求失败"
                    } catch (e: Exception) {
                        "支付请求失败: ${response.code}"
                    }
                    Result.failure(Exception(errorMsg))
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error creating payment", e)
                Result.failure(e)
            }
        }
    }

    /**
     * The order number is placed unencoded as the last path segment of the status URL.
     */
    suspend fun getPaymentStatus(outTradeNo: String, token: String): Result<PaymentStatusResponse> {
        return withContext(Dispatchers.IO) {
            try {
                val request = Request.Builder()
                    .url("https://api.merchant.example/api/subscription/payment/status/$outTradeNo")
                    .header("Authorization", "Bearer $token")
                    .get()
                    .build()

                val response = ApiConfig.httpClient.newCall(request).execute()
                val body = response.body?.string() ?: return@withContext Result.failure(Exception("Empty response"))

                if (response.isSuccessful) {
                    val status: PaymentStatusResponse = gson.fromJson(
                        body,
                        PaymentStatusResponse::class.java
                    )
                    Result.success(status)
                } else {
                    Result.failure(Exception("Failed to get payment status: ${response.code}"))
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error getting payment status", e)
                Result.failure(e)
            }
        }
    }

    /**
     * Checks a usage limit of the given type with no Authorization header. `use` closes the
     * response after the body is read, and errors here are returned without being logged.
     */
    suspend fun checkLimit(type: String): Result<SubscriptionLimitResponse> {
        return withContext(Dispatchers.IO) {
            try {
                val url = "https://api.merchant.example/api/subscription/check-limit?type=$type"
                val request = Request.Builder()
                    .url(url)
                    .get()
                    .build()

                // Unlike most methods, a null body is not an early failure here; it becomes an
                // empty string, and only the status code picks the branch.
                ApiConfig.httpClient.newCall(request).execute().use { response ->
                    val body = response.body?.string() ?: ""

                    if (response.isSuccessful) {
                        Result.success(gson.fromJson(body, SubscriptionLimitResponse::class.java))
                    } else {
                        Result.failure(Exception("订阅额度检查失败: ${response.code}"))
                    }
                }
            } catch (e: Exception) {
                Result.failure(e)
            }
        }
    }

    /**
     * Redeems a coupon for a shop by posting an empty JSON object, and returns the server's
     * message text on success.
     */
    suspend fun redeemVivoCoupon(shopId: String, token: String): Result<String> {
        return withContext(Dispatchers.IO) {
            try {
                val request = Request.Builder()
                    .url("https://api.merchant.example/api/subscription/vivo-coupon/redeem?shopId=$shopId")
                    .header("Authorization", "Bearer $token")
                    .post("{}".toRequestBody("application/json".toMediaType()))
                    .build()

                ApiConfig.httpClient.newCall(request).execute().use { response ->
                    val body = response.body?.string()
                    // The body is parsed before the status is checked, so the server's "message"
                    // is used for failures as well as for success. A null body or non-JSON text
                    // throws, and the catch below turns it into a failure.
                    val payload = gson.fromJson(body, JsonObject::class.java)
                    val message = payload.get("message")?.asString ?: "兑换失败"
                    // Both a 2xx code and "success": true are required. For example, a 200 with
                    // {"success":false,"message":"X"} throws with "X", and the exception reaches
                    // the caller as Result.failure.
                    if (!response.isSuccessful || payload.get("success")?.asBoolean != true) {
                        throw IllegalStateException(message)
                    }
                    Result.success(message)
                }
            } catch (e: Throwable) {
                Result.failure(e)
            }
        }
    }

    /**
     * Fetches a price quote for a shop and plan. Both ids are inserted into the query string
     * unencoded.
     */
    suspend fun getQuote(shopId: String, planId: String, token: String): Result<SubscriptionQuote> {
        return withContext(Dispatchers.IO) {
            try {
                val request = Request.Builder()
                    .url("https://api.merchant.example/api/subscription/quote?shopId=$shopId&planId=$planId")
                    .header("Authorization", "Bearer $token")
                    .get()
                    .build()

                val response = ApiConfig.httpClient.newCall(request).execute()
                val body = response.body?.string() ?: return@withContext Result.failure(Exception("报价响应为空"))
                if (response.isSuccessful) {
                    Result.success(gson.fromJson(body, SubscriptionQuote::class.java))
                } else {
                    // The elvis operator applies to the whole try expression, so an unparseable
                    // body and a missing "error" field both end with the same fixed message.
                    val errorMsg = try {
                        gson.fromJson(body, Map::class.java)["error"]?.toString()
                    } catch (e: Throwable) {
                        null
                    } ?: "获取订阅报价失败"
                    Result.failure(Exception(errorMsg))
                }
            } catch (e: Exception) {
                Result.failure(e)
            }
        }
    }

    /**
     * Posts to the same apply-trial endpoint as applyTrial, but with the caller's plan name and an
     * added note field. Any 2xx counts as success without reading a success flag in the body.
     */
    suspend fun applyForTrial(shopId: String, planName: String, token: String?): Result<Boolean> {
        return withContext(Dispatchers.IO) {
            try {
                val requestBody = gson.toJson(mapOf("shopId" to shopId, "planName" to planName, "note" to "用户申请试用"))

                val request = Request.Builder()
                    .url("https://api.merchant.example/api/subscription/apply-trial")
                    .header("Authorization", "Bearer $token")
                    .post(requestBody.toRequestBody("application/json".toMediaType()))
                    .build()

                val response = ApiConfig.httpClient.newCall(request).execute()
                val body = response.body?.string() ?: return@withContext Result.failure(Exception("Empty response"))
                Log.d(TAG, "申请试用响应: code=${response.code}, body=$body")

                if (response.isSuccessful) {
                    Result.success(true)
                } else {
                    // Uses the "error" field if present, otherwise a generic message. Only a parse
                    // exception produces the variant that includes the HTTP code.
                    val errorMsg = try {
                        val errorJson = gson.fromJson(body, Map::class.java)
                        errorJson["error"]?.toString() ?: "申请失败"
                    } catch (e: Exception) {
                        "申请失败: ${response.code}"
                    }
                    Result.failure(Exception(errorMsg))
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error applying for trial", e)
                Result.failure(e)
            }
        }
    }
}
