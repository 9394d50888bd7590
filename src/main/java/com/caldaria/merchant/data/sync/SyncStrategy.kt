/*
 * Lists the ways a sync can choose between local and remote records.
 */
package com.caldaria.merchant.data.sync

enum class SyncStrategy {
    TIMESTAMP_PRIORITY,
    LOCAL_PRIORITY,
    REMOTE_PRIORITY,
    MANUAL_RESOLVE
}
