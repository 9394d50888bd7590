/*
 * Four auth states: Loading and NotAuthenticated carry no data, Authenticated holds a User and
 * Error holds a message.
 */
package com.caldaria.merchant.auth.data.model

sealed class AuthState {
    object Loading            : AuthState()
    object NotAuthenticated   : AuthState()
    data class  Authenticated(val user: User) : AuthState()
    data class  Error(val message: String)    : AuthState()
}
