/*
 * Tracks products waiting to sync through UnifiedSyncOutbox, while also keeping a legacy JSON list
 * in SharedPreferences up to date. Each public method first calls migrateLegacyEntries, which
 * copies the legacy list into the unified outbox once and then sets a flag. enqueue and
 * acknowledge change both stores, but the queries read only unified entries of type "PRODUCT".
 * Without an application instance the preferences are null, so legacy reads come back empty and
 * legacy writes do nothing.
 */
package com.caldaria.merchant.data.api

import android.content.Context
import android.content.SharedPreferences
import com.caldaria.merchant.MerchantApplication
import com.caldaria.merchant.data.model.Product
import org.json.JSONArray
import org.json.JSONObject

object ProductSyncOutbox {
    private const val PREFS_NAME = "product_sync_outbox"
    private const val KEY_PENDING = "pending_products"
    private const val KEY_MIGRATED = "migrated_to_unified_outbox_v1"

    data class Entry(
        val productId: String,
        val shopId: String?,
        val userId: String?,
        val updatedAt: Long
    )

    /**
     * Looked up again on every access rather than cached.
     */
    private val preferences: SharedPreferences?
        get() = MerchantApplication.instance?.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    private fun readLegacyEntries(): List<Entry> {
        val json = preferences?.getString(KEY_PENDING, "[]") ?: return emptyList()
        /**
         * Any parse error, such as an item without productId, discards the whole list instead of
         * skipping only that item.
         */
        return runCatching {
            val array = JSONArray(json)
            buildList {
                for (index in 0 until array.length()) {
                    val item = array.getJSONObject(index)
                    add(
                        Entry(
                            productId = item.getString("productId"),
                            shopId = item.optString("shopId").takeIf { it.isNotBlank() && it != "null" },
                            userId = item.optString("userId").takeIf { it.isNotBlank() && it != "null" },
                            updatedAt = item.optLong("updatedAt", 0L)
                        )
                    )
                }
            }
        }.getOrDefault(emptyList())
    }

    private fun writeLegacyEntries(entries: Collection<Entry>) {
        val array = JSONArray()
        // Keeps only the newest entry for each productId, shopId and userId; for example, entries
        // for one key updated at 100 and 200 are saved as just the one at 200.
        entries.groupBy { Triple(it.productId, it.shopId, it.userId) }
            .values
            .mapNotNull { group -> group.maxByOrNull(Entry::updatedAt) }
            .forEach { entry ->
                array.put(
                    JSONObject().apply {
                        put("productId", entry.productId)
                        put("shopId", entry.shopId ?: JSONObject.NULL)
                        put("userId", entry.userId ?: JSONObject.NULL)
                        put("updatedAt", entry.updatedAt)
                    }
                )
            }
        preferences?.edit()?.putString(KEY_PENDING, array.toString())?.commit()
    }

    @Synchronized
    fun migrateLegacyEntries() {
        val preferences = preferences ?: return
        // After the flag is set, the legacy list is not cleared, so enqueue and acknowledge keep
        // maintaining it.
        if (preferences.getBoolean(KEY_MIGRATED, false)) return
        readLegacyEntries().forEach { legacy ->
            UnifiedSyncOutbox.importLegacyProduct(
                id = legacy.productId,
                updatedAt = legacy.updatedAt,
                shopId = legacy.shopId,
                userId = legacy.userId
            )
        }
        // The flag is set only after every import has run, so an exception thrown by an import
        // leaves migration to be retried on the next call.
        preferences.edit().putBoolean(KEY_MIGRATED, true).commit()
    }

    @Synchronized
    fun enqueue(product: Product) {
        migrateLegacyEntries()
        val entry = Entry(
            productId = product.id,
            shopId = product.shopId,
            userId = product.userId,
            updatedAt = product.updatedAt
        )
        UnifiedSyncOutbox.enqueue(
            type = "PRODUCT",
            id = product.id,
            name = product.name,
            updatedAt = product.updatedAt,
            shopId = product.shopId,
            userId = product.userId
        )
        // Replaces any existing legacy entry for the same product and scope instead of adding a
        // second one.
        val legacy = readLegacyEntries().filterNot {
            it.productId == entry.productId && it.shopId == entry.shopId && it.userId == entry.userId
        }
        writeLegacyEntries(legacy + entry)
    }

    /**
     * Not synchronized itself, but the migration it triggers is.
     */
    fun pendingForCurrentScope(shopId: String?, userId: String?): List<Entry> {
        migrateLegacyEntries()
        return UnifiedSyncOutbox.pendingForScope(shopId, userId)
            .filter { it.type == "PRODUCT" }
            .map { Entry(it.entityId, it.shopId, it.userId, it.updatedAt) }
    }

    fun hasPendingProduct(productId: String, shopId: String?, userId: String?): Boolean {
        migrateLegacyEntries()
        return UnifiedSyncOutbox.hasPending("PRODUCT", productId, shopId, userId)
    }

    @Synchronized
    fun acknowledge(productId: String, acknowledgedUpdatedAt: Long) {
        migrateLegacyEntries()
        UnifiedSyncOutbox.acknowledge("PRODUCT", productId, acknowledgedUpdatedAt)
        writeLegacyEntries(
            readLegacyEntries().filterNot {
                // Matches on productId alone, in any shop or user scope, and keeps entries newer
                // than the acknowledged time; for example, an acknowledgment at 150 leaves an
                // entry updated at 200 pending.
                it.productId == productId && it.updatedAt <= acknowledgedUpdatedAt
            }
        )
    }
}
