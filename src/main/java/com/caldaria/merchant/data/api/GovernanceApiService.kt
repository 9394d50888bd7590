/*
 * Wraps a governance HTTP API for merchant devices, recycle-bin restores, audit logs, inventory
 * health and sync diagnostics. Each public suspend function goes through the private request
 * helper. That helper runs a blocking OkHttp call on the IO dispatcher and returns the body text,
 * or throws IllegalStateException with the server's message. Callers parse the text with org.json
 * into the app's item types. heartbeat and devices share parseDevice, and heartbeat, devices and
 * reportSync send the deviceId value.
 */
package com.caldaria.merchant.data.api

import android.content.Context
import android.os.Build
import android.provider.Settings
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

object GovernanceApiService {
    /**
     * Content type attached to every POST body that request builds.
     */
    private val json = "application/json; charset=utf-8".toMediaType()

    /**
     * Reads ANDROID_ID. A null or blank value becomes a fixed placeholder, so every install
     * without an ID reports the same identifier.
     */
    fun deviceId(context: Context): String {
        val value = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        return value?.takeIf { it.isNotBlank() } ?: "android-unknown"
    }

    /**
     * Parses the reply as this device's session. If the server marks it revoked,
     * ApiConfig.invalidateSession runs before the throw, so callers get a SecurityException
     * instead of an item.
     */
    suspend fun heartbeat(context: Context): DeviceSessionItem {
        val payload = JSONObject().apply {
            put("deviceId", deviceId(context))
            // trim drops the joining space when a build field is empty: "" plus " " plus "Pixel"
            // becomes "Pixel".
            put("deviceName", "${Build.MANUFACTURER} ${Build.MODEL}".trim())
            put("platform", "ANDROID")
            put("appVersion", "1.3.450")
        }
        val current = parseDevice(JSONObject(request("/devices/heartbeat", "POST", payload)), isCurrent = true)
        if (current.isRevoked) {
            ApiConfig.invalidateSession()
            throw SecurityException("当前设备已被远程退出，请重新登录")
        }
        return current
    }

    /**
     * getString and getLong throw on missing required fields, so one malformed entry fails the
     * whole list. A blank restoreWarning becomes null.
     */
    suspend fun recycleBin(): List<RecycleBinItem> = JSONArray(request("/recycle-bin")).objects().map {
        RecycleBinItem(
            entityType = it.getString("entityType"),
            entityId = it.getString("entityId"),
            entityName = it.getString("entityName"),
            subtitle = it.optString("subtitle"),
            deletedAt = it.getLong("deletedAt"),
            canRestore = it.optBoolean("canRestore"),
            restoreWarning = it.optString("restoreWarning").takeIf { value -> value.isNotBlank() }
        )
    }

    /**
     * Always sends confirmed=true. The response text is discarded, so only an error status reaches
     * the caller, as an exception.
     */
    suspend fun restore(item: RecycleBinItem) {
        request(
            "/recycle-bin/${item.entityType}/${item.entityId}/restore",
            "POST",
            JSONObject().put("confirmed", true)
        )
    }

    /**
     * The query caps the result at 800 entries. Missing optional text becomes an empty string,
     * except deviceName and platform, which become null when blank.
     */
    suspend fun auditLogs(): List<AuditLogItem> = JSONArray(request("/audit-logs?limit=800")).objects().map {
        AuditLogItem(
            id = it.getString("id"),
            entityType = it.getString("entityType"),
            entityId = it.optString("entityId"),
            entityName = it.optString("entityName"),
            action = it.getString("action"),
            summary = it.optString("summary"),
            operatorName = it.optString("operatorName"),
            deviceName = it.optString("deviceName").takeIf { value -> value.isNotBlank() },
            platform = it.optString("platform").takeIf { value -> value.isNotBlank() },
            occurredAt = it.getLong("occurredAt")
        )
    }

    /**
     * heartbeat runs first, so a revoked device throws SecurityException before the list is
     * requested. The ID is URL-encoded because it goes into the query string. isCurrent is taken
     * from each entry's own flag.
     */
    suspend fun devices(context: Context): List<DeviceSessionItem> {
        heartbeat(context)
        return JSONArray(
            request("/devices?deviceId=${URLEncoder.encode(deviceId(context), "UTF-8")}")
        ).objects().map { parseDevice(it, it.optBoolean("isCurrent")) }
    }

