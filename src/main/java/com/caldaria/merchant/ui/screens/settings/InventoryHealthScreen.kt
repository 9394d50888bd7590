/*
 * Fetches the server's inventory health result when the screen first appears and lists its issues,
 * filtered on the device by severity or by repairability. State lives in remembered holders that
 * the screen hands to helper actions, which read and write them. The loader, the list content and
 * both repair actions share the same loading, health and error holders and all take the
 * reservation strings, so any of them can refresh the result. A per-issue dialog opens while
 * confirmRepair holds an issue, and a repair-all dialog opens while confirmAll is true. Their
 * confirm buttons stay disabled while repairing is true.
 */
package com.caldaria.merchant.ui.screens.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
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
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.caldaria.merchant.R
import com.caldaria.merchant.data.api.InventoryHealthIssue
import com.caldaria.merchant.data.api.InventoryHealthResult
import com.caldaria.merchant.utils.appString

/** The server's stock check: issues by severity, each safe one repairable alone or all at once. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun InventoryHealthScreen(navController: NavController) {
    val scope = rememberCoroutineScope()
    val snackbar = remember { SnackbarHostState() }
    val loading = remember { mutableStateOf(false) }
    val health = remember { mutableStateOf<InventoryHealthResult?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    // The filter is "ALL", "REPAIRABLE", or a severity value that is compared as is against each
    // issue.
    val filter = remember { mutableStateOf("ALL") }
    val expandedId = remember { mutableStateOf<String?>(null) }
    val confirmRepair = remember { mutableStateOf<InventoryHealthIssue?>(null) }
    val confirmAll = remember { mutableStateOf(false) }
    val repairing = remember { mutableStateOf(false) }
    // Fixed texts handed to load and to every action that can reload, so each reload receives the
    // same pair.
    val reservationTitle = "订单预留库存"
    val reservationDetail = "按未完成配送的订单重算可下单库存"
    val repairSuccess = "修复完成"

    // Keyed on Unit, so the first load runs once when the screen enters composition, not on each
    // recomposition.
    LaunchedEffect(Unit) { load(scope, loading, reservationTitle, reservationDetail, health, error) }

    val result = health.value
    // With no result yet, the list is empty. Example: filter REPAIRABLE keeps only issues with
    // canAutoRepair, while filter ALL keeps every issue.
    val issues = result?.issues.orEmpty().filter {
        when (filter.value) {
            "ALL" -> true
            "REPAIRABLE" -> it.canAutoRepair
            else -> it.severity == filter.value
        }
    }
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("库存健康") },
                navigationIcon = { IconButton(onClick = PopBackAction(navController)) { Icon(Icons.AutoMirrored.Filled.ArrowBack, appString(R.string.back)) } },
            )
        },
        snackbarHost = { SnackbarHost(snackbar) },
    ) { inner ->
        LazyColumn(
            Modifier.fillMaxSize().padding(inner),
            contentPadding = PaddingValues(12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            content = InventoryHealthListContent(
                result, issues, confirmAll, repairing, filter, error, scope, loading,
                reservationTitle, reservationDetail, health, expandedId, confirmRepair,
            ),
        )
    }
    // The dialog exists only while an issue is pending. Dismissing and cancelling both go through
    // the same action on confirmRepair.
    confirmRepair.value?.let { issue ->
        AlertDialog(
            onDismissRequest = InventoryConfirmDismissAction(confirmRepair),
            title = { Text(issue.title) },
            text = { Text(issue.detail) },
            confirmButton = {
                Button(
                    onClick = InventoryRepairConfirmAction(issue, scope, repairing, snackbar, repairSuccess, confirmRepair, loading, reservationTitle, reservationDetail, health, error),
                    enabled = !repairing.value,
                    content = RepairButtonLabel(repairing),
                )
            },
            dismissButton = { TextButton(onClick = InventoryConfirmDismissAction(confirmRepair)) { Text(appString(R.string.cancel)) } },
        )
    }
    if (confirmAll.value) {
        AlertDialog(
            onDismissRequest = ConfirmAllDismissAction(confirmAll),
            title = { Text(repairAllTitle(result)) },
            confirmButton = {
                Button(
                    onClick = RepairAllAction(scope, repairing, health, snackbar, repairSuccess, confirmAll, loading, reservationTitle, reservationDetail, error),
                    enabled = !repairing.value,
                    content = RepairButtonLabel(repairing),
                )
            },
            dismissButton = { TextButton(onClick = ConfirmAllDismissAction(confirmAll)) { Text(appString(R.string.cancel)) } },
        )
    }
}

/**
 * Counts repairable issues in the whole result, not in the filtered list. With 5 issues, 2 of them
 * repairable, and a severity filter showing 1, the title still states 2. With no result it states
 * 0.
 */
private fun repairAllTitle(result: InventoryHealthResult?): String =
    appString(R.string.governance_repair_all_safe, result?.issues.orEmpty().count { it.canAutoRepair })
