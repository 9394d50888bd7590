/*
 * Returns the stored snapshot payload for the key, or null when no row exists.
 */
package com.caldaria.merchant.data.local

internal suspend fun LocalDatabase.readSnapshot(key: String): String? = localDataDao().snapshot(key)?.payload
