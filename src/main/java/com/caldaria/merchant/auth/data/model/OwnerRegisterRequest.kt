/*
 * Owner sign-up data with a shop name, where only shopAddress and shopPhone default to null.
 */
package com.caldaria.merchant.auth.data.model

data class OwnerRegisterRequest(
    val email: String,
    val password: String,
    val realName: String,
    val shopName: String,
    val shopAddress: String? = null,
    val shopPhone: String? = null
)
