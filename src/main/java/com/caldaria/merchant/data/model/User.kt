/*
 * Account record with a password hash, a role defaulting to USER, an enabled flag and a creation
 * time defaulting to construction.
 */
package com.caldaria.merchant.data.model

data class User(
    val id: String,
    val username: String,
    val passwordHash: String,
    val role: UserRole = UserRole.USER,
    val enabled: Boolean = true,
    val createdAt: Long = System.currentTimeMillis()
)
