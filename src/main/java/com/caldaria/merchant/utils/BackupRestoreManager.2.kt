package com.caldaria.merchant.utils

import android.content.Context
import android.net.Uri
import android.util.Log
import com.caldaria.merchant.R
import com.caldaria.merchant.data.api.ApiConfig
import com.caldaria.merchant.data.api.ApiSyncService
import com.caldaria.merchant.data.api.OperationalBackupApiService
import com.caldaria.merchant.data.model.OrderRepository
import com.caldaria.merchant.data.repository.DeliveryRepository
import com.caldaria.merchant.data.repository.WarehouseRepository
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class BackupRestoreManager(private val context: Context) {
    companion object {
        private const val TAG = "BackupRestoreManager"
    }

    // Server-side operational snapshot fetched before a cloud-backed backup
    private var operationalBackupSnapshotJson: String? = null

    interface BackupProgressCallback {
        fun onProgress(stage: String, current: Int, total: Int, message: String)
    }

    interface RestoreProgressCallback {
        fun onProgress(stage: String, current: Int, total: Int, message: String)
    }

    /**
     * 创建完整备份
     */
    @JvmOverloads
    suspend fun createFullBackup(
        destinationUri: Uri,
        progress: BackupProgressCallback? = null
    ): BackupResult = withContext(Dispatchers.IO) {
        createFullBackupBlock(destinationUri, this@BackupRestoreManager, progress)
    }

    /**
     * 从备份文件恢复数据
     */
    @JvmOverloads
    suspend fun restoreFromBackup(
        uri: Uri,
        progress: RestoreProgressCallback? = null
    ): RestoreResult = withContext(Dispatchers.IO) {
        restoreFromBackupBlock(uri, this@BackupRestoreManager, progress)
    }

    /**
     * 同步OrderRepository中的配送批次数据到DeliveryRepository
     */
    private fun syncDeliveryData() {
        try {
            Log.d(TAG, "开始同步配送批次数据到DeliveryRepository")

            // 第一步：清空所有旧数据（批次和配送凭证）
            DeliveryRepository.clearAllData()

            // 第二步：从OrderRepository导入批次和配送凭证数据
            val allOrders = OrderRepository.getAllOrders()
            var totalBatches = 0
            var totalProofs = 0

            for (order in allOrders) {
                order.items.forEach { item ->
                    DeliveryRepository.setTotalOrderQuantity(item.id, item.quantity.toInt())
                }
                for (batch in order.deliveryBatches) {
                    // 确保批次的remarks不为null
                    val batchWithProofs = if (batch.remarks.isNullOrEmpty()) {
                        // Only a null remarks value changes here; an empty one stays empty.
                        batch.copy(remarks = batch.remarks ?: "")
                    } else {
                        batch
                    }
                    DeliveryRepository.addDeliveryBatch(batchWithProofs)
                    totalBatches++

                    // 统计配送凭证数量
                    totalProofs += batch.deliveryProofs.size
                }
            }

            // 保存到DeliveryRepository本地存储
            DeliveryRepository.saveData()

            Log.d(TAG, "配送批次数据同步完成，共同步了 $totalBatches 个批次和 $totalProofs 个配送凭证")
        } catch (e: Exception) {
            Log.e(TAG, "同步配送批次数据时出错: ${e.message}", e)
        }
    }

    /**
     * 备份前从云端拉取最新数据，并获取服务端业务快照
     * @param progress 进度回调
     */
    private suspend fun syncLatestDataIfNeeded(
        progress: BackupProgressCallback? = null
    ) {
        // Cleared first so a snapshot from an earlier run is never reused when the cloud is not
        // configured or a later step throws.
        operationalBackupSnapshotJson = null
        // Without cloud configuration the backup goes on from local data, and progress jumps
        // straight to 50 of 100.
        if (!ApiConfig.isConfigured()) {
            Log.d(TAG, "★★★ 未配置云端，直接使用本地数据备份")
            progress?.onProgress("准备", 50, 100, "未连接云端，使用本地数据备份")
            return
        }

        progress?.onProgress("准备", 20, 100, "正在从云端同步最新数据...")
        Log.d(TAG, "★★★ 备份前先从云端拉取最新数据...")

        val pullResult = ApiSyncService.pullAllData()
        if (!pullResult.success) {
            throw IOException(
                appString(
                    R.string.backup_create_cloud_sync_failed,
                    pullResult.message
                )
            )
        }

        // A failed warehouse refresh aborts the backup by rethrowing, so no cloud-backed backup is
        // written without warehouse data.
        WarehouseRepository.refresh().getOrElse { warehouseError ->
            Log.w(TAG, "分仓快照同步失败，将阻止生成不完整的联网版备份", warehouseError)
            throw warehouseError
        }

        // The snapshot is stored only after the pull and the warehouse refresh both succeeded; any
        // failure rethrows and leaves it null.
        OperationalBackupApiService.exportBackup().getOrElse { operationalError ->
            Log.w(TAG, "服务端业务快照同步失败，将阻止生成不完整的联网版备份", operationalError)
            throw operationalError
        }.let { snapshot ->
            operationalBackupSnapshotJson = snapshot
        }

        Log.d(TAG, "★★★ 云端数据拉取成功，共 ${pullResult.count} 条数据")
        progress?.onProgress(
            "准备",
            50,
            100,
            "云端数据同步完成，共 ${pullResult.count} 条"
        )
    }

}
