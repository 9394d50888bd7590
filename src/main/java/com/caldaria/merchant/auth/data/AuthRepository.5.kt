package com.caldaria.merchant.auth.data

import android.util.Log
import com.caldaria.merchant.auth.data.model.AuthState
import com.caldaria.merchant.auth.data.model.AuthToken
import com.caldaria.merchant.auth.data.model.User
import com.caldaria.merchant.data.api.ApiAuthService
import com.caldaria.merchant.data.api.ApiConfig
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * AuthRepository - Data layer for authentication
 * Handles login, logout, token management, and session persistence
 */
@Singleton
class AuthRepository @Inject constructor(
    private val authDataStore: AuthDataStore
) {
    private val authService = ApiAuthService.getInstance()

    companion object {
        private const val TAG = "AuthRepository"
    }

    /**
     * The state starts as NotAuthenticated and the user as null until a refresh succeeds.
     */
    private val _authState = MutableStateFlow<AuthState>(AuthState.NotAuthenticated)
    private val _currentUser = MutableStateFlow<User?>(null)

    private suspend fun refreshToken(refreshToken: String) = withContext(Dispatchers.IO) {
        try {
            val result = authService.refreshToken(refreshToken)

            // On success, the token and user are saved before ApiConfig and the state flows
            // change, so stored and in-memory sessions agree. On failure, the session is dropped
            // and stored auth is cleared.
            result.fold(
                onSuccess = { response ->
                    val token = response.token
                    val user = response.user

                    authDataStore.saveAuthToken(token)
                    authDataStore.saveUser(user)

                    // Update global ApiConfig
                    ApiConfig.accessToken = token.accessToken

                    _currentUser.value = user
                    _authState.value = AuthState.Authenticated(user)

                    Log.i(TAG, "Token refreshed successfully")
                },
                onFailure = { _ ->
                    ApiConfig.accessToken = null
                    _authState.value = AuthState.NotAuthenticated
                    authDataStore.clearAuth()
                    Log.e(TAG, "Token refresh failed")
                }
            )
        } catch (e: Exception) {
            // An exception thrown by the service also ends in NotAuthenticated with stored auth
            // cleared.
            Log.e(TAG, "Token refresh error", e)
            _authState.value = AuthState.NotAuthenticated
            authDataStore.clearAuth()
        }
    }

    private suspend fun refreshTokenIfNeeded(token: AuthToken) {
        // Refreshes early: a token counts as due once it expires within the next 600000 ms (10
        // minutes). For example, expiresAt = now + 5 min is below now + 10 min, so it refreshes,
        // while now + 15 min does not.
        val expiryThreshold = System.currentTimeMillis() + 600000L // 10 minutes
        if (token.expiresAt < expiryThreshold) {
            refreshToken(token.refreshToken)
        }
    }

    // ==================== Password Reset ====================

    suspend fun resetPassword(
        email: String,
        phone: String,
        newPassword: String
    ): Result<Unit> = withContext(Dispatchers.IO) {
        // Thrown exceptions become Result.failure, so callers always get a Result. A success
        // result is returned unchanged after logging.
        try {
            val result = authService.resetPassword(email, phone, newPassword)
            if (result.isSuccess) {
                Log.i(TAG, "Password reset successfully for: $email")
            }
            result
        } catch (e: Exception) {
            Log.e(TAG, "Password reset error", e)
            Result.failure(e)
        }
    }

    suspend fun sendResetPasswordCode(
        email: String,
        phone: String
    ): Result<ApiAuthService.SendResetPasswordCodeResponse> = withContext(Dispatchers.IO) {
        try {
            authService.sendResetPasswordCode(email, phone)
        } catch (e: Exception) {
            Log.e(TAG, "Send reset password code error", e)
            Result.failure(e)
        }
    }

    suspend fun resetPasswordBySms(
        email: String,
        phone: String,
        verifyCode: String,
        newPassword: String
    ): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            val result = authService.resetPasswordBySms(email, phone, verifyCode, newPassword)
            if (result.isSuccess) {
                Log.i(TAG, "Password reset by SMS successfully for: $email")
            }
            result
        } catch (e: Exception) {
            Log.e(TAG, "Password reset by SMS error", e)
            Result.failure(e)
        }
    }

}
