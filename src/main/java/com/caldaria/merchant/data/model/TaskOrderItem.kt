package com.caldaria.merchant.data.model

import java.util.UUID

/** 配送任务关联的订单 */
data class TaskOrderItem(
    val id: String = UUID.randomUUID().toString(),
    val taskId: String,
    val orderId: String,
    val orderNumber: String = "",
    val customerName: String = "",
    val customerPhone: String = "",
    val address: String = "",
    val itemCount: Int = 0,
    val totalAmount: Double = 0.0,
    val sequence: Int = 0,
    val status: String = "pending",
    val items: List<OrderProductItem> = emptyList()
)
