/*
 * Submits, lists and reviews member change requests for a shop over HTTP, and returns each outcome
 * as a Result instead of throwing. Every public call switches to Dispatchers.IO, builds a JSON
 * body or a filtered URL, and runs a blocking call through the shared ApiConfig.httpClient. Any
 * exception, including a JSON parse error, is caught and returned as a failure. Returned rows
 * become MemberChangeRequest objects through parseChangeRequest, which uses parseTimestamp for the
 * time fields. Approval and rejection are both PATCH updates on one row, chosen by its id.
 */
package com.caldaria.merchant.data.repository

import android.util.Log
import com.caldaria.merchant.MerchantApplication
import com.caldaria.merchant.data.api.ApiConfig
import com.caldaria.merchant.data.model.ChangeType
import com.caldaria.merchant.data.model.MemberChangeRequest
import com.caldaria.merchant.data.model.RequestStatus
import com.caldaria.merchant.data.model.ShopRole
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * 成员修改申请仓储类
 * 负责 member_change_requests 的提交、查询与审批
 */
@Singleton
class MemberChangeRequestRepository @Inject constructor() {

    private val TAG = "MemberChangeRequestRepo"

    /**
     * 提交修改申请
     */
    suspend fun submitChangeRequest(
        memberId: String,
        shopId: String,
        changeType: ChangeType,
        oldRole: ShopRole? = null,
        newRole: ShopRole? = null,
        oldRealName: String? = null,
        newRealName: String? = null,
        oldPhone: String? = null,
        newPhone: String? = null,
        reason: String? = null
    ): Result<MemberChangeRequest> = withContext(Dispatchers.IO) {
        try {
            // The requester is the logged-in user, not memberId. With no current user the call
            // returns a failure before any network request is made.
            val requesterId = MerchantApplication.getCurrentUserId()
                ?: return@withContext Result.failure(Exception("未登录"))

            // Optional fields are added only when non-null, so absent values are left out of the
            // body rather than sent as JSON null.
            val json = JSONObject().apply {
                put("shop_id", shopId)
                put("member_id", memberId)
                put("requester_id", requesterId)
                put("change_type", changeType.value)
                // Roles are sent as the lowercase enum constant name, so a constant named ABC goes
                // out as abc. parseChangeRequest reads them back through ShopRole.fromString.
                oldRole?.let { put("old_role", it.name.lowercase()) }
                newRole?.let { put("new_role", it.name.lowercase()) }
                oldRealName?.let { put("old_real_name", it) }
                newRealName?.let { put("new_real_name", it) }
                oldPhone?.let { put("old_phone", it) }
                newPhone?.let { put("new_phone", it) }
                reason?.let { put("reason", it) }
            }

            Log.d(TAG, "提交修改申请: $json")

            val request = Request.Builder()
                .url("https://api.merchant.example/api/member_change_requests")
                .post(json.toString().toRequestBody("application/json".toMediaType()))
                .build()

            // execute() blocks the thread until the reply arrives, which is why the whole function
            // runs inside withContext(Dispatchers.IO).
            val response = ApiConfig.httpClient.newCall(request).execute()
            // string() reads the whole body once. A null body falls through to the failure branch
            // together with non-2xx codes.
            val body = response.body?.string()

            if (response.isSuccessful && body != null) {
                // The reply is expected to be a JSON array and only its first element is used. An
                // object or non-JSON reply throws a JSONException, and the catch below turns it
                // into a failure.
                val arr = JSONArray(body)
                if (arr.length() > 0) {
                    val changeRequest = parseChangeRequest(arr.getJSONObject(0))
                    Log.i(TAG, "申请提交成功: ${changeRequest.id}")
                    Result.success(changeRequest)
                } else {
                    Result.failure(Exception("提交失败：返回数据为空"))
                }
            } else {
                Log.e(TAG, "提交失败: code=${response.code}, body=$body")
                Result.failure(Exception("提交失败: ${response.code}"))
            }
        } catch (e: Exception) {
            Log.e(TAG, "提交申请异常", e)
            Result.failure(e)
        }
    }

    /**
     * 获取店铺的修改申请，可按状态筛选
     */
    suspend fun getChangeRequestsByShopId(
        shopId: String,
        status: RequestStatus? = null
    ): Result<List<MemberChangeRequest>> = withContext(Dispatchers.IO) {
        try {
            // The two URL forms differ only by the status filter, and both sort newest first by
            // created_at. Passing PENDING, for example, adds &status=eq. followed by that status's
            // value.
            val url = if (status != null) {
                "https://api.merchant.example/api/member_change_requests" +
                    "?shop_id=eq.$shopId" +
                    "&status=eq.${status.value}" +
                    "&order=created_at.desc"
            } else {
                "https://api.merchant.example/api/member_change_requests" +
                    "?shop_id=eq.$shopId" +
                    "&order=created_at.desc"
            }

            val request = Request.Builder()
                .url(url)
                .get()
                .build()

            val response = ApiConfig.httpClient.newCall(request).execute()
            val body = response.body?.string()

            if (response.isSuccessful && body != null) {
                val arr = JSONArray(body)
                val requests = mutableListOf<MemberChangeRequest>()
                // Every element is parsed. A single malformed row throws and fails the whole query
                // instead of being skipped.
                for (i in 0 until arr.length()) {
                    requests.add(parseChangeRequest(arr.getJSONObject(i)))
                }
                Log.d(TAG, "查询到${requests.size}条修改申请")
                Result.success(requests)
            } else {
                Log.e(TAG, "查询失败: code=${response.code}")
                Result.failure(Exception("查询失败"))
            }
        } catch (e: Exception) {
            Log.e(TAG, "查询申请异常", e)
            Result.failure(e)
        }
    }

