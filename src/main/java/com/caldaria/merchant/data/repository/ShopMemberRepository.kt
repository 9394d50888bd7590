/*
 * Wraps the shop membership endpoints of the merchant backend in suspend functions. Each one runs
 * a blocking OkHttp call on the IO dispatcher and returns a Result, turning caught exceptions into
 * failures. Every public call builds a request and executes it through ApiConfig.httpClient. A
 * non-2xx status, or a missing body where a body is parsed, becomes a failure carrying either the
 * server's message via apiError or a fixed text. Membership responses pass through
 * parseMembership, which combines parseShopFromMembership and parseMemberFromApi, while the
 * member-editing calls only check the status code. No state is kept between calls, so they need no
 * particular order.
 */
package com.caldaria.merchant.data.repository

import android.util.Log
import com.caldaria.merchant.data.api.ApiConfig
import com.caldaria.merchant.data.model.MemberStatus
import com.caldaria.merchant.data.model.Shop
import com.caldaria.merchant.data.model.ShopMember
import com.caldaria.merchant.data.model.ShopMembership
import com.caldaria.merchant.data.model.ShopRole
import java.time.Instant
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
 * Holds no fields besides the TAG constant, so the injected singleton keeps no per-call data and
 * every call reaches the network through ApiConfig.
 */
@Singleton
class ShopMemberRepository @Inject constructor() {

