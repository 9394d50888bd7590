/*
 * Deletes the account through the repository while the deleting flag is raised. On success it
 * closes the dialog, shows a long toast and restarts the main screen as a fresh task. On failure
 * it shows the error in a toast and leaves the dialog open.
 */
package com.caldaria.merchant.ui.screens.settings

import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.caldaria.merchant.R
import com.caldaria.merchant.auth.data.AuthRepository

// 账号注销：成功后关闭弹框、提示并以新任务重启主界面；失败时提示错误信息。
internal suspend fun deleteAccountAction(
    authRepository: AuthRepository,
    confirmation: String,
    context: Context,
    isDeletingAccount: MutableState<Boolean>,
    showDeleteAccountDialog: MutableState<Boolean>
) {
    isDeletingAccount.value = true
    val result = authRepository.deleteAccount(confirmation)
    isDeletingAccount.value = false
    if (result.isSuccess) {
        showDeleteAccountDialog.value = false
        Toast.makeText(context, context.getString(R.string.account_delete_success), Toast.LENGTH_LONG).show()
        val intent = Intent().setClassName(context, "com.caldaria.merchant.ui.MainActivity").apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        }
        context.startActivity(intent)
    } else {
        // A failure without a message still formats the failure string, with an empty argument.
        val errMsg = result.exceptionOrNull()?.message ?: ""
        Toast.makeText(context, context.getString(R.string.account_delete_failed, errMsg), Toast.LENGTH_LONG).show()
    }
}
