/*
 * Copies the current invite code to the clipboard, then shows a snackbar that repeats the code.
 * The copy happens as soon as the action runs, while the message runs in the given coroutine
 * scope.
 */
package com.caldaria.merchant.ui.screens

import android.content.Context

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.State
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString

import com.caldaria.merchant.R
import com.caldaria.merchant.ui.viewmodel.StaffManagementUiState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Lambda类：复制邀请码到剪贴板。
 */
class CopyInviteCodeAction(
    private val clipboardManager: ClipboardManager,
    private val scope: CoroutineScope,
    private val uiState: State<StaffManagementUiState>,
    private val snackbarHostState: SnackbarHostState,
    private val context: Context
) : () -> Unit {
    override fun invoke() {
        clipboardManager.setText(AnnotatedString(uiState.value.inviteCode))
        // showSnackbar suspends until the snackbar is dismissed, so it is launched rather than
        // called inline.
        scope.launch {
            snackbarHostState.showSnackbar(context.getString(R.string.staff_invite_copied, uiState.value.inviteCode))
        }
    }
}
