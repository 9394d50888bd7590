/*
 * Photo evidence for a return, whose id, upload time and note get defaults.
 */
package com.caldaria.merchant.data.model

import java.util.UUID

data class ReturnProof(
    val id: String = UUID.randomUUID().toString(),
    val photoUrl: String,
    val uploadTime: Long = System.currentTimeMillis(),
    val note: String = ""
)
