package com.caldaria.merchant.data.model

/**
 * 司机车辆信息模型
 */
data class DeliveryVehicle(
    val id: String,
    val shopId: String,
    val plateNumber: String,              // 车牌号
    val name: String? = null,             // 车辆别名
    val driverName: String? = null,       // 司机姓名
    val driverPhone: String? = null,      // 司机电话
    val remark: String? = null,           // 备注
    val isDefault: Boolean = false,       // 是否默认
    val enabled: Boolean = true,          // 是否启用
    val sortOrder: Int = 0,               // 排序
    val createdAt: Long = 0,
    val updatedAt: Long = 0
)
