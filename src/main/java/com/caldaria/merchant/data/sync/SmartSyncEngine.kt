/*
 * Stamps JSON records with this device's sync metadata before upload, reads that metadata back
 * from downloaded records, and picks which copy to keep when local and remote differ. The device
 * id and name are read once, at construction, from DeviceIdManager, and every metadata call below
 * reuses them. Callers get a ConflictResolution from resolveConflict and then pass it to mergeData
 * to obtain the JSON to keep. prepareForUpload writes five sync_ keys, and extractMetadata reads
 * the same keys back.
 */
package com.caldaria.merchant.data.sync

import android.content.Context
import android.util.Log
import com.caldaria.merchant.data.model.ConflictDetector
import com.caldaria.merchant.data.model.ConflictResolution
import com.caldaria.merchant.data.model.SyncMetadata
import com.caldaria.merchant.utils.DeviceIdManager
import org.json.JSONObject

class SmartSyncEngine(private val context: Context) {
    private val TAG = "SmartSyncEngine"
    
    private val deviceId = DeviceIdManager.getDeviceId(context)
    private val deviceName = DeviceIdManager.getDeviceName(context)
    
    fun getCurrentDeviceId(): String = deviceId
    fun getCurrentDeviceName(): String = deviceName
    
    fun createMetadata(): SyncMetadata {
        return SyncMetadata.create(deviceId, deviceName)
    }
    
    /**
     * Existing metadata is carried forward only when this device wrote it. Null metadata, or
     * metadata from another device, is replaced by fresh metadata owned by this device.
     */
    fun updateMetadata(existing: SyncMetadata?): SyncMetadata {
        return if (existing != null && existing.deviceId == deviceId) {
            SyncMetadata.update(existing)
        } else {
            createMetadata()
        }
    }
    
    fun isFromCurrentDevice(metadata: SyncMetadata?): Boolean {
        return metadata?.deviceId == deviceId
    }
    
    /**
     * Only the two metadata objects decide the outcome. localData and remoteData are accepted but
     * never consulted.
     */
    fun resolveConflict(
        localData: JSONObject?,
        remoteData: JSONObject?,
        localMetadata: SyncMetadata?,
        remoteMetadata: SyncMetadata?
    ): ConflictResolution {
        return ConflictDetector.detectConflict(localMetadata, remoteMetadata)
    }
    
    fun mergeData(
        localData: JSONObject,
        remoteData: JSONObject,
        resolution: ConflictResolution
    ): JSONObject {
        return when (resolution) {
            is ConflictResolution.UseLocal -> {
                Log.d(TAG, "使用本地数据")
                localData
            }
            is ConflictResolution.UseRemote -> {
                Log.d(TAG, "使用远程数据")
                remoteData
            }
            is ConflictResolution.AutoMerge -> {
                Log.d(TAG, "自动合并: ${resolution.mergeStrategy}")
                // mergedData is cast to JSONObject, so the detector must supply one for this
                // branch.
                resolution.mergedData as JSONObject
            }
            is ConflictResolution.Conflict -> {
                Log.w(TAG, "检测到冲突: ${resolution.conflictReason}")
                // An unresolved conflict falls back to newest-wins. Remote is kept only when
                // isNewerThan reports it newer than local; otherwise local is kept.
                if (resolution.remoteMetadata.isNewerThan(resolution.localMetadata)) {
                    remoteData
                } else {
                    localData
                }
            }
        }
    }
    
    /**
     * The caller's JSONObject is modified in place and returned, not copied.
     */
    fun prepareForUpload(data: JSONObject, existingMetadata: SyncMetadata? = null): JSONObject {
        val metadata = updateMetadata(existingMetadata)
        
        data.put("sync_device_id", metadata.deviceId)
        data.put("sync_device_name", metadata.deviceName)
        data.put("sync_modified_time", metadata.lastModifiedTime)
        data.put("sync_version", metadata.syncVersion)
        data.put("sync_is_deleted", metadata.isDeleted)
        
        return data
    }
    
    fun extractMetadata(data: JSONObject): SyncMetadata? {
        return try {
            // A record without sync_device_id counts as having no metadata. A missing
            // sync_modified_time makes getLong throw, which the catch turns into null. The
            // optional fields default to an empty name, version 1 and not deleted.
            if (!data.has("sync_device_id")) return null
            SyncMetadata(
                deviceId = data.getString("sync_device_id"),
                deviceName = data.optString("sync_device_name", ""),
                lastModifiedTime = data.getLong("sync_modified_time"),
                syncVersion = data.optInt("sync_version", 1),
                isDeleted = data.optBoolean("sync_is_deleted", false)
            )
        } catch (e: Exception) {
            Log.e(TAG, "提取元数据失败", e)
            null
        }
    }
    
    data class DataConflict(
        val id: String,
        val type: String,
        val localData: JSONObject,
        val remoteData: JSONObject,
        val localMetadata: SyncMetadata,
        val remoteMetadata: SyncMetadata,
        val reason: String
    )
    
    /**
     * Only builds a DataConflict from its arguments; nothing is logged or stored here.
     */
    fun logConflict(
        id: String,
        type: String,
        localData: JSONObject,
        remoteData: JSONObject,
        localMetadata: SyncMetadata,
        remoteMetadata: SyncMetadata,
        reason: String
    ): DataConflict {
        return DataConflict(
            id = id,
            type = type,
            localData = localData,
            remoteData = remoteData,
            localMetadata = localMetadata,
            remoteMetadata = remoteMetadata,
            reason = reason
        )
    }
    
    /**
     * Outcome of a sync pass. The counts default to zero and the conflict list to empty, so a
     * plain success needs only a flag and a message.
     */
    data class SyncResult(
        val success: Boolean,
        val message: String,
        val syncedCount: Int = 0,
        val conflictCount: Int = 0,
        val conflicts: List<DataConflict> = emptyList()
    )
}
