package com.caldaria.merchant.data.local

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

// Blocking counterpart of ioAsync: runs the block on the IO dispatcher and returns the fallback on failure.
internal fun <T> LocalDatabase.io(fallback: T, block: suspend (LocalDatabase) -> T): T {
    // Catches every Throwable and logs it, so callers only see the fallback.
    return runCatching {
        // runBlocking holds the calling thread until the IO work finishes.
        runBlocking {
            withContext(Dispatchers.IO) { block(this@io) }
        }
    }
        .onFailure { error ->
            Log.e("LocalPersistence", "Room 本地存储失败，继续使用旧存储回退", error)
        }
        .getOrElse { fallback }
}
