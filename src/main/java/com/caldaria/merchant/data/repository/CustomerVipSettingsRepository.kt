/*
 * Keeps one shop's VIP discount settings in a StateFlow, backed by per-shop SharedPreferences keys
 * and synced with a server endpoint over OkHttp. The flow starts from local storage, and
 * loadForCurrentShop re-reads it for whichever shop is current. refresh and save run on the IO
 * dispatcher. A successful server reply goes through parse and then persist, so the preferences
 * and the flow change together. Server errors come back as Result failures that carry the reply's
 * error field or a fixed message.
 */
package com.caldaria.merchant.data.repository

import android.content.Context
import android.content.SharedPreferences
import com.caldaria.merchant.MerchantApplication
import com.caldaria.merchant.data.api.ApiConfig
import com.caldaria.merchant.data.model.CustomerVipSettings
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

object CustomerVipSettingsRepository {
    private const val PREFS_NAME = "customer_vip_settings"
    /**
     * Filled when the object is first initialized. If the application instance isn't available
     * yet, this holds defaults until loadForCurrentShop runs.
     */
    private val _settings = MutableStateFlow(loadLocal())
    val settings: StateFlow<CustomerVipSettings> = _settings

    private fun currentShopId() = MerchantApplication.getCurrentShopId()

    private fun preferences(): SharedPreferences? =
        MerchantApplication.instance?.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Namespaces keys per shop: shop "s42" gives "s42_vip1", and a null shop id gives
     * "default_vip1".
     */
    private fun prefix(shopId: String?): String = "${shopId ?: "default"}_"

    private fun loadLocal(shopId: String? = currentShopId()): CustomerVipSettings {
        // Without a context nothing can be read, so only the shop id is set and the model's
        // defaults apply.
        val prefs = preferences() ?: return CustomerVipSettings(shopId = shopId)
        val key = prefix(shopId)
        // Rates are kept as Float, so a value read back can differ slightly from the Double that
        // was saved. Missing keys give 0.98, 0.95 and 0.9.
        return CustomerVipSettings(
            shopId = shopId,
            enabled = prefs.getBoolean(key + "enabled", false),
            vip1Rate = prefs.getFloat(key + "vip1", 0.98f).toDouble(),
            vip2Rate = prefs.getFloat(key + "vip2", 0.95f).toDouble(),
            vip3Rate = prefs.getFloat(key + "vip3", 0.9f).toDouble(),
            updatedAt = prefs.getLong(key + "updated_at", 0L)
        )
    }

    /**
     * Writes under the prefix of the value's own shop id, not the current shop, and then publishes
     * the value. apply writes the preferences asynchronously, while the flow updates at once.
     */
    internal fun persist(value: CustomerVipSettings) {
        val key = prefix(value.shopId)
        preferences()?.edit()
            ?.putBoolean(key + "enabled", value.enabled)
            ?.putFloat(key + "vip1", value.vip1Rate.toFloat())
            ?.putFloat(key + "vip2", value.vip2Rate.toFloat())
            ?.putFloat(key + "vip3", value.vip3Rate.toFloat())
            ?.putLong(key + "updated_at", value.updatedAt)
            ?.apply()
        _settings.value = value
    }

    fun loadForCurrentShop() {
        _settings.value = loadLocal()
    }

    suspend fun refresh(): Result<CustomerVipSettings> = withContext(Dispatchers.IO) {
        // With no API configured, the cached value is returned as a success and no request is
        // made.
        if (!ApiConfig.isConfigured()) return@withContext Result.success(_settings.value)
        runCatching {
            val request = Request.Builder()
                .url("https://merchant-api.example/api/customers/vip-settings")
                .get()
                .build()
            val response = ApiConfig.httpClient.newCall(request).execute()
            val text = response.body?.string().orEmpty()
            if (!response.isSuccessful) {
                // A blank error body is read as "{}", so the fixed fallback message is used
                // instead of a JSON parse error.
                throw IllegalStateException(JSONObject(text.ifBlank { "{}" }).optString("error", "获取VIP规则失败"))
            }
            parse(JSONObject(text)).also(::persist)
        }
    }

    suspend fun save(value: CustomerVipSettings): Result<CustomerVipSettings> = withContext(Dispatchers.IO) {
        // The current shop and a fresh timestamp override whatever the caller passed. The local
        // copy is saved before the network call, so it stays even if the upload fails.
        val normalized = value.copy(shopId = currentShopId(), updatedAt = System.currentTimeMillis())
        persist(normalized)
        if (!ApiConfig.isConfigured()) return@withContext Result.success(normalized)
        runCatching {
            // Only the flag and the three rates are sent. The server's reply, parsed and persisted
            // below, replaces the local copy.
            val payload = JSONObject().apply {
                put("enabled", normalized.enabled)
                put("vip1Rate", normalized.vip1Rate)
                put("vip2Rate", normalized.vip2Rate)
                put("vip3Rate", normalized.vip3Rate)
            }
            val request = Request.Builder()
                .url("https://merchant-api.example/api/customers/vip-settings")
                .put(payload.toString().toRequestBody("application/json".toMediaType()))
                .build()
            val response = ApiConfig.httpClient.newCall(request).execute()
            val text = response.body?.string().orEmpty()
            if (!response.isSuccessful) {
                throw IllegalStateException(JSONObject(text.ifBlank { "{}" }).optString("error", "保存VIP规则失败"))
            }
            parse(JSONObject(text)).also(::persist)
        }
    }

    /**
     * A blank or missing shopId falls back to the current shop, and a missing updatedAt becomes
     * the time of parsing.
     */
    internal fun parse(json: JSONObject): CustomerVipSettings = CustomerVipSettings(
        shopId = json.optString("shopId").ifBlank { currentShopId() },
        enabled = json.optBoolean("enabled", false),
        vip1Rate = json.optDouble("vip1Rate", 0.98),
        vip2Rate = json.optDouble("vip2Rate", 0.95),
        vip3Rate = json.optDouble("vip3Rate", 0.9),
        updatedAt = json.optLong("updatedAt", System.currentTimeMillis())
    )
}
