/*
 * Loads the server's deleted records once when the screen appears and lists them, filtered on the
 * device by entity type and a name query. The list content gets the filtered records, the full
 * list holder, the filter holders and confirm. The restore dialog appears while confirm holds a
 * record. Its confirm action shares the loading, items and error holders with the loader, so it
 * can refresh the same list.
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
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.caldaria.merchant.R
import com.caldaria.merchant.data.api.RecycleBinItem
import com.caldaria.merchant.utils.appString

/** Deleted products, customers and orders kept by the server; a restore asks first. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RecycleBinScreen(navController: NavController) {
    val scope = rememberCoroutineScope()
    val snackbar = remember { SnackbarHostState() }
    val loading = remember { mutableStateOf(false) }
    val allItems = remember { mutableStateOf<List<RecycleBinItem>>(emptyList()) }
    val error = remember { mutableStateOf<String?>(null) }
    val query = remember { mutableStateOf("") }
    val typeFilter = remember { mutableStateOf("ALL") }
    val confirm = remember { mutableStateOf<RecycleBinItem?>(null) }
    val restoring = remember { mutableStateOf(false) }
    // Passed with the snackbar state to the restore action.
    val restoreSuccess = "已恢复"

    // Keyed on Unit, so it loads once per entry into composition.
    LaunchedEffect(Unit) { loadRecycleBin(scope, loading, allItems, error) }

    // Type "ALL" keeps every type; any other value must equal entityType. A blank query keeps
    // everything. Otherwise the trimmed query is tested as a case-insensitive substring, so " ab "
    // matches "Cab".
    val records = allItems.value.filter { item ->
        (typeFilter.value == "ALL" || item.entityType == typeFilter.value) &&
            (query.value.isBlank() || item.entityName.contains(query.value.trim(), ignoreCase = true))
    }
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("回收站") },
                navigationIcon = { IconButton(onClick = PopBackAction(navController)) { Icon(Icons.AutoMirrored.Filled.ArrowBack, appString(R.string.back)) } },
            )
        },
        snackbarHost = { SnackbarHost(snackbar) },
    ) { inner ->
        LazyColumn(
            Modifier.fillMaxSize().padding(inner),
            contentPadding = PaddingValues(12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            content = RecycleBinListContent(records, allItems, query, typeFilter, error, scope, loading, confirm),
        )
    }
    // The server's warning replaces the name when one is present. The restore button is disabled
    // while restoring is true.
    confirm.value?.let { item ->
        AlertDialog(
            onDismissRequest = RecycleBinCancelAction(confirm),
            title = { Text(stringResource(R.string.governance_restore)) },
            text = { Text(item.restoreWarning ?: item.entityName) },
            confirmButton = {
                TextButton(
                    onClick = RecycleBinRestoreClick(scope, restoring, item, snackbar, restoreSuccess, confirm, loading, allItems, error),
                    enabled = !restoring.value,
                ) { RecycleBinRestoreLabel(restoring) }
            },
            dismissButton = { TextButton(onClick = RecycleBinCancelAction(confirm)) { Text(appString(R.string.cancel)) } },
        )
    }
}
