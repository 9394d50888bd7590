/*
 * Holds sync settings: which strategy to use, whether conflicts resolve automatically, a time
 * threshold and a logging switch.
 */
package com.caldaria.merchant.data.sync

data class SyncConfig(
    val strategy: SyncStrategy = SyncStrategy.TIMESTAMP_PRIORITY,
    val autoResolveConflicts: Boolean = true,
    val conflictTimeThreshold: Long = 5000,
    val enableConflictLog: Boolean = true
)
