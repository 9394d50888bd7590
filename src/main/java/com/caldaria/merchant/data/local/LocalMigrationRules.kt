/*
 * Pure rules that choose between snapshot payloads, scope sync outbox entries by shop or user, and
 * decide which revision of an entry is kept.
 */
package com.caldaria.merchant.data.local

/**
 * A blank Room payload counts as missing, so the legacy payload is returned as it is.
 */
fun preferredSnapshotPayload(roomPayload: String?, legacyPayload: String?): String? =
    roomPayload?.takeIf { it.isNotBlank() } ?: legacyPayload

/**
 * Drops keys whose value is null or blank.
 */
fun availableSnapshotPayloads(source: Map<String, String?>): Map<String, String> =
    source.mapNotNull { (key, value) ->
        value?.takeIf { it.isNotBlank() }?.let { key to it }
    }.toMap()

/**
 * For example, shopId "s1" gives "shop:s1", and a null shop with userId "u7" gives "user:u7".
 */
fun syncOutboxScopeKey(shopId: String?, userId: String?): String = when {
    !shopId.isNullOrBlank() -> "shop:$shopId"
    !userId.isNullOrBlank() -> "user:$userId"
    else -> "unscoped"
}

// A shop match wins; entries without a shop fall back to matching by user.
fun belongsToSyncScope(
    entryShopId: String?,
    entryUserId: String?,
    currentShopId: String?,
    currentUserId: String?,
): Boolean = when {
    // A blank current shop never matches here, even when the entry's shop is blank too.
    !currentShopId.isNullOrBlank() && entryShopId == currentShopId -> true
    entryShopId.isNullOrBlank() && entryUserId == currentUserId -> true
    else -> false
}

/**
 * Equal timestamps keep the existing entry, so only a strictly newer revision replaces it.
 */
fun mergeOutboxRevision(
    existing: SyncOutboxEntity?,
    incoming: SyncOutboxEntity,
): SyncOutboxEntity =
    if (existing == null || existing.entityUpdatedAt < incoming.entityUpdatedAt) incoming else existing
