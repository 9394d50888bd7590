/*
 * Sign-up data in which only password lacks a default, so callers may omit every other field.
 */
package com.caldaria.merchant.auth.data.model

data class RegisterRequest(
    val email: String = "",
    val password: String,
    val displayName: String? = null,
    val businessName: String? = null,
    val phone: String? = null,
    val referralCode: String? = null,
    val verifyCode: String = "",
)
