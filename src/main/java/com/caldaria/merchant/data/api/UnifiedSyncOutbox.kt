/*
 * Keeps a durable queue of local entities waiting for upload, one entry per type, id and shop/user
 * scope, stored through LocalPersistence with a JSON copy in SharedPreferences. Every public
 * operation takes one mutex, reads the whole queue through readAsync, changes it in memory, then
 * writes Room first and the JSON copy second. On the first read, before Room is marked as
 * migrated, the JSON copy is imported into Room. Each blocking method wraps its suspending variant
 * in runBlocking, so it holds the calling thread until storage finishes.
 */
package com.caldaria.merchant.data.api

import android.content.Context
import com.caldaria.merchant.MerchantApplication
import com.caldaria.merchant.data.local.LocalPersistence
import com.caldaria.merchant.data.local.SyncOutboxEntity
import com.caldaria.merchant.data.local.belongsToSyncScope
import com.caldaria.merchant.data.local.mergeOutboxRevision
import com.caldaria.merchant.data.local.syncOutboxScopeKey
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject

/** Durable queue of local entities awaiting upload. Room is authoritative once migrated;
 * a legacy SharedPreferences copy is still mirrored. */
object UnifiedSyncOutbox {
    private const val PREFS = "unified_sync_outbox"
    private const val KEY = "entries"
    /**
     * A kotlinx Mutex is not reentrant, so private helpers such as readAsync and writeLegacyAsync
     * must never take it; only the public entry points lock.
     */
    private val mutex = Mutex()

    data class Entry(val type: String, val entityId: String, val name: String,
                     val shopId: String?, val userId: String?,
                     val updatedAt: Long, val attempts: Int,
                     val lastError: String?, val lastAttemptAt: Long?)

    internal fun prefs() = MerchantApplication.instance
        ?.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Once Room is marked as migrated, the JSON copy is never read again. Before that, legacy rows
     * are keyed by (scope key, type, id), and duplicates are folded pairwise with
     * mergeOutboxRevision, so two legacy rows for PRODUCT p1 in one scope become one entity before
     * the migration write.
     */
    private suspend fun readAsync(): List<Entry> {
        val data = LocalPersistence.readOutboxDataAsync()
        if (data.migrated) return data.entries.map { it.toEntry() }
        val imported = readLegacy()
            .map { it.toEntity() }
            .groupBy { Triple(it.scopeKey, it.entityType, it.entityId) }
            .values.map { variants -> variants.reduce(::mergeOutboxRevision) }
        LocalPersistence.migrateOutboxAsync(imported)
        return imported.map { it.toEntry() }
    }

    /**
     * Any parse failure, such as malformed JSON or a row without type or entityId, discards the
     * whole legacy list rather than one row. Absent optional fields read as blank strings or zero,
     * and these become null, so an lastAttemptAt of 0 reads back as null.
     */
    private fun readLegacy(): List<Entry> = runCatching {
        val array = JSONArray(prefs()?.getString(KEY, "[]") ?: "[]")
        List(array.length()) { index ->
            array.getJSONObject(index).run {
                Entry(getString("type"), getString("entityId"), optString("name"),
                    optString("shopId").ifBlank { null },
                    optString("userId").ifBlank { null }, optLong("updatedAt"), optInt("attempts"),
                    optString("lastError").ifBlank { null },
                    optLong("lastAttemptAt").takeIf { it > 0 })
            }
        }
    }.getOrDefault(emptyList())

    /** Writes the queue into the legacy SharedPreferences copy. */
    private suspend fun writeLegacyAsync(entries: List<Entry>) = withContext(Dispatchers.IO) {
        val array = JSONArray()
        entries.forEach { entry ->
            array.put(JSONObject()
                .put("type", entry.type)
                .put("entityId", entry.entityId)
                .put("name", entry.name)
                .put("shopId", entry.shopId)
                .put("userId", entry.userId)
                .put("updatedAt", entry.updatedAt)
                .put("attempts", entry.attempts)
                .put("lastError", entry.lastError)
                .put("lastAttemptAt", entry.lastAttemptAt))
        }
        // The result is false when the application instance is missing or the commit fails;
        // callers ignore it.
        prefs()?.edit()?.putString(KEY, array.toString())?.commit() == true
    }

