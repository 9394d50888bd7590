package com.caldaria.merchant.data.model

/**
 * 服务耗材明细。
 */
data class AgriServiceProductUsage(
    val id: String,
    /** 产品 ID */
    val productId: String,
    /** 耗材/产品名称 */
    val productName: String,
    /** 消耗数量 */
    val quantity: Double? = null,
    /** 单位 */
    val unit: String = "",
    /** 稀释比例（如 "1:300"） */
    val dosage: String = "",
    /** 兑水量（如 "50kg"） */
    val waterVolume: String = "",
    /** 作业面积（如 "0.5亩"） */
    val serviceArea: String = "",
    /** 作业方式（喷雾 / 滴灌 / 穴施 / 撒施 等） */
    val applicationMethod: String = "",
    /** 批次号 */
    val batchNumber: String = "",
    /** 安全间隔期（天） */
    val safetyIntervalDays: Int? = null,
    val notes: String = "",
    /** 关联的 AgriProductStockRecord ID */
    val stockRecordId: String? = null
)
