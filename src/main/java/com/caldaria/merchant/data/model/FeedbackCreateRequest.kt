/*
 * Body for submitting feedback: only content is required, and category defaults to "suggestion".
 */
package com.caldaria.merchant.data.model

data class FeedbackCreateRequest(
    val category: String = "suggestion", // 反馈类别
    val content: String, // 反馈内容
    val contactInfo: String? = null, // 联系方式
    val images: List<String>? = null // 图片URL数组
)