    /**
     * 获取待审批的申请
     */
    suspend fun getPendingRequests(shopId: String): Result<List<MemberChangeRequest>> {
        // Delegates to the filtered query with PENDING, so results arrive newest first.
        return getChangeRequestsByShopId(shopId, RequestStatus.PENDING)
    }

    /**
     * 审批通过
     */
    suspend fun approveRequest(
        requestId: String,
        reviewerId: String
    ): Result<Boolean> = withContext(Dispatchers.IO) {
        try {
            val json = JSONObject().apply {
                put("status", "approved")
                put("reviewed_by", reviewerId)
                // Instant.toString gives ISO-8601 UTC text, the same form that parseTimestamp
                // reads back with Instant.parse.
                put("reviewed_at", java.time.Instant.now().toString())
            }

            val request = Request.Builder()
                .url("https://api.merchant.example/api/member_change_requests?id=eq.$requestId")
                .patch(json.toString().toRequestBody("application/json".toMediaType()))
                .build()

            val response = ApiConfig.httpClient.newCall(request).execute()
            // The response body is not needed, so it is closed at once to release the connection.
            // isSuccessful only checks the status code already received, so it still works after
            // close.
            response.close()

            // Any 2xx code counts as approved. The row itself is not read back, so the result
            // carries only true.
            if (response.isSuccessful) {
                Log.i(TAG, "申请已通过: $requestId")
                Result.success(true)
            } else {
                Log.e(TAG, "审批失败: ${response.code}")
                Result.failure(Exception("审批失败"))
            }
        } catch (e: Exception) {
            Log.e(TAG, "审批异常", e)
            Result.failure(e)
        }
    }

    /**
     * 审批拒绝
     */
    suspend fun rejectRequest(
        requestId: String,
        reviewerId: String,
        rejectReason: String
    ): Result<Boolean> = withContext(Dispatchers.IO) {
        try {
            val json = JSONObject().apply {
                // Unlike approveRequest, this also stores reject_reason alongside the reviewer and
                // time.
                put("status", "rejected")
                put("reject_reason", rejectReason)
                put("reviewed_by", reviewerId)
                put("reviewed_at", java.time.Instant.now().toString())
            }

            val request = Request.Builder()
                .url("https://api.merchant.example/api/member_change_requests?id=eq.$requestId")
                .patch(json.toString().toRequestBody("application/json".toMediaType()))
                .build()

            val response = ApiConfig.httpClient.newCall(request).execute()
            response.close()

            if (response.isSuccessful) {
                Log.i(TAG, "申请已拒绝: $requestId")
                Result.success(true)
            } else {
                Log.e(TAG, "拒绝失败: ${response.code}")
                Result.failure(Exception("拒绝失败"))
            }
        } catch (e: Exception) {
            Log.e(TAG, "拒绝异常", e)
            Result.failure(e)
        }
    }

    /**
     * 解析 JSON 为 MemberChangeRequest
     */
    private fun parseChangeRequest(json: JSONObject): MemberChangeRequest {
        // Required fields are read with getString, which throws JSONException when a field is
        // missing. That exception reaches the calling method's catch and becomes a failure.
        // Optional text fields become null when missing or blank, so callers never see empty
        // strings for them.
        return MemberChangeRequest(
            id = json.getString("id"),
            shopId = json.getString("shop_id"),
            memberId = json.getString("member_id"),
            requesterId = json.getString("requester_id"),
            changeType = ChangeType.fromString(json.getString("change_type")),
            oldRole = json.optString("old_role").takeIf { it.isNotBlank() }?.let { ShopRole.fromString(it) },
            newRole = json.optString("new_role").takeIf { it.isNotBlank() }?.let { ShopRole.fromString(it) },
            oldRealName = json.optString("old_real_name").takeIf { it.isNotBlank() },
            newRealName = json.optString("new_real_name").takeIf { it.isNotBlank() },
            oldPhone = json.optString("old_phone").takeIf { it.isNotBlank() },
            newPhone = json.optString("new_phone").takeIf { it.isNotBlank() },
            status = RequestStatus.fromString(json.getString("status")),
            reason = json.optString("reason").takeIf { it.isNotBlank() },
            rejectReason = json.optString("reject_reason").takeIf { it.isNotBlank() },
            reviewedBy = json.optString("reviewed_by").takeIf { it.isNotBlank() },
            reviewedAt = json.optString("reviewed_at")?.let { parseTimestamp(it) },
            createdAt = json.optString("created_at")?.let { parseTimestamp(it) } ?: System.currentTimeMillis(),
            updatedAt = json.optString("updated_at")?.let { parseTimestamp(it) } ?: System.currentTimeMillis()
        )
    }

    /**
     * Returns null for blank or unparsable text instead of throwing. As a result, reviewedAt
     * becomes null, while createdAt and updatedAt fall back to System.currentTimeMillis() at parse
     * time.
     */
    private fun parseTimestamp(isoString: String): Long? {
        return try {
            if (isoString.isNotBlank()) {
                java.time.Instant.parse(isoString).toEpochMilli()
            } else {
                null
            }
        } catch (e: Exception) {
            null
        }
    }
}
