/*
 * Logs out, closes the logout dialog, then restarts MainActivity in a fresh task.
 */
package com.caldaria.merchant.ui.screens

import android.content.Context
import android.content.Intent
import androidx.compose.runtime.MutableState
import com.caldaria.merchant.auth.data.AuthRepository
import com.caldaria.merchant.ui.MainActivity

private suspend fun logoutAction(authRepository: AuthRepository, context: Context, showLogoutDialog: MutableState<Boolean>) {
    authRepository.logout()
    showLogoutDialog.value = false
    val intent = Intent(context, MainActivity::class.java).apply {
        // NEW_TASK with CLEAR_TASK drops the current task's activities, so Back cannot return to
        // screens opened before logout.
        flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
    }
    context.startActivity(intent)
}
