/*
 * Wraps the backend's delivery-vehicle endpoints as suspend calls that each return a Result
 * instead of throwing. Every public method funnels through request, which builds the HTTP call,
 * runs it on the IO dispatcher, turns non-2xx replies into failures and hands the body text to a
 * per-call parser. Outgoing fields are normalised by body, and replies are mapped into
 * DeliveryVehicle by parse or parseList.
 */
package com.caldaria.merchant.data.api

import com.caldaria.merchant.data.model.DeliveryVehicle
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

object DeliveryVehicleApiService {
    private val jsonType = "application/json; charset=utf-8".toMediaType()

    suspend fun list(): Result<List<DeliveryVehicle>> = request("/delivery/vehicles") { parseList(JSONArray(it)) }

    suspend fun create(
        plateNumber: String,
        name: String?,
        driverName: String?,
        driverPhone: String?,
        remark: String?
    ): Result<DeliveryVehicle> = request(
        "/delivery/vehicles",
        "POST",
        body(plateNumber, name, driverName, driverPhone, remark)
    ) { parse(JSONObject(it)) }

    /**
     * Unlike create, the update body also carries the enabled flag.
     */
    suspend fun update(vehicle: DeliveryVehicle): Result<DeliveryVehicle> = request(
        "/delivery/vehicles/${vehicle.id}",
        "PUT",
        body(vehicle.plateNumber, vehicle.name, vehicle.driverName, vehicle.driverPhone, vehicle.remark).apply {
            put("enabled", vehicle.enabled)
        }
    ) { parse(JSONObject(it)) }

    /**
     * Replies with the whole vehicle list rather than one vehicle.
     */
    suspend fun setDefault(id: String): Result<List<DeliveryVehicle>> = request(
        "/delivery/vehicles/$id/default",
        "POST",
        JSONObject()
    ) { parseList(JSONArray(it)) }

    /**
     * Any success body is ignored, so an empty reply is fine.
     */
    suspend fun delete(id: String): Result<Unit> = request("/delivery/vehicles/$id", "DELETE") { }

    private suspend fun <T> request(
        path: String,
        method: String = "GET",
        body: JSONObject? = null,
        parser: (String) -> T
    ): Result<T> = withContext(Dispatchers.IO) {
        // Network errors, HTTP failures and parser exceptions all end up as Result.failure.
        runCatching {
            val request = Request.Builder().url("https://shop-backend.example/api" + path).apply {
                // Any method other than POST, PUT or DELETE is sent as GET, and a POST or PUT with
                // no body sends "{}".
                when (method) {
                    "POST" -> post((body ?: JSONObject()).toString().toRequestBody(jsonType))
                    "PUT" -> put((body ?: JSONObject()).toString().toRequestBody(jsonType))
                    "DELETE" -> delete()
                    else -> get()
                }
            }.build()
            // use closes the response once the body has been read or the exception has been
            // thrown.
            ApiConfig.httpClient.newCall(request).execute().use { response ->
                val text = response.body?.string().orEmpty()
                if (!response.isSuccessful) {
                    // If the error body isn't JSON this yields null, and a missing "error" key
                    // yields an empty string; both fall back to the status-code message.
                    val backendMessage = runCatching { JSONObject(text).optString("error") }.getOrNull()
                    throw IllegalStateException(
                        if (backendMessage.isNullOrBlank()) "车辆请求失败（${response.code}）" else backendMessage
                    )
                }
                parser(text)
            }
        }
    }

    private fun body(
        plateNumber: String,
        name: String?,
        driverName: String?,
        driverPhone: String?,
        remark: String?
    ) = JSONObject().apply {
        // The plate is always sent trimmed and uppercased, so " ab12 " becomes "AB12".
        put("plateNumber", plateNumber.trim().uppercase())
        // Optional fields are left out entirely when null or blank after trimming.
        name?.trim()?.takeIf(String::isNotBlank)?.let { put("name", it) }
        driverName?.trim()?.takeIf(String::isNotBlank)?.let { put("driverName", it) }
        driverPhone?.trim()?.takeIf(String::isNotBlank)?.let { put("driverPhone", it) }
        remark?.trim()?.takeIf(String::isNotBlank)?.let { put("remark", it) }
    }

    /**
     * Throws if any element is not a JSON object; request turns that into a failure.
     */
    private fun parseList(array: JSONArray) = List(array.length()) { parse(array.getJSONObject(it)) }

    // Blank values and the literal text "null" are treated as missing
    private fun parse(obj: JSONObject) = DeliveryVehicle(
        id = obj.getString("id"),
        shopId = obj.getString("shopId"),
        plateNumber = obj.getString("plateNumber"),
        name = obj.optString("name").takeIf { it.isNotBlank() && it != "null" },
        driverName = obj.optString("driverName").takeIf { it.isNotBlank() && it != "null" },
        driverPhone = obj.optString("driverPhone").takeIf { it.isNotBlank() && it != "null" },
        remark = obj.optString("remark").takeIf { it.isNotBlank() && it != "null" },
        isDefault = obj.optBoolean("isDefault"),
        enabled = obj.optBoolean("enabled", true),
        sortOrder = obj.optInt("sortOrder"),
        createdAt = obj.optLong("createdAt"),
        updatedAt = obj.optLong("updatedAt")
    )
}
