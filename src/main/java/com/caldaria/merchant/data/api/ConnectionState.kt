package com.caldaria.merchant.data.api

/**
 * Connection state: connected, disconnected, or failed with a message.
 */
sealed class ConnectionState {
    /**
     * Connected and Disconnected are singletons, so compare them by identity.
     */
    object Connected : ConnectionState()
    object Disconnected : ConnectionState()
    /**
     * As a data class, errors with equal messages compare equal.
     */
    data class Error(val message: String) : ConnectionState()
}
