package com.caldaria.merchant.ui.screens.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.caldaria.merchant.R
import com.caldaria.merchant.data.model.ShopMember
import com.caldaria.merchant.data.model.ShopRole
import com.caldaria.merchant.di.AuthRepositoryEntryPoint
import com.caldaria.merchant.di.ShopMemberRepositoryEntryPoint
import com.caldaria.merchant.ui.screens.DeleteAllDataAction
import com.caldaria.merchant.ui.theme.AppTheme
import com.caldaria.merchant.utils.BackupRestoreManager
import com.caldaria.merchant.utils.appString
import dagger.hilt.android.EntryPointAccessors

/**
 * Backup and restore (the data card), the local backup list, and deleting all of the shop's data,
 * which only the owner is offered.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DataManagementScreen(navController: NavController) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val colors = AppTheme.colors
    val backupManager = remember { BackupRestoreManager(context) }
    val authRepository = remember {
        EntryPointAccessors.fromApplication(context.applicationContext, AuthRepositoryEntryPoint::class.java).authRepository()
    }
    val shopMemberRepository = remember {
        EntryPointAccessors.fromApplication(context.applicationContext, ShopMemberRepositoryEntryPoint::class.java).shopMemberRepository()
    }
    val currentUser = authRepository.currentUser.collectAsState()
    val currentMember = remember { mutableStateOf<ShopMember?>(null) }
    val showDialog = remember { mutableStateOf(false) }
    val dialogMessage = remember { mutableStateOf("") }
    val showBackupList = remember { mutableStateOf(false) }
    val showDeleteAllDataDialog = remember { mutableStateOf(false) }
    val isDeleting = remember { mutableStateOf(false) }
    val deleteConfirmText = remember { mutableStateOf("") }
    val deleteKeyword = appString(R.string.auto_l10n_3c06abe11651)

    LaunchedEffect(currentUser.value?.id) {
        currentUser.value?.id?.let { userId -> currentMember.value = shopMemberRepository.getMemberByUserId(userId).getOrNull() }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.settings_data_mgmt)) },
                navigationIcon = { IconButton(onClick = PopBackAction(navController)) { Icon(Icons.AutoMirrored.Filled.ArrowBack, appString(R.string.back)) } },
            )
        },
    ) { inner ->
        Column(
            Modifier.fillMaxSize().padding(inner).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            MetaAetherDataCard(
                backupManager = backupManager,
                onShowBackupList = { showBackupList.value = true },
                onShowDialog = { message -> dialogMessage.value = message; showDialog.value = true },
            )
            // Deleting every record of the shop is the owner's alone; others see why not.
            SettingsCard {
                Text(deleteKeyword, color = colors.error)
                if (currentMember.value?.role == ShopRole.OWNER) {
                    Button(
                        onClick = { deleteConfirmText.value = ""; showDeleteAllDataDialog.value = true },
                        colors = ButtonDefaults.buttonColors(containerColor = colors.error),
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text(deleteKeyword) }
                } else {
                    Text("只有店主可以删除店铺数据", color = colors.textSecondary)
                }
            }
        }
    }
    if (showBackupList.value) {
        AlertDialog(
            onDismissRequest = { showBackupList.value = false },
            title = { Text(stringResource(R.string.settings_backup_history)) },
            text = {
                Column { backupManager.getBackupFiles().forEach { Text(it.name) } }
            },
            confirmButton = { TextButton(onClick = { showBackupList.value = false }) { Text(appString(R.string.confirm)) } },
        )
    }
    if (showDeleteAllDataDialog.value) {
        AlertDialog(
            onDismissRequest = { if (!isDeleting.value) showDeleteAllDataDialog.value = false },
            title = { Text(deleteKeyword) },
            text = { OutlinedTextField(value = deleteConfirmText.value, onValueChange = { deleteConfirmText.value = it }, singleLine = true, placeholder = { Text(deleteKeyword) }) },
            confirmButton = {
                Button(
                    onClick = DeleteAllDataAction(scope, isDeleting, deleteConfirmText, currentUser, currentMember, showDialog, dialogMessage, showDeleteAllDataDialog),
                    enabled = !isDeleting.value && deleteConfirmText.value == deleteKeyword,
                    colors = ButtonDefaults.buttonColors(containerColor = colors.error),
                ) { Text(appString(R.string.confirm)) }
            },
            dismissButton = { TextButton(onClick = { showDeleteAllDataDialog.value = false }, enabled = !isDeleting.value) { Text(appString(R.string.cancel)) } },
        )
    }
    if (showDialog.value) {
        AlertDialog(
            onDismissRequest = { showDialog.value = false },
            text = { Text(dialogMessage.value) },
            confirmButton = { TextButton(onClick = { showDialog.value = false }) { Text(appString(R.string.confirm)) } },
        )
    }
}
