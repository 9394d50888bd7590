/*
 * Shows sync diagnostics: the outbox entries still waiting for the current scope, the number of
 * products, customers and orders stored locally, and the server's sync history. A single
 * LaunchedEffect keyed on refreshKey loads all of it, reading local data on the IO dispatcher
 * first and then calling the server. The bottom bar and the content both receive refreshKey and
 * can increment it to rerun that load. The type filter, message, syncing flag and snackbar are
 * remembered here and passed down, so the child composables work on the same holders.
 */
package com.caldaria.merchant.ui.screens.settings

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavController
import com.caldaria.merchant.R
import com.caldaria.merchant.data.api.GovernanceApiService
import com.caldaria.merchant.data.api.SyncDiagnosticHistory
import com.caldaria.merchant.data.api.UnifiedSyncOutbox
import com.caldaria.merchant.data.model.OrderRepository
import com.caldaria.merchant.data.model.ProductRepository
import com.caldaria.merchant.data.repository.CustomerRepository
import com.caldaria.merchant.utils.appString
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * What waits to be synced on this device, the local data counts and the server's sync history;
 * sync now pulls from the server and reloads all of it.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SyncDiagnosticsScreen(navController: NavController) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val snackbar = remember { SnackbarHostState() }
    val entries = remember { mutableStateOf<List<UnifiedSyncOutbox.Entry>>(emptyList()) }
    // Triple order is products, customers, orders; all three are zero until the first load
    // finishes.
    val counts = remember { mutableStateOf(Triple(0, 0, 0)) }
    val cloudHistory = remember { mutableStateOf<SyncDiagnosticHistory?>(null) }
    val historyError = remember { mutableStateOf<String?>(null) }
    // "ALL" is a sentinel meaning no type filter, and it is also the first entry of types.
    val filter = remember { mutableStateOf("ALL") }
    val message = remember { mutableStateOf<String?>(null) }
    val syncing = remember { mutableStateOf(false) }
    // Incrementing this value restarts the LaunchedEffect below, which is the only path that
    // reloads the data.
    val refreshKey = remember { mutableIntStateOf(0) }
    // Read during composition and not observed, so the online flag changes only when something
    // else causes a recomposition.
    val online = isOnline(context)

    LaunchedEffect(refreshKey.intValue) {
        // The outbox and repository reads are moved off the main thread.
        withContext(Dispatchers.IO) {
            entries.value = UnifiedSyncOutbox.pendingForCurrentScopeAsync()
            // A null customer or order list counts as zero rather than failing the load.
            counts.value = Triple(
                ProductRepository.getAllProducts().size,
                CustomerRepository.getAllCustomersOrNull().orEmpty().size,
                OrderRepository.getAllOrdersOrNull().orEmpty().size,
            )
        }
        // Runs after the local reads, outside the IO block. On failure the previous history stays
        // on screen and only the error text changes; that text can be null when the exception has
        // no message.
        runCatching { GovernanceApiService.syncDiagnostics() }
            .onSuccess { cloudHistory.value = it; historyError.value = null }
            .onFailure { historyError.value = it.message }
    }

    // distinct keeps first-seen order, so entry types [A, B, A] give ["ALL", "A", "B"].
    val types = listOf("ALL") + entries.value.map { it.type }.distinct()
    // If the selected type has no entries after a reload, it stays selected and the list shows
    // nothing.
    val visible = entries.value.filter { filter.value == "ALL" || it.type == filter.value }
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("同步诊断") },
                navigationIcon = { IconButton(onClick = PopBackAction(navController)) { Icon(Icons.AutoMirrored.Filled.ArrowBack, appString(R.string.back)) } },
            )
        },
        bottomBar = { SyncDiagnosticsSurface(online, syncing, scope, snackbar, message, refreshKey) },
        snackbarHost = { SnackbarHost(snackbar) },
    ) { inner ->
        SyncDiagnosticsContent(
            inner = inner,
            online = online,
            visible = visible,
            pendingCount = entries.value.size,
            failedCount = entries.value.count { it.lastError != null },
            entries = entries,
            products = counts.value.first,
            customers = counts.value.second,
            orders = counts.value.third,
            cloudHistory = cloudHistory.value,
            historyError = historyError.value,
            types = types,
            filter = filter,
            message = message,
            scope = scope,
            syncing = syncing,
            snackbar = snackbar,
            refreshKey = refreshKey,
        )
    }
}

/** Whether the active network reaches the internet. */
internal fun isOnline(context: Context): Boolean {
    // A missing ConnectivityManager counts as offline, and so does having no active network,
    // because getNetworkCapabilities then returns null.
    val manager = context.getSystemService(ConnectivityManager::class.java) ?: return false
    val capabilities = manager.getNetworkCapabilities(manager.activeNetwork) ?: return false
    // Checks only that the network declares internet capability, not that reaching the internet
    // has been validated.
    return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
}
