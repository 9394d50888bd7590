/*
 * Loads one delivery task into the UI state and fills its order list. The task id is stored as
 * selected, the task is fetched from taskRepository and stored, and then the first matching source
 * wins: cloud orders by order ids, cloud orders by batch ids, one local placeholder order built
 * from batch items, or an empty list. A failed fetch clears the selection and sets a localized
 * error.
 */
package com.caldaria.merchant.ui.screens.task

import com.caldaria.merchant.R
import com.caldaria.merchant.data.model.TaskOrderItem
import com.caldaria.merchant.utils.appString
import kotlinx.coroutines.flow.update

suspend fun DeliveryTaskViewModel.loadTaskDetail(taskId: String) { android.util.Log.d("DeliveryTaskViewModel", "★★★★★ loadTaskDetail 开始: taskId=$taskId ★★★★★")
        // Set before the suspending fetch, so the state already names the task while it loads.
        _uiState.update { it.copy(selectedTaskId = taskId) }

        val result = taskRepository.getTaskById(taskId)

        result.onSuccess { task ->
            android.util.Log.d("DeliveryTaskViewModel", "★★★ getTaskById 成功: task=${task?.taskNumber}, orderIds=${task?.orderIds}")
            _uiState.update { it.copy(selectedTask = task) }

            // A null task leaves selectedTask null and selectedTaskId still set, and no orders are
            // loaded.
            task?.let {
                // 优先从云端拉取订单
                if (it.orderIds.isNotEmpty()) {
                    // 加载订单时同时传递批次ID和本地商品
                    android.util.Log.d("DeliveryTaskViewModel", "通过 orderIds 加载订单: ${it.orderIds}, batchIds: ${it.batchIds}, batchItems: ${it.batchItems.size}")
                    // Order ids take priority even when batch ids also exist; the batch data and
                    // the task's customer fields are passed along with them.
                    loadCloudOrders(
                        taskId = taskId,
                        orderIds = it.orderIds,
                        batchIds = it.batchIds,
                        batchItems = it.batchItems,
                        taskCustomerName = it.customerName,
                        taskCustomerPhone = it.customerPhone,
                        taskCustomerAddress = it.customerAddress
                    )
                } else if (it.batchIds.isNotEmpty()) {
                    // 如果没有 orderIds 但有 batchIds，运行时查询云端订单
                    android.util.Log.d("DeliveryTaskViewModel", "通过 batchIds 加载订单: ${it.batchIds}")
                    loadCloudOrdersByBatchIds(taskId, it.batchIds)
                } else if (it.batchItems.isNotEmpty()) {
                    // 本地订单场景 - 将 batchItems 包装为 TaskOrderItem 显示
                    android.util.Log.d("DeliveryTaskViewModel", "★★★ 无 orderIds，使用本地批次商品 ${it.batchItems.size} 个 ★★★")
                    // Only the items in this placeholder are real; the order id is empty, the
                    // subtotal is zero and the customer fields are fixed display text.
                    val taskOrderItem = TaskOrderItem(
                        taskId = taskId,
                        orderId = "",
                        orderNumber = "本地订单",
                        customerName = "未知客户",
                        customerPhone = "",
                        deliveryAddress = "",
                        subtotal = 0.0,
                        items = it.batchItems
                    )
                    _uiState.update { state ->
                        val newCache = state.cloudOrdersCache.toMutableMap()
                        newCache[taskId] = listOf(taskOrderItem)
                        state.copy(
                            cloudOrders = listOf(taskOrderItem),
                            cloudOrdersCache = newCache,
                            selectedTaskId = null
                        )
                    }
                } else {
                    android.util.Log.w("DeliveryTaskViewModel", "★★★ 任务没有关联的订单或批次ID")
                    // The cache is left as it is here, so an earlier cached entry for this task
                    // stays.
                    _uiState.update { state -> state.copy(cloudOrders = emptyList(), selectedTaskId = null) }
                }
            }
        }.onFailure { error ->
            android.util.Log.e("DeliveryTaskViewModel", "★★★ getTaskById 失败: ${error.message}", error)
            _uiState.update {
                it.copy(
                    selectedTaskId = null,
                    error = appString(R.string.auto_l10n_b8e89dd0507e, error.message)
                )
            }
        }
    }