    /**
     * The response is ignored. Failures surface only as the exception from request.
     */
    suspend fun revoke(sessionId: String) {
        request("/devices/$sessionId/revoke", "POST")
    }

    /**
     * issues, checkedAt, productCount and healthyCount are required and throw when absent.
     * currentValue and expectedValue use optIntOrNull, so a missing or JSON-null value stays null
     * instead of becoming 0.
     */
    suspend fun inventoryHealth(): InventoryHealthResult {
        val root = JSONObject(request("/inventory-health"))
        val issues = root.getJSONArray("issues").objects().map {
            InventoryHealthIssue(
                id = it.getString("id"),
                productId = it.getString("productId"),
                productName = it.getString("productName"),
                severity = it.getString("severity"),
                title = it.getString("title"),
                detail = it.getString("detail"),
                currentValue = it.optIntOrNull("currentValue"),
                expectedValue = it.optIntOrNull("expectedValue"),
                canAutoRepair = it.optBoolean("canAutoRepair")
            )
        }
        return InventoryHealthResult(
            checkedAt = root.getLong("checkedAt"),
            productCount = root.getInt("productCount"),
            healthyCount = root.getInt("healthyCount"),
            issues = issues
        )
    }

    suspend fun repair(issueId: String) {
        request("/inventory-health/${URLEncoder.encode(issueId, "UTF-8")}/repair", "POST")
    }

    /**
     * Sends one full-sync outcome. Counts and duration are clamped at zero, so a pendingCount of
     * -3 is sent as 0. errorCode and errorMessage are added only on failure, and the message is
     * sanitized first, which caps it at 500 characters.
     */
    suspend fun reportSync(
        context: Context,
        result: ApiSyncService.SyncResult,
        pendingCount: Int,
        durationMs: Long
    ) {
        val payload = JSONObject().apply {
            put("deviceId", deviceId(context))
            put("deviceName", "${Build.MANUFACTURER} ${Build.MODEL}".trim())
            put("platform", "ANDROID")
            put("appVersion", "1.3.450")
            put("direction", "FULL_SYNC")
            put("status", if (result.success) "SUCCESS" else "FAILED")
            put("pendingCount", pendingCount.coerceAtLeast(0))
            put("affectedCount", result.count.coerceAtLeast(0))
            put("durationMs", durationMs.coerceAtLeast(0L))
            if (!result.success) {
                put("errorCode", "SYNC_FAILED")
                put("errorMessage", sanitizeDiagnosticMessage(result.message))
            }
        }
        request("/sync-diagnostics/report", "POST", payload)
    }

    /**
     * A missing events array yields an empty list. platform and direction fall back to fixed
     * defaults, and durationMs uses optLongOrNull so its absence is null rather than 0. The
     * 24-hour counters default to 0.
     */
    suspend fun syncDiagnostics(): SyncDiagnosticHistory {
        val root = JSONObject(request("/sync-diagnostics?limit=50"))
        val events = root.optJSONArray("events")?.objects().orEmpty().map {
            SyncDiagnosticEvent(
                id = it.getString("id"),
                deviceName = it.optString("deviceName").takeIf(String::isNotBlank),
                platform = it.optString("platform", "UNKNOWN"),
                appVersion = it.optString("appVersion").takeIf(String::isNotBlank),
                direction = it.optString("direction", "FULL_SYNC"),
                status = it.getString("status"),
                pendingCount = it.optInt("pendingCount"),
                affectedCount = it.optInt("affectedCount"),
                durationMs = it.optLongOrNull("durationMs"),
                errorCode = it.optString("errorCode").takeIf(String::isNotBlank),
                errorMessage = it.optString("errorMessage").takeIf(String::isNotBlank),
                occurredAt = it.getLong("occurredAt")
            )
        }
        return SyncDiagnosticHistory(
            successCount24h = root.optInt("successCount24h"),
            failureCount24h = root.optInt("failureCount24h"),
            deviceCount24h = root.optInt("deviceCount24h"),
            events = events
        )
    }

