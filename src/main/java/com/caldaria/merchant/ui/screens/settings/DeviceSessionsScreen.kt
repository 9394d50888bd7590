package com.caldaria.merchant.ui.screens.settings

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavController
import com.caldaria.merchant.R
import com.caldaria.merchant.data.api.DeviceSessionItem
import com.caldaria.merchant.utils.appString

/** The devices signed in to this account; another device can be signed out remotely. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DeviceSessionsScreen(navController: NavController) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val snackbar = remember { SnackbarHostState() }
    val loading = remember { mutableStateOf(false) }
    val devices = remember { mutableStateOf<List<DeviceSessionItem>>(emptyList()) }
    val error = remember { mutableStateOf<String?>(null) }
    val filter = remember { mutableStateOf("ACTIVE") }
    val expandedId = remember { mutableStateOf<String?>(null) }
    val revokeTarget = remember { mutableStateOf<DeviceSessionItem?>(null) }
    val revoking = remember { mutableStateOf(false) }
    val logoutSuccess = "已远程退出"

    LaunchedEffect(Unit) { LoadDevicesAction(scope, loading, context, devices, error)() }

    val visible = devices.value.filter {
        when (filter.value) {
            "ACTIVE" -> !it.isRevoked
            "REVOKED" -> it.isRevoked
            else -> true
        }
    }
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(appString(R.string.governance_devices)) },
                navigationIcon = { IconButton(onClick = PopBackAction(navController)) { Icon(Icons.AutoMirrored.Filled.ArrowBack, appString(R.string.back)) } },
            )
        },
        snackbarHost = { SnackbarHost(snackbar) },
    ) { inner ->
        inner.DeviceSessionsLazyContent(visible, devices, filter, error, scope, loading, context, expandedId, revokeTarget)
    }
    revokeTarget.value?.let { device ->
        AlertDialog(
            onDismissRequest = ClearRevokeAction(revokeTarget),
            title = { Text(appString(R.string.governance_remote_logout)) },
            text = { Text(device.deviceName) },
            confirmButton = {
                Button(
                    onClick = RevokeDeviceSessionAction(scope, revoking, device, snackbar, logoutSuccess, revokeTarget, loading, context, devices, error),
                    enabled = !revoking.value,
                    colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error),
                    content = RevokeButtonLabel(revoking),
                )
            },
            dismissButton = { TextButton(onClick = ClearRevokeAction(revokeTarget)) { Text(appString(R.string.cancel)) } },
        )
    }
}