    /**
     * The shop and user defaults are read at call time, so an entry is tagged with whichever scope
     * is current when it is queued.
     */
    fun enqueue(type: String, id: String, name: String, updatedAt: Long = System.currentTimeMillis(),
                shopId: String? = MerchantApplication.getCurrentShopId(),
                userId: String? = MerchantApplication.getCurrentUserId()) = runBlocking { enqueueAsync(type, id, name, updatedAt, shopId, userId) }
    /** Suspending variant of [enqueue]. */
    suspend fun enqueueAsync(type: String, id: String, name: String, updatedAt: Long = System.currentTimeMillis(),
                shopId: String? = MerchantApplication.getCurrentShopId(),
                userId: String? = MerchantApplication.getCurrentUserId()) = mutex.withLock {
        // A new revision starts with zero attempts and no error; any failure history on the
        // existing row only survives if mergeOutboxRevision keeps it.
        val entries = readAsync(); val incoming = Entry(type, id, name, shopId, userId, updatedAt, 0, null, null)
        val existing = entries.firstOrNull { it.matches(incoming) }
        val merged = mergeOutboxRevision(existing?.toEntity(), incoming.toEntity()).toEntry()
        // Make Room durable before replacing the legacy rollback mirror. If the process dies between
        // these writes, the next read recognises this database and discards the stale mirror.
        LocalPersistence.upsertOutboxAsync(merged.toEntity())
        // The entry in the same scope is dropped and the merged one is appended, so the legacy
        // list keeps one row per matching key.
        writeLegacyAsync(entries.filterNot { it.matches(incoming) } + merged)
    }
    /** Enqueues a legacy product, using its id as the name. */
    fun importLegacyProduct(id: String, updatedAt: Long, shopId: String?, userId: String?) {
        enqueue("PRODUCT", id, id, updatedAt, shopId, userId)
    }
    data class Acknowledgement(
        val type: String,
        val entityId: String,
        val updatedAt: Long = Long.MAX_VALUE
    )

    /**
     * The default of Long.MAX_VALUE acknowledges every revision of the entity, whatever its
     * updatedAt.
     */
    fun acknowledge(type: String, id: String, updatedAt: Long = Long.MAX_VALUE) = runBlocking { acknowledgeAsync(type, id, updatedAt) }
    suspend fun acknowledgeAsync(type: String, id: String, updatedAt: Long = Long.MAX_VALUE) =
        acknowledgeAllAsync(listOf(Acknowledgement(type, id, updatedAt)))

    suspend fun acknowledgeAllAsync(acknowledgements: List<Acknowledgement>) = mutex.withLock {
        if (acknowledgements.isEmpty()) return@withLock
        val entries = readAsync()
        val shopId = MerchantApplication.getCurrentShopId()
        val userId = MerchantApplication.getCurrentUserId()
        // Several acknowledgements for one entity collapse to the highest updatedAt:
        // acknowledgements at 100 and 200 for PRODUCT p1 give 200.
        val latest = acknowledgements.groupBy { it.type to it.entityId }
            .mapValues { (_, values) -> values.maxOf(Acknowledgement::updatedAt) }
        // An entry is removed only if it belongs to the current scope and was not changed after
        // the acknowledged revision. With a limit of 200, an entry at 250 stays queued because it
        // was edited after the upload.
        val retained = entries.filterNot {
            val newest = latest[it.type to it.entityId]
            newest != null &&
                it.updatedAt <= newest &&
                belongsToSyncScope(it.shopId, it.userId, shopId, userId)
        }
        // Both stores are rewritten only when something was removed, so an acknowledgement that
        // matches nothing writes nothing.
        if (retained.size != entries.size) {
            LocalPersistence.replaceOutboxAsync(retained.map { it.toEntity() })
            writeLegacyAsync(retained)
        }
    }
    fun failed(type: String, id: String, error: String) = runBlocking { failedAsync(type, id, error) }
    suspend fun failedAsync(type: String, id: String, error: String) = mutex.withLock {
        val now = System.currentTimeMillis()
        val entries = readAsync()
        val shopId = MerchantApplication.getCurrentShopId()
        val userId = MerchantApplication.getCurrentUserId()
        val updated = entries.map {
            // Only the current scope's row for this type and id gets another attempt; rows for the
            // same entity in other scopes are left alone. Both stores are rewritten even when
            // nothing matched.
            if (it.type == type && it.entityId == id && belongsToSyncScope(it.shopId, it.userId, shopId, userId)) {
                // The stored error keeps at most its first 300 characters.
                it.copy(attempts = it.attempts + 1, lastError = error.take(300), lastAttemptAt = now)
            } else it
        }
        LocalPersistence.replaceOutboxAsync(updated.map { it.toEntity() })
        writeLegacyAsync(updated)
    }

