/*
 * Records which device last changed a record, when, and at what version, so two copies of the same
 * record can be compared. A new record starts at version 1 through create, and each later edit
 * should go through update. isNewerThan then picks a winner by timestamp, falling back to version.
 */
package com.caldaria.merchant.data.model

data class SyncMetadata(
    val deviceId: String,
    val deviceName: String = "",
    val lastModifiedTime: Long,
    val syncVersion: Int = 1,
    val isDeleted: Boolean = false
) {
    companion object {
        fun create(deviceId: String, deviceName: String = ""): SyncMetadata {
            return SyncMetadata(
                deviceId = deviceId,
                deviceName = deviceName,
                lastModifiedTime = System.currentTimeMillis(),
                syncVersion = 1,
                isDeleted = false
            )
        }
        
        /**
         * Device fields and isDeleted carry over unchanged; for example, version 3 becomes 4 and
         * takes the current time.
         */
        fun update(existing: SyncMetadata): SyncMetadata {
            return existing.copy(
                lastModifiedTime = System.currentTimeMillis(),
                syncVersion = existing.syncVersion + 1
            )
        }
    }
    
    fun isNewerThan(other: SyncMetadata?): Boolean {
        if (other == null) return true
        if (this.lastModifiedTime != other.lastModifiedTime) {
            return this.lastModifiedTime > other.lastModifiedTime
        }
        // With equal timestamps the higher version wins; if both match, the result is false.
        return this.syncVersion > other.syncVersion
    }
    
    fun isSameDevice(other: SyncMetadata): Boolean {
        return this.deviceId == other.deviceId
    }
}
