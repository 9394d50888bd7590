/*
 * Logs out through the repository, closes the logout dialog, then reopens the main screen.
 */
package com.caldaria.merchant.ui.screens.settings

import android.content.Context
import android.content.Intent
import androidx.compose.runtime.MutableState
import com.caldaria.merchant.auth.data.AuthRepository

/** 退出登录：清除会话并重新打开主界面（清空返回栈） */
internal suspend fun logoutAction(
    authRepository: AuthRepository,
    context: Context,
    showLogoutDialog: MutableState<Boolean>
) {
    authRepository.logout()
    showLogoutDialog.value = false
    val intent = Intent().setClassName(context, "com.caldaria.merchant.ui.MainActivity").apply {
        // CLEAR_TASK only works together with NEW_TASK; the pair leaves MainActivity as the sole
        // activity of a new task.
        flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
    }
    context.startActivity(intent)
}