    fun failedCurrentScope(error: String) = runBlocking { failedCurrentScopeAsync(error) }
    /** Suspending variant of [failedCurrentScope]. */
    suspend fun failedCurrentScopeAsync(error: String) = mutex.withLock {
        val now = System.currentTimeMillis()
        val shopId = MerchantApplication.getCurrentShopId()
        val userId = MerchantApplication.getCurrentUserId()
        val updated = readAsync().map {
            // Every entry in the current scope gets one more attempt and the same error, for a
            // failure that is not tied to a single entity.
            if (belongsToSyncScope(it.shopId, it.userId, shopId, userId)) it.copy(
                attempts = it.attempts + 1, lastError = error.take(300), lastAttemptAt = now
            ) else it
        }
        LocalPersistence.replaceOutboxAsync(updated.map { it.toEntity() })
        writeLegacyAsync(updated)
    }

    fun pendingForCurrentScope(): List<Entry> = runBlocking { pendingForCurrentScopeAsync() }
    suspend fun pendingForCurrentScopeAsync(): List<Entry> = mutex.withLock {
        pendingForScope(readAsync(), MerchantApplication.getCurrentShopId(),
            MerchantApplication.getCurrentUserId())
    }

    /** Returns the entries of the given scope, newest `updatedAt` first. */
    fun pendingForScope(shopId: String?, userId: String?): List<Entry> = runBlocking {
        pendingForScopeAsync(shopId, userId)
    }

    /** Suspending variant of [pendingForScope]. */
    suspend fun pendingForScopeAsync(shopId: String?, userId: String?): List<Entry> = mutex.withLock {
        pendingForScope(readAsync(), shopId, userId)
    }

    fun hasPending(type: String, id: String, shopId: String?, userId: String?): Boolean = runBlocking {
        hasPendingAsync(type, id, shopId, userId)
    }
    /** Suspending variant of [hasPending]. */
    suspend fun hasPendingAsync(type: String, id: String, shopId: String?, userId: String?): Boolean = mutex.withLock {
        pendingForScope(readAsync(), shopId, userId).any { it.type == type && it.entityId == id }
    }

    /**
     * sortedByDescending is stable, so entries with equal updatedAt keep their stored order.
     */
    private fun pendingForScope(entries: List<Entry>, shopId: String?, userId: String?): List<Entry> =
        entries.filter { belongsToSyncScope(it.shopId, it.userId, shopId, userId) }
            .sortedByDescending { it.updatedAt }

    /**
     * Two entries match only if their type, id and computed scope key are equal, so one entity
     * queued under two shops stays as two entries.
     */
    private fun Entry.matches(other: Entry) = type == other.type && entityId == other.entityId &&
        syncOutboxScopeKey(shopId, userId) == syncOutboxScopeKey(other.shopId, other.userId)

    /**
     * The scope key is always recomputed from shopId and userId, so the key stored in Room follows
     * the entry's own fields.
     */
    private fun Entry.toEntity() = SyncOutboxEntity(syncOutboxScopeKey(shopId, userId), type, entityId,
        name, shopId, userId, updatedAt, attempts, lastError, lastAttemptAt)

    private fun SyncOutboxEntity.toEntry() = Entry(entityType, entityId, entityName, shopId, userId,
        entityUpdatedAt, attempts, lastError, lastAttemptAt)
}