    // Masks tokens, phone numbers and e-mail addresses before the message leaves the device
    private fun sanitizeDiagnosticMessage(value: String): String {
        // Token masking keeps the prefix and replaces only the value, which ends at whitespace, a
        // comma or a semicolon. For example, "Bearer abc123, retry" becomes "Bearer [REDACTED],
        // retry". Phone masking matches 11 digits starting with 1 only when no digit touches
        // either side. Whitespace runs collapse to one space, and truncation comes last, so
        // masking finishes before the cut.
        return value
            .replace(Regex("(?i)(bearer\\s+|access[_-]?token[=: ]+|refresh[_-]?token[=: ]+)[^\\s,;]+"), "$1[REDACTED]")
            .replace(Regex("(?<!\\d)1\\d{10}(?!\\d)"), "[PHONE]")
            .replace(Regex("[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}"), "[EMAIL]")
            .replace(Regex("\\s+"), " ")
            .trim()
            .take(500)
    }

    /**
     * The caller decides isCurrent. A missing recentActivities array gives an empty list, and each
     * activity's source defaults to HEARTBEAT.
     */
    private fun parseDevice(session: JSONObject, isCurrent: Boolean): DeviceSessionItem {
        return DeviceSessionItem(
            id = session.getString("id"),
            deviceId = session.getString("deviceId"),
            deviceName = session.getString("deviceName"),
            platform = session.getString("platform"),
            appVersion = session.optString("appVersion").takeIf { it.isNotBlank() },
            createdAt = session.getLong("createdAt"),
            lastActiveAt = session.getLong("lastActiveAt"),
            ipAddress = session.optString("ipAddress").takeIf { it.isNotBlank() },
            userAgent = session.optString("userAgent").takeIf { it.isNotBlank() },
            recentActivities = session.optJSONArray("recentActivities")
                ?.objects()
                ?.map {
                    DeviceActivityItem(
                        activeAt = it.getLong("activeAt"),
                        ipAddress = it.optString("ipAddress").takeIf(String::isNotBlank),
                        source = it.optString("source", "HEARTBEAT")
                    )
                }
                .orEmpty(),
            isCurrent = isCurrent,
            isRevoked = session.optBoolean("isRevoked")
        )
    }

    /**
     * Any method other than "POST" is sent as GET. A POST with a null body sends "{}". The body
     * text is read before the status check, so an error reply can still be parsed for its message.
     */
    private suspend fun request(path: String, method: String = "GET", body: JSONObject? = null): String {
        return withContext(Dispatchers.IO) {
            val request = Request.Builder()
                .url("https://governance-api.example/api/governance$path")
                .apply {
                    if (method == "POST") post((body ?: JSONObject()).toString().toRequestBody(json))
                    else get()
                }
                .build()
            ApiConfig.httpClient.newCall(request).execute().use { response ->
                val text = response.body?.string().orEmpty()
                if (!response.isSuccessful) {
                    // Prefers the "message" field, then "error". If the body is not JSON,
                    // runCatching yields an empty string and the status-code fallback is used. For
                    // example, a 404 with an HTML body throws the fallback text containing 404.
                    val message = runCatching { JSONObject(text).optString("message").ifBlank { JSONObject(text).optString("error") } }
                        .getOrDefault("")
                        .ifBlank { "请求失败（${response.code}）" }
                    throw IllegalStateException(message)
                }
                text
            }
        }
    }

    /**
     * Every element must be an object, because getJSONObject throws on anything else. An empty
     * array gives an empty list.
     */
    private fun JSONArray.objects(): List<JSONObject> =
        (0 until length()).map { getJSONObject(it) }

    /**
     * Both has and isNull are checked because a JSON null is present under the key but cannot be
     * read as a number.
     */
    private fun JSONObject.optIntOrNull(key: String): Int? = if (has(key) && !isNull(key)) getInt(key) else null
    private fun JSONObject.optLongOrNull(key: String): Long? = if (has(key) && !isNull(key)) getLong(key) else null
}
