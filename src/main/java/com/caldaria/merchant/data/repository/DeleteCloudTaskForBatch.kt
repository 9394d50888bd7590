/*
 * Deletes a batch's cloud task through the repository, logs the outcome, and returns the Result
 * unchanged so callers decide how to handle failure.
 */
package com.caldaria.merchant.data.repository

import android.util.Log

internal suspend fun cleanupCloudTask(taskRepository: DeliveryTaskRepository, batchId: String): Result<Unit> {
    val result = taskRepository.deleteTaskByBatchId(batchId)
    if (result.isSuccess) Log.i("DeliveryRepository", "★★★ 已清理批次 $batchId 关联的云端任务")
    result.exceptionOrNull()?.let { Log.w("DeliveryRepository", "★★★ 清理云端任务失败: ${it.message}") }
    return result
}
