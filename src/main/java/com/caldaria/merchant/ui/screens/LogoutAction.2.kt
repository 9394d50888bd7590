/*
 * Signs out through AuthRepository, hides the logout dialog, then restarts MainActivity as the
 * root of a fresh task.
 */
package com.caldaria.merchant.ui.screens

import android.content.Context
import android.content.Intent
import androidx.compose.runtime.MutableState
import com.caldaria.merchant.auth.data.AuthRepository
import com.caldaria.merchant.ui.MainActivity

class LogoutAction(
    private val authRepository: AuthRepository,
    private val context: Context,
    private val showLogoutDialog: MutableState<Boolean>
) {
    suspend fun logout() {
        authRepository.logout()
        showLogoutDialog.value = false
        val intent = Intent(context, MainActivity::class.java)
        // NEW_TASK lets a non-Activity context start it, and CLEAR_TASK drops earlier screens so
        // Back cannot return to them.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        context.startActivity(intent)
    }
}
