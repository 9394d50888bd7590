/*
 * Suspending database wrapper: it runs the block on Dispatchers.IO and returns the fallback on any
 * exception.
 */
package com.caldaria.merchant.data.local

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun <T> LocalDatabase.ioAsync(fallback: T, block: suspend (LocalDatabase) -> T): T =
    withContext(Dispatchers.IO) {
        // Every Throwable is caught and logged, then replaced by fallback.
        runCatching { block(this@ioAsync) }
            .onFailure { error ->
                Log.e("LocalPersistence", "Room 本地存储失败，继续使用旧存储回退", error)
            }
            .getOrElse { fallback }
    }
