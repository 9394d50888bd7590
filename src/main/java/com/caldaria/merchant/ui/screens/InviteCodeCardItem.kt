/*
 * Renders the invite code card as a lazy list item, filled with the code and remaining hours from
 * the shared UI state. Copy goes to CopyInviteCodeAction, which needs the clipboard, scope,
 * snackbar host and context held here. Refresh goes to RefreshInviteCodeAction on the view model.
 */
package com.caldaria.merchant.ui.screens

import android.content.Context

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.caldaria.merchant.ui.viewmodel.StaffManagementUiState
import com.caldaria.merchant.ui.viewmodel.StaffManagementViewModel

import kotlinx.coroutines.CoroutineScope

/**
 * Lambda类：渲染邀请码卡片项目。
 */
class InviteCodeCardItem(
    private val horizontalPadding: Dp,
    private val uiState: State<StaffManagementUiState>,
    private val clipboardManager: ClipboardManager,
    private val scope: CoroutineScope,
    private val snackbarHostState: SnackbarHostState,
    private val context: Context,
    private val viewModel: StaffManagementViewModel
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope) {
        // Reading uiState.value inside this composable makes the card recompose when the code or
        // the remaining hours change, and new action objects are built on each such pass.
        ModernInviteCodeCard(
            inviteCode = uiState.value.inviteCode,
            remainingHours = uiState.value.inviteCodeRemainingHours,
            onCopy = CopyInviteCodeAction(clipboardManager, scope, uiState, snackbarHostState, context),
            onRefresh = RefreshInviteCodeAction(viewModel),
            modifier = Modifier.padding(horizontal = horizontalPadding, vertical = 8.dp)
        )
    }
}
