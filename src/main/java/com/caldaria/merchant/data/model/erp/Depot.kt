/*
 * Models a warehouse that may belong to a shop, with defaults for an enabled warehouse that does
 * warehousing, zero freight per order and creation-time timestamps; the companion builds a shop's
 * default warehouse.
 */
package com.caldaria.merchant.data.model.erp

/**
 * 仓库实体
 */
data class Depot(
    val id: String,

    /** 仓库名称 */
    val name: String,

    /** 仓库地址 */
    val address: String? = null,

    /** 是否开启仓储功能 */
    val warehousing: Boolean = true,

    /** 每单运费 */
    val truckage: Double = 0.0,

    /** 仓库类型 */
    val type: Int = 0,

    /** 是否为默认仓库 */
    val isDefault: Boolean = false,

    /** 排序 */
    val sort: Int = 0,

    /** 是否启用 (true-启用, false-禁用) */
    val enabled: Boolean = true,

    /** 备注 */
    val remark: String? = null,

    /** 所属店铺 */
    val shopId: String? = null,

    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = System.currentTimeMillis()
) {
    /**
     * Ids built here depend only on the shop id, so repeated calls for one shop give the same id.
     */
    companion object {
        /**
         * 创建默认仓库
         */
        fun createDefault(shopId: String?): Depot {
            // A shop id of "s1" gives "depot_default_s1", and null gives "depot_default_main"; all
            // other fields keep their constructor defaults.
            return Depot(
                id = "depot_default_${shopId ?: "main"}",
                name = "主仓库",
                isDefault = true,
                shopId = shopId
            )
        }
    }
}
