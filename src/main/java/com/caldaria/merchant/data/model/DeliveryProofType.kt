/*
 * Lists the kinds of delivery proof, each carrying a Chinese display label.
 */
package com.caldaria.merchant.data.model

// 配送凭证类型
enum class DeliveryProofType(val displayName: String) {
    DELIVERY_PHOTO("配送现场照片"),
    SIGNATURE("客户签收"),
    RECEIPT("收货单据"),
    OTHER("其他凭证")
}
