/*
 * Calls the backend's shop endpoints. Each suspend method builds an OkHttp request on the IO
 * dispatcher, runs it with ApiConfig.httpClient, and turns the status and JSON body into a Result
 * rather than throwing. Every response that describes a shop goes through parseShopFromApi, which
 * also writes the shop's receipt-year start month and day into ReceiptYearSettingsStore. A
 * successful create, fetch, update, rename or settings save therefore refreshes that shared store
 * as a side effect. getShopById and updateReceiptYearSettings attach a bearer header from
 * ApiConfig.accessToken themselves; the other calls add none here.
 */
package com.caldaria.merchant.data.repository

import android.util.Log
import com.caldaria.merchant.auth.data.model.InviteCodeValidation
import com.caldaria.merchant.data.api.ApiConfig
import com.caldaria.merchant.data.model.Shop
import com.caldaria.merchant.utils.ReceiptYearSettingsStore
import java.time.Instant
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Builds the PATCH body for renameShop. The name is trimmed, so "  Shop A " becomes "Shop A", and
 * an empty or all-space name makes require throw IllegalArgumentException before any request is
 * built.
 */
fun shopNamePatch(name: String): JSONObject
    {
        val trimmedName = name.trim()
        require(trimmedName.isNotEmpty()) { "店铺名称不能为空" }
        return JSONObject().put("name", trimmedName)
    }

/**
 * 店铺仓库实现类
 * 通过后端API读写店铺数据
 */
