package com.caldaria.merchant.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.NavController
import com.caldaria.merchant.R
import com.caldaria.merchant.data.model.ShopMember
import com.caldaria.merchant.ui.theme.AppTheme
import com.caldaria.merchant.ui.theme.localIsDarkTheme
import com.caldaria.merchant.ui.util.LayoutUtils
import com.caldaria.merchant.ui.viewmodel.StaffManagementViewModel
import kotlinx.coroutines.delay

@Composable
fun StaffManagementScreen(
    navController: NavController,
    viewModel: StaffManagementViewModel = hiltViewModel()
) {
    val colors = AppTheme.colors
    val isDark = localIsDarkTheme.current
    val isTablet = LayoutUtils.isTablet()
    val horizontalPadding = LayoutUtils.horizontalPadding
    val uiState = viewModel.uiState.collectAsState()
    val clipboardManager = LocalClipboardManager.current
    val context = LocalContext.current
    val snackbarHostState = remember { SnackbarHostState() }
    val coroutineScope = rememberCoroutineScope()

    var showApprovalDialog = remember { mutableStateOf(false) }
    var showRoleChangeDialog = remember { mutableStateOf(false) }
    var showRemoveDialog = remember { mutableStateOf(false) }
    var showMemberChangeRequestDialog = remember { mutableStateOf(false) }
    var selectedMember = remember { mutableStateOf<ShopMember?>(null) }

    LaunchedEffect(Unit) { viewModel.loadData() }

    // 定时刷新员工列表
    LaunchedEffect(Unit) {
        // The delay comes first, so the initial load in the effect above is not repeated at once.
        // The loop ends when this composable leaves composition, because the LaunchedEffect scope
        // is cancelled.
        while (true) {
            delay(30_000L)
            // This reads uiState.value on each pass, so it sees the current state rather than the
            // one at launch. It skips a poll while a load is running or the shop still needs
            // setup.
            if (!uiState.value.isLoading && !uiState.value.needsShopSetup) {
                viewModel.loadData()
            }
        }
    }

    // The effect is keyed on both fields, so a new value restarts it and cancels a snackbar that
    // is still showing. The message wins over the error when both are set. showSnackbar suspends
    // until the snackbar is dismissed, and only then is the message cleared.
    LaunchedEffect(uiState.value.message, uiState.value.error) {
        val msg = uiState.value.message ?: uiState.value.error
        if (msg != null) {
            snackbarHostState.showSnackbar(msg)
            viewModel.clearMessage()
        }
    }

    // 跟踪 pending 数量变化
    val previousPendingCount = remember { mutableStateOf<Int?>(null) }
    // The effect is keyed on the list size only. Until a baseline exists, no snackbar is shown, so
    // the first load never announces new members.
    LaunchedEffect(uiState.value.pendingMembers.size) {
        if (previousPendingCount.value != null) {
            val current = uiState.value.pendingMembers.size
            // Only a rise above the baseline shows a snackbar. A drop just moves the baseline
            // down.
            if (current > previousPendingCount.value!!) {
                snackbarHostState.showSnackbar(context.getString(R.string.staff_new_pending))
            }
        }
        // The baseline changes only while not loading, so sizes seen during a load are never
        // stored as the baseline.
        if (!uiState.value.isLoading && previousPendingCount.value == null) {
            previousPendingCount.value = uiState.value.pendingMembers.size
        } else if (!uiState.value.isLoading) {
            previousPendingCount.value = uiState.value.pendingMembers.size
        }
    }

    Scaffold(
        snackbarHost = { SnackbarHost(snackbarHostState) },
        containerColor = colors.pageBackground
    ) { padding ->
        when {
            // Loading is checked before needsShopSetup, so the spinner wins when both are true.
            uiState.value.isLoading -> {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
            }
            uiState.value.needsShopSetup -> {
                ShopSetupContent(
                    Modifier.padding(padding),
                    uiState.value.shopName,
                    uiState.value.currentUserId,
                    uiState.value.setupError,
                    { name -> viewModel.createShop(name, "", "") }
                )
            }
            else -> {
                LazyColumn(
                    modifier = Modifier.fillMaxSize().padding(padding),
                    contentPadding = PaddingValues(bottom = 24.dp),
                    content = lazyListContent(
                        uiState,
                        navController,
                        viewModel,
                        horizontalPadding,
                        clipboardManager,
                        coroutineScope,
                        snackbarHostState,
                        context,
                        colors,
                        selectedMember,
                        showApprovalDialog,
                        showRoleChangeDialog,
                        showRemoveDialog,
                        showMemberChangeRequestDialog
                    )
                )
            }
        }
    }

    // 对话框
    if (showApprovalDialog.value && selectedMember.value != null) {
        // Each dialog shows only when its flag is set and a member is selected, which keeps the !!
        // from failing. The confirm callback reads selectedMember when the user confirms.
        ApprovalDialog(selectedMember.value!!, { showApprovalDialog.value = false }, { role -> viewModel.approveMember(selectedMember.value!!.id, role); showApprovalDialog.value = false })
    }
    if (showRoleChangeDialog.value && selectedMember.value != null) {
        RoleChangeDialog(selectedMember.value!!, { showRoleChangeDialog.value = false }, { role -> viewModel.updateMemberRole(selectedMember.value!!.id, role); showRoleChangeDialog.value = false })
    }
    if (showMemberChangeRequestDialog.value && selectedMember.value != null) {
        MemberChangeRequestDialog(selectedMember.value!!, { showMemberChangeRequestDialog.value = false }, { changeType, role, accountData, phoneNumber, reason -> viewModel.submitChangeRequest(selectedMember.value!!, changeType, role, accountData, phoneNumber, reason); showMemberChangeRequestDialog.value = false })
    }
    if (showRemoveDialog.value && selectedMember.value != null) {
        RemoveConfirmDialog(selectedMember.value!!, { showRemoveDialog.value = false }, { viewModel.removeMember(selectedMember.value!!.id); showRemoveDialog.value = false })
    }
}
