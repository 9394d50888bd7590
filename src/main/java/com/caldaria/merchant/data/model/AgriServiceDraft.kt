/*
 * Holds in-progress agricultural service form values with empty or preset defaults. updatedAt is
 * stamped when the object is built, but copy() keeps the old value unless a new one is passed.
 */
package com.caldaria.merchant.data.model

data class AgriServiceDraft(
    val customerId: String? = null,
    val cropName: String = "",
    val fieldName: String = "",
    val fieldArea: String = "",
    val growthStage: String = "",
    val issueType: String = "病害",
    val description: String = "",
    val solution: String = "",
    val productIds: List<String> = emptyList(),
    val imageUris: List<String> = emptyList(),
    val followUpAt: Long? = null,
    val updatedAt: Long = System.currentTimeMillis()
)
