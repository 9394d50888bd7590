/*
 * Lets a record expose its sync metadata and return a Syncable carrying new metadata.
 */
package com.caldaria.merchant.data.model

interface Syncable {
    fun getSyncMetadata(): SyncMetadata
    fun withSyncMetadata(metadata: SyncMetadata): Syncable
}
