/*
 * Feedback record with submitter, shop, content and admin reply fields; category defaults to
 * "suggestion" and status to "pending".
 */
package com.caldaria.merchant.data.model

/**
 * Only id and content lack defaults; both timestamps default to the current epoch milliseconds at
 * the moment the object is constructed.
 */
data class Feedback(
    val id: String,
    val userId: String? = null, // 用户ID
    val shopId: String? = null, // 店铺ID
    val shopName: String? = null, // 店铺名称
    val userName: String? = null, // 用户姓名
    val userPhone: String? = null, // 用户电话
    val category: String = "suggestion", // 反馈类别
    val content: String, // 反馈内容
    val contactInfo: String? = null, // 联系方式
    val images: List<String>? = null, // 图片URL数组
    val status: String = "pending", // 处理状态
    val adminReply: String? = null, // 管理员回复
    val repliedAt: Long? = null, // 回复时间
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = System.currentTimeMillis()
)
