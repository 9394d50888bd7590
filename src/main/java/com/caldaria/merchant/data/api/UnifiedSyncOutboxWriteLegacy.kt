/*
 * Serialises entries to a JSON array and commits it under "entries" in UnifiedSyncOutbox.prefs().
 */
package com.caldaria.merchant.data.api

import org.json.JSONArray
import org.json.JSONObject

internal fun writeLegacy(entries: List<UnifiedSyncOutbox.Entry>): Boolean? {
    val array = JSONArray()
    entries.forEach { entry ->
        array.put(
            JSONObject().apply {
                put("type", entry.type)
                put("entityId", entry.entityId)
                put("name", entry.name)
                // Nulls become "" or 0L, so each object always has all nine keys.
                put("shopId", entry.shopId.orEmpty())
                put("userId", entry.userId.orEmpty())
                put("updatedAt", entry.updatedAt)
                put("attempts", entry.attempts)
                put("lastError", entry.lastError.orEmpty())
                put("lastAttemptAt", entry.lastAttemptAt ?: 0L)
            }
        )
    }

    // Null if prefs() is null, else commit's result; the list replaces any earlier stored value.
    return UnifiedSyncOutbox.prefs()
        ?.edit()
        ?.putString("entries", array.toString())
        ?.commit()
}