    /**
     * 根据邀请码申请加入店铺
     * 
     * @param inviteCode 邀请码
     * @param realName 员工真实姓名
     * @param phone 联系电话（可选）
     * @return 创建的 ShopMember 记录
     */
    suspend fun applyToJoin(
        inviteCode: String,
        realName: String,
        phone: String?
    ): Result<ShopMember> = withContext(Dispatchers.IO) {
        try {
            // phone is left out of the JSON when it is null, empty or only whitespace, so the
            // server sees it as absent rather than blank.
            val body = JSONObject().apply {
                put("inviteCode", inviteCode)
                put("realName", realName)
                if (!phone.isNullOrBlank()) put("phone", phone)
            }.toString().toRequestBody("application/json".toMediaType())

            val request = Request.Builder()
                .url("https://merchant-api.example/api/shops/apply-to-join")
                .post(body)
                .build()

            // execute blocks the thread until the response arrives, which is why the whole body
            // runs inside withContext(Dispatchers.IO) instead of on the caller's dispatcher.
            val response = ApiConfig.httpClient.newCall(request).execute()
            // The body is read into a String once, because an OkHttp body can only be consumed
            // once, and that String serves both the error path and the parse.
            val responseBody = response.body?.string()

            // An error status still hands its body to apiError, so a server-supplied error or
            // message text wins over the fixed fallback.
            if (!response.isSuccessful || responseBody == null) {
                return@withContext Result.failure(
                    Exception(apiError(responseBody, "申请加入失败"))
                )
            }

            // A malformed body or a missing required key throws JSONException here, and the catch
            // below returns it as a failed Result.
            val json = JSONObject(responseBody)
            val member = parseMemberFromApi(json)
            Result.success(member)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * 获取用户在所有店铺中的成员记录
     * 
     * @param userId 用户ID
     * @return 成员记录（如果存在）
     */
    suspend fun getMemberByUserId(userId: String): Result<ShopMember?> = withContext(Dispatchers.IO) {
        try {
            val request = Request.Builder()
                .url("https://merchant-api.example/api/shops/my-membership")
                .get()
                .build()

            val response = ApiConfig.httpClient.newCall(request).execute()
            val body = response.body?.string()

            when {
                // 404 is tested before isSuccessful and means the caller has no membership, so it
                // is a success holding null; any other non-2xx status fails with the code in the
                // message.
                response.code == 404 -> Result.success(null)
                !response.isSuccessful || body == null -> {
                    Result.failure(Exception("获取成员信息失败: ${response.code}"))
                }
                else -> {
                    val json = JSONObject(body)
                    Result.success(parseMemberFromApi(json))
                }
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * 将 API 返回的成员 JSON（驼峰）转为 ShopMember
     */
    internal fun parseMemberFromApi(json: JSONObject): ShopMember {
        // id, shopId, userId, role and status are required, since getString throws when they are
        // absent. realName falls back to a fixed placeholder when it is blank or the literal text
        // null, and phone becomes null in the same cases. joinedAt and createdAt are both read
        // from createdAt, so a record without it gets the parse moment for both.
        return ShopMember(
            id = json.getString("id"),
            shopId = json.getString("shopId"),
            userId = json.getString("userId"),
            role = ShopRole.fromString(json.getString("role")),
            realName = json.optString("realName", "").let { if (it.isBlank() || it == "null") "用户" else it },
            phone = json.optString("phone", "").let { if (it.isBlank() || it == "null") null else it },
            status = MemberStatus.fromString(json.getString("status")),
            joinedAt = json.optLong("createdAt", System.currentTimeMillis()),
            createdAt = json.optLong("createdAt", System.currentTimeMillis())
        )
    }

    // ==================== 多店铺切换 ====================

    /**
     * 获取当前用户所有成员关系（多店铺列表）
     */
    suspend fun getMyMemberships(): Result<List<ShopMembership>> = withContext(Dispatchers.IO) {
        try {
            val request = Request.Builder()
                .url("https://merchant-api.example/api/shops/my-memberships")
                .get()
                .build()

            val response = ApiConfig.httpClient.newCall(request).execute()
            val body = response.body?.string()

            if (!response.isSuccessful || body == null) {
                return@withContext Result.failure(
                    Exception(apiError(body, "获取店铺列表失败：${response.code}"))
                )
            }

            // The endpoint must answer with a top-level JSON array. Elements are parsed in the
            // order sent, an empty array yields an empty list, and one bad element fails the whole
            // call.
            val jsonArray = JSONArray(body)
            val memberships = mutableListOf<ShopMembership>()
            for (i in 0 until jsonArray.length()) {
                val item = jsonArray.getJSONObject(i)
                memberships.add(parseMembership(item))
            }

            Result.success(memberships)
        } catch (e: Exception) {
            // The error is logged before being returned, so a failure shows up in Logcat even if
            // the caller ignores the Result.
            Log.e(TAG, "获取多店铺列表失败", e)
            Result.failure(e)
        }
    }

    /**
     * 移除自己在某店铺的成员关系
     * @param memberId 成员记录ID
     * @return 移除后的成员关系列表
     */
    suspend fun removeOwnMembership(memberId: String): Result<List<ShopMembership>> = withContext(Dispatchers.IO) {
        try {
            val request = Request.Builder()
                .url("https://merchant-api.example/api/shops/my-memberships/$memberId")
                .delete()
                .build()

            val response = ApiConfig.httpClient.newCall(request).execute()
            val body = response.body?.string()
            if (!response.isSuccessful || body == null) {
                return@withContext Result.failure(Exception(apiError(body, "移除店铺失败：${response.code}")))
            }

            // On success the server replies with the memberships that remain, so the caller gets
            // the updated list without calling getMyMemberships again.
            val jsonArray = JSONArray(body)
            val memberships = mutableListOf<ShopMembership>()
            for (i in 0 until jsonArray.length()) {
                memberships.add(parseMembership(jsonArray.getJSONObject(i)))
            }
            Result.success(memberships)
        } catch (e: Exception) {
            Log.e(TAG, "移除店铺失败", e)
            Result.failure(e)
        }
    }

    /**
     * 切换当前店铺
     * @param shopId 目标店铺 ID
     * @return 更新后的 ShopMembership
     */
    suspend fun switchShop(shopId: String): Result<ShopMembership> = withContext(Dispatchers.IO) {
        try {
            val body = JSONObject().apply {
                put("shopId", shopId)
            }.toString().toRequestBody("application/json".toMediaType())

            val request = Request.Builder()
                .url("https://merchant-api.example/api/shops/switch")
                .post(body)
                .build()

            val response = ApiConfig.httpClient.newCall(request).execute()
            val responseBody = response.body?.string()

            if (!response.isSuccessful || responseBody == null) {
                return@withContext Result.failure(
                    Exception(apiError(responseBody, "切换店铺失败"))
                )
            }

            // The reply is a single membership object holding a shop and a member, not the full
            // list.
            val json = JSONObject(responseBody)
            Result.success(parseMembership(json))
        } catch (e: Exception) {
            Log.e(TAG, "切换店铺失败", e)
            Result.failure(e)
        }
    }

    /**
     * 解析 ShopMembership JSON
     */
    internal fun parseMembership(json: JSONObject): ShopMembership {
        // Expects nested shop and member objects, and a missing one throws JSONException.
        // isCurrent defaults to false when absent, so if no item carries the flag, no shop is
        // marked current.
        val shopJson = json.getJSONObject("shop")
        val memberJson = json.getJSONObject("member")
        val shop = parseShopFromMembership(shopJson)
        val member = parseMemberFromApi(memberJson)
        val isCurrent = json.optBoolean("isCurrent", false)
        return ShopMembership(shop = shop, member = member, isCurrent = isCurrent)
    }

    /**
     * 从多店铺接口返回的店铺 JSON 解析 Shop（驼峰）
     */
    private fun parseShopFromMembership(json: JSONObject): Shop {
        // id, name and ownerId are required. The optional text fields use optString, which gives
        // an empty string for a missing key, and each becomes null when blank or the literal text
        // null. inviteCode keeps an empty string instead of null. A missing receiptYearStartMonth
        // or receiptYearStartDay becomes 9 or 15, and a missing createdAt becomes the current
        // time.
        return Shop(
            id = json.getString("id"),
            name = json.getString("name"),
            address = json.optString("address").let { if (it.isBlank() || it == "null") null else it },
            phone = json.optString("phone").let { if (it.isBlank() || it == "null") null else it },
            ownerId = json.getString("ownerId"),
            inviteCode = json.optString("inviteCode", ""),
            createdAt = json.optLong("createdAt", System.currentTimeMillis()),
            receiptYearStartMonth = json.optInt("receiptYearStartMonth", 9),
            receiptYearStartDay = json.optInt("receiptYearStartDay", 15),
            province = json.optString("province").let { if (it.isBlank() || it == "null") null else it },
            city = json.optString("city").let { if (it.isBlank() || it == "null") null else it },
            county = json.optString("county").let { if (it.isBlank() || it == "null") null else it },
            township = json.optString("township").let { if (it.isBlank() || it == "null") null else it },
            street = json.optString("street").let { if (it.isBlank() || it == "null") null else it }
        )
    }

    /**
     * 从 API 错误响应体提取错误信息
     */
    internal fun apiError(body: String?, fallback: String): String {
        return try {
            // A null body is parsed as an empty object, so both lookups return blank and the
            // fallback is used. For example, a body with an empty error and a message of x yields
            // x, while a non-blank error is always preferred over message.
            JSONObject(body ?: "{}").let { json ->
                json.optString("error").let {
                    if (it.isNotBlank()) it
                    else json.optString("message").let { message -> if (message.isNotBlank()) message else fallback }
                }
            }
        } catch (e: Throwable) {
            // Catching Throwable makes any body that is not a JSON object, such as plain text,
            // return the fallback instead of throwing out of the error path.
            fallback
        }
    }


    /**
     * 获取店铺的所有成员
     * @param shopId 店铺ID
     * @return 成员列表
     */
    suspend fun getMembersByShopId(shopId: String): Result<List<ShopMember>> = withContext(Dispatchers.IO) {
        try {
            val request = Request.Builder()
                .url("https://merchant-api.example/api/shops/members")
                .get()
                .build()

            val response = ApiConfig.httpClient.newCall(request).execute()
            val body = response.body?.string()

            if (!response.isSuccessful || body == null) {
                // Unlike the membership calls, this failure ignores any server message and reports
                // only the status code.
                return@withContext Result.failure(Exception("获取成员列表失败: ${response.code}"))
            }

            val jsonArray = JSONArray(body)
            val members = mutableListOf<ShopMember>()
            for (i in 0 until jsonArray.length()) {
                // Each element is parsed with parseMemberFromApi, so the camelCase fields and
                // placeholder rules apply to every member in the list.
                members.add(parseMemberFromApi(jsonArray.getJSONObject(i)))
            }

            Result.success(members)
        } catch (e: Exception) {
            Log.e(TAG, "获取成员列表失败", e)
            Result.failure(e)
        }
    }

    /**
     * 审批成员加入申请（通过）
     * @param memberId 成员记录ID
     * @param role 授予的角色
     * @return 成功或失败
     */
    suspend fun approveMember(memberId: String, role: ShopRole): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            val request = Request.Builder()
                .url("https://merchant-api.example/api/shops/members/$memberId/approve")
                .put(JSONObject().apply { put("role", role.name) }.toString().toRequestBody("application/json".toMediaType()))
                .build()
            // The response is closed right after execute because its body is never read; the
            // status code stays readable after closing.
            val response = ApiConfig.httpClient.newCall(request).execute().also { it.close() }
            if (!response.isSuccessful) {
                // Any non-2xx status gives the same fixed message, and the server's reason is
                // discarded.
                return@withContext Result.failure(Exception("审批失败"))
            }
            Result.success(Unit)
        } catch (e: Exception) {
            Log.e(TAG, "审批成员失败", e)
            Result.failure(e)
        }
    }

    /**
     * 拒绝成员加入申请
     * @param memberId 成员记录ID
     * @return 成功或失败
     */
    suspend fun rejectMember(memberId: String): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            val request = Request.Builder()
                .url("https://merchant-api.example/api/shops/members/$memberId/reject")
                .put(JSONObject().apply { put("rejectionReason", "老板拒绝了您的加入申请") }.toString().toRequestBody("application/json".toMediaType()))
                .build()
            val response = ApiConfig.httpClient.newCall(request).execute().also { it.close() }
            if (!response.isSuccessful) {
                return@withContext Result.failure(Exception("拒绝失败"))
            }
            Result.success(Unit)
        } catch (e: Exception) {
            Log.e(TAG, "拒绝成员失败", e)
            Result.failure(e)
        }
    }

    /**
     * 更新成员角色
     * @param memberId 成员记录ID
     * @param role 新角色
     * @return 成功或失败
     */
    suspend fun updateMemberRole(memberId: String, role: ShopRole): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            val request = Request.Builder()
                .url("https://merchant-api.example/api/shops/members/$memberId/role")
                .put(JSONObject().apply { put("role", role.name) }.toString().toRequestBody("application/json".toMediaType()))
                .build()
            val response = ApiConfig.httpClient.newCall(request).execute().also { it.close() }
            if (!response.isSuccessful) {
                return@withContext Result.failure(Exception("更新角色失败"))
            }
            Result.success(Unit)
        } catch (e: Exception) {
            Log.e(TAG, "更新成员角色失败", e)
            Result.failure(e)
        }
    }

    /**
     * 移除成员
     * @param memberId 成员记录ID
     * @return 成功或失败
     */
    suspend fun removeMember(memberId: String): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            val request = Request.Builder()
                .url("https://merchant-api.example/api/shops/members/$memberId")
                .delete()
                .build()
            // Only the status code decides the outcome; no member list is returned, unlike
            // removeOwnMembership.
            val response = ApiConfig.httpClient.newCall(request).execute().also { it.close() }
            if (!response.isSuccessful) {
                return@withContext Result.failure(Exception("移除失败"))
            }
            Result.success(Unit)
        } catch (e: Exception) {
            Log.e(TAG, "移除成员失败", e)
            Result.failure(e)
        }
    }

    /**
     * 更新成员真实姓名
     * @param memberId 成员记录ID
     * @param realName 新的真实姓名
     * @return 成功或失败
     */
    suspend fun updateMemberRealName(memberId: String, realName: String): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            val request = Request.Builder()
                .url("https://merchant-api.example/api/shops/members/$memberId/real-name")
                .put(JSONObject().apply { put("realName", realName) }.toString().toRequestBody("application/json".toMediaType()))
                .build()
            val response = ApiConfig.httpClient.newCall(request).execute().also { it.close() }
            if (!response.isSuccessful) {
                return@withContext Result.failure(Exception("更新姓名失败"))
            }
            Result.success(Unit)
        } catch (e: Exception) {
            Log.e(TAG, "更新成员姓名失败", e)
            Result.failure(e)
        }
    }

    /**
     * 更新成员信息（姓名和手机号）
     * @param memberId 成员记录ID
     * @param realName 新的真实姓名
     * @param phone 新的手机号码（可选）
     * @return 成功或失败
     */
    suspend fun updateMemberInfo(memberId: String, realName: String, phone: String?): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            val json = JSONObject().apply {
                put("realName", realName)
                // A null phone is omitted, but unlike applyToJoin, an empty or blank phone is
                // still sent as given.
                if (phone != null) put("phone", phone)
            }
            val request = Request.Builder()
                .url("https://merchant-api.example/api/shops/members/$memberId/info")
                .put(json.toString().toRequestBody("application/json".toMediaType()))
                .build()
            // The response is closed unread, so any validation message from the server is lost and
            // the failure text stays fixed.
            val response = ApiConfig.httpClient.newCall(request).execute().also { it.close() }
            if (!response.isSuccessful) {
                return@withContext Result.failure(Exception("更新信息失败"))
            }
            Result.success(Unit)
        } catch (e: Exception) {
            Log.e(TAG, "更新成员信息失败", e)
            Result.failure(e)
        }
    }

    /**
     * 将后端 ShopMember JSON（下划线字段）转为领域模型
     */
    private fun parseMember(json: JSONObject): ShopMember {
        // Reads snake_case keys and ISO-8601 timestamp strings instead of epoch millis. phone
        // becomes null when blank or the literal text null, while real_name is required and gets
        // no placeholder. A missing or unparseable joined_at leaves joinedAt null, whereas
        // createdAt and updatedAt fall back to the current time.
        val phone = json.optString("phone").let { if (it.isNullOrBlank() || it == "null") null else it }
        return ShopMember(
            id = json.getString("id"),
            shopId = json.getString("shop_id"),
            userId = json.getString("user_id"),
            role = ShopRole.fromString(json.getString("role")),
            realName = json.getString("real_name"),
            phone = phone,
            status = MemberStatus.fromString(json.getString("status")),
            joinedAt = parseTimestamp(json.optString("joined_at")),
            createdAt = parseTimestamp(json.optString("created_at")) ?: System.currentTimeMillis(),
            updatedAt = parseTimestamp(json.optString("updated_at")) ?: System.currentTimeMillis(),
        )
    }

    /**
     * 安全解析时间戳，处理 null 和格式错误
     */
    private fun parseTimestamp(isoString: String?): Long? {
        return try {
            // Null or blank input returns null before parsing, and any text Instant.parse rejects
            // throws DateTimeParseException, which is caught and also mapped to null.
            if (isoString.isNullOrBlank()) null
            else Instant.parse(isoString).toEpochMilli()
        } catch (e: Exception) {
            null
        }
    }

    companion object {
        /**
         * Used as the Logcat tag for every Log.e call in this repository.
         */
        private const val TAG = "ShopMemberRepository"
    }
}
