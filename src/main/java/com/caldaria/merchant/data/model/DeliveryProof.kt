/*
 * Records one uploaded photo for a delivery batch; note and type may be null.
 */
package com.caldaria.merchant.data.model

data class DeliveryProof(
    val id: String,
    val batchId: String,
    val photoUrl: String,
    val uploadTime: Long,
    val location: String = "",
    val note: String? = null,
    val type: String? = null
)
