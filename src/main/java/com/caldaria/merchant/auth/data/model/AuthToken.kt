/*
 * Access and refresh token pair for one user, with an expiry time.
 */
package com.caldaria.merchant.auth.data.model

data class AuthToken(
    val accessToken  : String,
    val refreshToken : String,
    val expiresAt    : Long,
    val userId       : String,
)
