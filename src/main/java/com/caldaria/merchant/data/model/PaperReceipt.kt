/*
 * Photographed paper receipt; id defaults to a fresh random UUID per instance.
 */
package com.caldaria.merchant.data.model

import java.util.UUID

data class PaperReceipt(
    val id: String = UUID.randomUUID().toString(),
    val photoUri: String,
    val uploadDate: Long,
    val description: String = "",
    val orderId: String = ""
)
