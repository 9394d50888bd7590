/*
 * Pairs user and shop ids; key joins them with '/', treating nulls as empty.
 */
package com.caldaria.merchant.ui.state

data class BusinessScope(
    val userId: String?,
    val shopId: String?
) {
    val key: String
        get() = "${userId.orEmpty()}/${shopId.orEmpty()}"

    val valid: Boolean
        get() = !userId.isNullOrBlank() && !shopId.isNullOrBlank()
}
