/*
 * Holds one immutable snapshot of delivery-task screen state: the task, pending-order and driver
 * lists, the selected task and user ids, cloud orders with a per-task cache, busy flags, and
 * optional error or success text.
 */
package com.caldaria.merchant.ui.screens.task

import com.caldaria.merchant.data.model.DeliveryTask
import com.caldaria.merchant.data.model.Order
import com.caldaria.merchant.data.model.ShopMember
import com.caldaria.merchant.data.model.TaskOrderItem

/**
 * Every field has a default, so DeliveryTaskUiState() is an empty, idle state with nothing
 * selected; being a data class, a changed state is made with copy().
 */
data class DeliveryTaskUiState(
    val tasks: List<DeliveryTask> = emptyList(),
    val pendingOrders: List<Order> = emptyList(),
    val drivers: List<ShopMember> = emptyList(),
    val currentTask: DeliveryTask? = null,
    val currentUserId: String? = null,
    /** The current user's member record id (the driver id tasks are assigned to). */
    val currentDriverId: String? = null,
    val lastCreatedTaskId: String? = null,
    val cloudOrders: List<TaskOrderItem> = emptyList(),
    /** taskId → cloudOrders，缓存已加载的 */
    val cloudOrdersCache: Map<String, List<TaskOrderItem>> = emptyMap(),
    /** 当前正在加载云端订单的 task id */
    val loadingTaskId: String? = null,
    val isLoading: Boolean = false,
    val isSaving: Boolean = false,
    val isCreating: Boolean = false,
    val error: String? = null,
    val successMessage: String? = null
)
