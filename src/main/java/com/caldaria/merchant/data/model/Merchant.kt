package com.caldaria.merchant.data.model

/**
 * 商家账户基本信息
 */
data class Merchant(
    val id: String,
    val name: String, // 商家名称
    val contactPerson: String, // 联系人
    val phone: String, // 联系电话
    val storeName: String, // 店铺名称
    val address: String, // 地址
    val position: String = "店员" // 职位
)
