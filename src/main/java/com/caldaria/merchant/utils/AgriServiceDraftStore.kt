/*
 * Keeps one in-progress service draft per shop or user as a JSON string in private
 * SharedPreferences. save serialises the whole draft and overwrites the previous one, load parses
 * it back and returns null when nothing is stored or anything fails, and clear removes it. All
 * three build the same key, so they refer to the same draft only while the current shop and user
 * stay unchanged.
 */
package com.caldaria.merchant.utils

import android.content.Context
import com.caldaria.merchant.MerchantApplication
import com.caldaria.merchant.data.model.AgriServiceDraft
import org.json.JSONArray
import org.json.JSONObject

object AgriServiceDraftStore {
    private const val PREFS = "agri_service_drafts"
    private const val KEY_PREFIX = "new_service_"

    fun load(context: Context): AgriServiceDraft? {
        // runCatching is inline, so the return null below leaves load directly when no draft is
        // stored.
        return runCatching {
            val raw = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString(key(), null) ?: return null
            val json = JSONObject(raw)
            // Missing text fields become empty strings, a non-positive followUpAt becomes null,
            // and a missing updatedAt is replaced with the current time.
            AgriServiceDraft(
                // A stored JSON null would otherwise come back as the text "null"
                customerId = if (json.isNull("customerId")) null else json.optString("customerId").takeIf { it.isNotBlank() },
                cropName = json.optString("cropName"),
                fieldName = json.optString("fieldName"),
                fieldArea = json.optString("fieldArea"),
                growthStage = json.optString("growthStage"),
                issueType = json.optString("issueType", ""),
                description = json.optString("description"),
                solution = json.optString("solution"),
                productIds = json.optJSONArray("productIds").toStrings(),
                imageUris = json.optJSONArray("imageUris").toStrings(),
                followUpAt = if (json.isNull("followUpAt")) null else json.optLong("followUpAt").takeIf { it > 0L },
                updatedAt = json.optLong("updatedAt", System.currentTimeMillis())
            )
        }.getOrNull()
    }

    fun save(context: Context, draft: AgriServiceDraft) {
        val json = JSONObject().apply {
            // Nulls are written as JSON null so that load's isNull checks map them back to Kotlin
            // null.
            put("customerId", draft.customerId ?: JSONObject.NULL)
            put("cropName", draft.cropName)
            put("fieldName", draft.fieldName)
            put("fieldArea", draft.fieldArea)
            put("growthStage", draft.growthStage)
            put("issueType", draft.issueType)
            put("description", draft.description)
            put("solution", draft.solution)
            put("productIds", JSONArray(draft.productIds))
            put("imageUris", JSONArray(draft.imageUris))
            put("followUpAt", draft.followUpAt ?: JSONObject.NULL)
            put("updatedAt", draft.updatedAt)
        }
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(key(), json.toString())
            .apply()
    }

    fun clear(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .remove(key())
            .apply()
    }

    /**
     * The shop ID takes precedence over the user ID; with neither set, every caller shares the
     * "anonymous" draft.
     */
    private fun key(): String {
        val userKey = MerchantApplication.getCurrentShopId()
            ?: MerchantApplication.getCurrentUserId()
            ?: "anonymous"
        return "$KEY_PREFIX$userKey"
    }

    /**
     * A missing array gives an empty list, and blank entries are dropped, so empty IDs or URIs
     * saved in a draft do not come back on load.
     */
    private fun JSONArray?.toStrings(): List<String> {
        if (this == null) return emptyList()
        return buildList {
            for (index in 0 until length()) {
                val value = optString(index)
                if (value.isNotBlank()) add(value)
            }
        }
    }
}
