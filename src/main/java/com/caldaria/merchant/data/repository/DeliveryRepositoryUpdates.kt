/*
 * Marks one delivery task COMPLETED through a newly created DeliveryTaskRepository and logs
 * whether the returned result reports success.
 */
package com.caldaria.merchant.data.repository

import android.util.Log
import com.caldaria.merchant.data.model.TaskStatus

suspend fun updateDeliveryTaskStatusCompleted(taskId: String) {
    try {
        val deliveryTaskRepository = DeliveryTaskRepository()
        val result = deliveryTaskRepository.updateTaskStatus(taskId, TaskStatus.COMPLETED)
        Log.d("DeliveryRepository", "★★★ 配送任务状态更新结果: success=${result.isSuccess}")
    } catch (e: Exception) {
        // Any Exception is logged here, not rethrown, so callers get no signal that the update
        // failed.
        Log.e("DeliveryRepository", "★★★ 更新配送任务状态异常", e)
    }
}