@Singleton
class ShopRepository @Inject constructor(
) {
    
    companion object {
        private const val TAG = "ShopRepository"
    }


    /**
     * 创建店铺 - 直接调用API (POST /api/shops)
     */
    suspend fun createShop(
        name: String,
        ownerId: String,
        address: String? = null,
        phone: String? = null
    ): Result<Shop> = withContext(Dispatchers.IO) {
        return@withContext try {
            // Only name is always sent. A null address or phone is left out entirely, unlike
            // updateShop, which sends explicit JSON nulls.
            val requestBody = JSONObject().apply {
                put("name", name)
                address?.let { put("address", it) }
                phone?.let { put("phone", it) }
            }
            
            Log.d(TAG, "★★★ 创建店铺请求: $requestBody")
            
            val request = Request.Builder()
                .url("https://merchant-api.example/api/shops")
                .post(requestBody.toString().toRequestBody("application/json".toMediaType()))
                .build()
            
            val response = ApiConfig.httpClient.newCall(request).execute()
            // The body can be read only once, so it is kept as a string and reused for both the
            // log and the parse.
            val responseBody = response.body?.string()
            
            Log.d(TAG, "★★★ 创建店铺响应: code=${response.code}, body=$responseBody")
            
            // A 2xx body that parseShopFromApi cannot read becomes a parse failure rather than a
            // success. For example, a missing id, name or ownerId makes getString throw.
            if (response.isSuccessful && responseBody != null) {
                try {
                    val json = JSONObject(responseBody)
                    val shop = parseShopFromApi(json)
                    Log.i(TAG, "★★★ 店铺创建成功: ${shop.name}, id=${shop.id}")
                    Result.success(shop)
                } catch (e: Exception) {
                    Log.e(TAG, "★★★ 解析店铺响应失败", e)
                    Result.failure(Exception("解析响应失败: ${e.message}"))
                }
            } else {
                Log.e(TAG, "创建店铺失败: code=${response.code}, body=$responseBody")
                // The error text prefers the body's message field, then its error field, then a
                // fixed default. A null body is parsed as {} and yields the default, and a
                // non-JSON body is used word for word.
                val errorMsg = try {
                    val json = JSONObject(responseBody ?: "{}")
                    json.optString("message", json.optString("error", "未知错误"))
                } catch (e: Exception) {
                    responseBody ?: "创建失败"
                }
                Result.failure(Exception("创建店铺失败: $errorMsg"))
            }
        } catch (e: Exception) {
            Log.e(TAG, "★★★ 创建店铺异常", e)
            Result.failure(e)
        }
    }

    /**
     * 获取店铺信息 - 通过API调用后端
     */
    suspend fun getShopById(shopId: String): Result<Shop> = withContext(Dispatchers.IO) {
        return@withContext try {
            // The token is read once per call. When it is null or blank, the request goes out
            // without an Authorization header.
            val accessToken = ApiConfig.accessToken
            val request = Request.Builder()
                .url("https://merchant-api.example/api/shops/$shopId")
                .get()
                .apply {
                    if (!accessToken.isNullOrBlank()) {
                        header("Authorization", "Bearer $accessToken")
                    }
                }
                .build()
            
            val response = ApiConfig.httpClient.newCall(request).execute()
            val responseBody = response.body?.string()
            
            if (response.isSuccessful && responseBody != null) {
                try {
                    val json = JSONObject(responseBody)
                    val shop = parseShopFromApi(json)
                    Result.success(shop)
                } catch (e: Exception) {
                    Log.e(TAG, "★★★ 解析店铺响应失败", e)
                    // A 2xx body that fails to parse is reported with the fixed not-found message;
                    // the real parse error appears only in the log.
                    Result.failure(Exception("店铺不存在"))
                }
            } else {
                // Every non-2xx status, 404 included, becomes a failure that carries only the
                // code.
                Result.failure(Exception("获取店铺失败: ${response.code}"))
            }
        } catch (e: Exception) {
            Log.e(TAG, "★★★ 获取店铺异常", e)
            Result.failure(e)
        }
    }

    /**
     * 更新店铺信息 - 通过API调用后端
     */
    suspend fun updateShop(
        shopId: String,
        name: String,
        address: String? = null,
        phone: String? = null,
        province: String? = null,
        city: String? = null,
        county: String? = null,
        township: String? = null,
        street: String? = null
    ): Result<Shop> = withContext(Dispatchers.IO) {
        return@withContext try {
            // Every optional field is written, with JSONObject.NULL for a null argument. A call
            // that passes only shopId and name still sends "city": null and the other keys as
            // explicit nulls, instead of leaving them out.
            val updateData = JSONObject().apply {
                put("name", name)
                put("address", address ?: JSONObject.NULL)
                put("phone", phone ?: JSONObject.NULL)
                put("province", province ?: JSONObject.NULL)
                put("city", city ?: JSONObject.NULL)
                put("county", county ?: JSONObject.NULL)
                put("township", township ?: JSONObject.NULL)
                put("street", street ?: JSONObject.NULL)
            }
            
            Log.d(TAG, "更新店铺: shopId=$shopId, data=$updateData")
            
            val request = Request.Builder()
                .url("https://merchant-api.example/api/shops/$shopId")
                .patch(updateData.toString().toRequestBody("application/json".toMediaType()))
                .build()
            
            val response = ApiConfig.httpClient.newCall(request).execute()
            val responseBody = response.body?.string()
            
            Log.d(TAG, "更新店铺响应: code=${response.code}, body=$responseBody")
            
            if (response.isSuccessful && responseBody != null) {
                try {
                    val json = JSONObject(responseBody)
                    val shop = parseShopFromApi(json)
                    Log.i(TAG, "★★★ 店铺更新成功: ${shop.name}")
                    Result.success(shop)
                } catch (e: Exception) {
                    Log.e(TAG, "★★★ 解析更新响应失败", e)
                    Result.failure(Exception("更新失败：解析错误"))
                }
            } else {
                // The server's reason for a non-2xx status is only logged; the returned failure
                // carries just the code.
                Log.e(TAG, "★★★ 更新店铺失败: $responseBody")
                Result.failure(Exception("更新店铺失败: ${response.code}"))
            }
        } catch (e: Exception) {
            Log.e(TAG, "★★★ 更新店铺异常", e)
            Result.failure(e)
        }
    }

    /**
     * runCatching wraps the whole call. The require in shopNamePatch, the error() for bad
     * statuses, JSON errors and IO errors all become Result.failure, and use closes the response
     * once the body is read.
     */
    suspend fun renameShop(shopId: String, name: String): Result<Shop> = withContext(Dispatchers.IO) {
        runCatching {
            val request = Request.Builder()
                .url("https://merchant-api.example/api/shops/$shopId")
                .patch(shopNamePatch(name).toString().toRequestBody("application/json".toMediaType()))
                .build()

            ApiConfig.httpClient.newCall(request).execute().use { response ->
                val responseBody = response.body?.string()

                // A 2xx response with no body is treated the same as an error status.
                if (!response.isSuccessful || responseBody == null) {
                    error("保存店铺名称失败：${response.code}")
                }

                parseShopFromApi(JSONObject(responseBody))
            }
        }
    }

    suspend fun updateReceiptYearSettings(
        shopId: String,
        month: Int,
        day: Int
    ): Result<Shop> = withContext(Dispatchers.IO) {
        return@withContext try {
            val token = ApiConfig.accessToken
            // The month and day are sent exactly as passed; this method applies no range check of
            // its own.
            val body = JSONObject().apply {
                put("receiptYearStartMonth", month)
                put("receiptYearStartDay", day)
            }

            val request = Request.Builder()
                .url("https://merchant-api.example/api/shops/$shopId")
                .patch(body.toString().toRequestBody("application/json".toMediaType()))
                .apply {
                    if (!token.isNullOrBlank()) {
                        header("Authorization", "Bearer $token")
                    }
                }
                .build()

            val response = ApiConfig.httpClient.newCall(request).execute()
            val responseBody = response.body?.string()

            if (response.isSuccessful && responseBody != null) {
                val shop = parseShopFromApi(JSONObject(responseBody))
                // This runs after parseShopFromApi has already stored the server's values. If the
                // server returned month 10, day 1 for a request of 9 and 15, the store ends at 9
                // and 15, the requested values.
                ReceiptYearSettingsStore.update(month, day)
                Result.success(shop)
            } else {
                Result.failure(Exception("保存票据年度失败：${response.code}"))
            }
        } catch (e: Exception) {
            // Nothing is logged here; any exception, including a parse error on a 2xx body, is
            // returned as it is.
            Result.failure(e)
        }
    }

    /**
     * 验证邀请码 - 通过API调用后端
     */
    suspend fun validateInviteCode(inviteCode: String): Result<InviteCodeValidation> = withContext(Dispatchers.IO) {
        // Never returns Result.failure. HTTP errors and exceptions are folded into a successful
        // Result holding isValid = false, so callers must check isValid rather than the Result.
        return@withContext try {
            Log.d(TAG, "★★★ 验证邀请码: $inviteCode")
            
            // The code is uppercased before it goes into the path, so abc123 and ABC123 request
            // the same URL.
            val request = Request.Builder()
                .url("https://merchant-api.example/api/shops/invite/${inviteCode.uppercase()}")
                .get()
                .build()
            
            val response = ApiConfig.httpClient.newCall(request).execute()
            val responseBody = response.body?.string()
            
            Log.d(TAG, "★★★ 邀请码验证响应: code=${response.code}, body=$responseBody")
            
            if (response.isSuccessful && responseBody != null) {
                val json = JSONObject(responseBody)
                // A missing isValid counts as invalid. For a valid code, a missing shopId or
                // shopName becomes an empty string through optString.
                val isValid = json.optBoolean("isValid", false)
                if (isValid) {
                    Result.success(InviteCodeValidation(
                        isValid = true,
                        shopId = json.optString("shopId"),
                        shopName = json.optString("shopName")
                    ))
                } else {
                    Result.success(InviteCodeValidation(
                        isValid = false,
                        errorMessage = json.optString("errorMessage", "邀请码无效")
                    ))
                }
            } else {
                // A non-2xx status or a missing body gives the generic verification-failed
                // message.
                Result.success(InviteCodeValidation(
                    isValid = false,
                    errorMessage = "验证失败"
                ))
            }
        } catch (e: Exception) {
            Log.e(TAG, "★★★ 验证邀请码异常", e)
            // Any exception, including malformed JSON in a 2xx body, is reported with the
            // network-error message.
            Result.success(InviteCodeValidation(
                isValid = false,
                errorMessage = "网络错误"
            ))
        }
    }

    /**
     * 刷新邀请码 - 直接调用API
     */
    suspend fun refreshInviteCode(shopId: String): Result<String> = withContext(Dispatchers.IO) {
        return@withContext try {
            Log.d(TAG, "★★★ 刷新邀请码: shopId=$shopId")
            
            val request = Request.Builder()
                .url("https://merchant-api.example/api/shops/$shopId/refresh-invite")
                .post("{}".toRequestBody("application/json".toMediaType()))
                .build()
            
            val response = ApiConfig.httpClient.newCall(request).execute()
            val responseBody = response.body?.string()
            
            if (response.isSuccessful && responseBody != null) {
                val json = JSONObject(responseBody)
                val newCode = json.optString("inviteCode")
                // An empty or missing inviteCode in a 2xx body is a failure, so a success always
                // carries a non-empty code.
                if (newCode.isNotEmpty()) {
                    Result.success(newCode)
                } else {
                    Result.failure(Exception("刷新失败"))
                }
            } else {
                Result.failure(Exception("刷新失败: ${response.code}"))
            }
        } catch (e: Exception) {
            Log.e(TAG, "★★★ 刷新邀请码异常", e)
            Result.failure(e)
        }
    }

    /**
     * 获取用户的店铺 - 直接调用API (GET /api/shops/my)
     */
    suspend fun getUserShop(userId: String): Result<Shop?> = withContext(Dispatchers.IO) {
        // Result.success(null) means no shop. That happens when the server flags needSetup,
        // returns 404 or any other non-2xx status, or sends a 2xx body that cannot be parsed. Only
        // exceptions thrown outside the inner parse block become a failure.
        return@withContext try {
            Log.d(TAG, "★★★ 获取用户店铺: userId=$userId")
            
            val request = Request.Builder()
                .url("https://merchant-api.example/api/shops/my")
                .get()
                .build()
            
            val response = ApiConfig.httpClient.newCall(request).execute()
            val responseBody = response.body?.string()
            
            Log.d(TAG, "★★★ shops/my响应: code=${response.code}, body=$responseBody")
            
            if (response.isSuccessful && responseBody != null) {
                try {
                    val json = JSONObject(responseBody)
                    // 检查是否需要设置店铺
                    val needSetup = json.optBoolean("needSetup", false)
                    // needSetup is checked before parsing, so a setup response without id or name
                    // still yields null instead of a parse error.
                    if (needSetup) {
                        Log.d(TAG, "★★★ 用户需要创建店铺")
                        return@withContext Result.success(null)
                    }
                    val shop = parseShopFromApi(json)
                    Log.d(TAG, "★★★ 找到用户店铺: ${shop.name}")
                    return@withContext Result.success(shop)
                } catch (e: Exception) {
                    // Control falls through to the status checks below, and for a 2xx status they
                    // end in success(null).
                    Log.e(TAG, "★★★ 解析店铺响应失败", e)
                }
            }
            if (response.code == 404) {
                // 用户没有店铺关联
                Log.d(TAG, "★★★ 用户没有店铺关联")
                return@withContext Result.success(null)
            }
            Log.d(TAG, "★★★ 获取店铺失败: ${response.code}")
            // Other statuses, such as 401 or 500, are also reported as "no shop" rather than as a
            // failure.
            Result.success(null)
        } catch (e: Exception) {
            Log.e(TAG, "★★★ 获取用户店铺异常", e)
            Result.failure(e)
        }
    }

    /**
     * 解析API返回的店铺数据，并同步票据年度设置
     */
    internal fun parseShopFromApi(json: JSONObject): Shop {
        // id, name and ownerId use getString and throw if absent. Each optional text field is null
        // when its key is missing, holds JSON null or holds only whitespace. inviteCodeCreatedAt
        // and updatedAt are always the time of parsing, and createdAt falls back to that time.
        // logoUrl and settings are always null and isActive is always true. The receipt year
        // defaults to month 9, day 15.
        val shop = Shop(
            id = json.getString("id"),
            name = json.getString("name"),
            address = if (json.isNull("address")) null else json.optString("address").takeIf { it.isNotBlank() },
            phone = if (json.isNull("phone")) null else json.optString("phone").takeIf { it.isNotBlank() },
            ownerId = json.getString("ownerId"),
            inviteCode = json.optString("inviteCode", ""),
            inviteCodeCreatedAt = System.currentTimeMillis(),
            logoUrl = null,
            createdAt = json.optLong("createdAt", System.currentTimeMillis()),
            updatedAt = System.currentTimeMillis(),
            isActive = true,
            settings = null,
            receiptYearStartMonth = json.optInt("receiptYearStartMonth", 9),
            receiptYearStartDay = json.optInt("receiptYearStartDay", 15),
            province = if (json.isNull("province")) null else json.optString("province").takeIf { it.isNotBlank() },
            city = if (json.isNull("city")) null else json.optString("city").takeIf { it.isNotBlank() },
            county = if (json.isNull("county")) null else json.optString("county").takeIf { it.isNotBlank() },
            township = if (json.isNull("township")) null else json.optString("township").takeIf { it.isNotBlank() },
            street = if (json.isNull("street")) null else json.optString("street").takeIf { it.isNotBlank() }
        )
        // Every parsed shop overwrites the shared receipt-year settings, including with the 9 and
        // 15 defaults when the server omits those fields.
        ReceiptYearSettingsStore.update(shop.receiptYearStartMonth, shop.receiptYearStartDay)
        return shop
    }
    
    /**
     * 解析Shop对象 (下划线字段格式)
     */
    private fun parseShop(json: JSONObject): Shop {
        // Reads the snake_case layout, with owner_id and invite_code required and ISO timestamps
        // converted by parseTimestamp. The receipt-year and region keys keep the same names that
        // parseShopFromApi reads. Blank strings become null, and unlike parseShopFromApi it does
        // not touch ReceiptYearSettingsStore.
        return Shop(
            id = json.getString("id"),
            name = json.getString("name"),
            address = json.optString("address").takeIf { it.isNotBlank() },
            phone = json.optString("phone").takeIf { it.isNotBlank() },
            ownerId = json.getString("owner_id"),
            inviteCode = json.getString("invite_code"),
            inviteCodeCreatedAt = parseTimestamp(json.optString("invite_code_created_at")),
            logoUrl = json.optString("logo_url").takeIf { it.isNotBlank() },
            createdAt = parseTimestamp(json.optString("created_at")),
            updatedAt = parseTimestamp(json.optString("updated_at")),
            isActive = json.optBoolean("is_active", true),
            settings = parseSettings(json.optJSONObject("settings")),
            receiptYearStartMonth = json.optInt("receiptYearStartMonth", 9),
            receiptYearStartDay = json.optInt("receiptYearStartDay", 15),
            province = json.optString("province").takeIf { it.isNotBlank() },
            city = json.optString("city").takeIf { it.isNotBlank() },
            county = json.optString("county").takeIf { it.isNotBlank() },
            township = json.optString("township").takeIf { it.isNotBlank() },
            street = json.optString("street").takeIf { it.isNotBlank() }
        )
    }

    /**
     * 解析settings Map
     */
    private fun parseSettings(json: JSONObject?): Map<String, Any>? {
        // A missing settings object gives null, not an empty map.
        if (json == null) return null
        val map = mutableMapOf<String, Any>()
        // Values are stored as org.json returns them: nested objects stay JSONObject or JSONArray,
        // and JSON null stays JSONObject.NULL.
        json.keys().forEach { key ->
            map[key] = json.get(key)
        }
        return map
    }

    /**
     * 解析ISO时间字符串为时间戳
     */
    private fun parseTimestamp(isoString: String?): Long {
        // A blank or missing timestamp falls back to the current time, so that field reads as the
        // moment of parsing.
        if (isoString.isNullOrBlank()) return System.currentTimeMillis()
        return try {
            // Instant.parse accepts only the ISO instant text form. Any string it rejects also
            // falls back to the current time, just like a blank one.
            Instant.parse(isoString).toEpochMilli()
        } catch (e: Exception) {
            System.currentTimeMillis()
        }
    }
}
