/*
 * Shows the current shop from `ShopInfoViewModel`: it asks the view model to load once on entry
 * and then renders whatever `uiState` holds. While loading with no shop yet it shows a spinner.
 * Once a shop exists it shows two cards, one with details and a copy-ID button and one with the
 * receipt year start. Any `message` in the state becomes a snackbar and is then cleared through
 * the view model. When the user can edit, a dialog collects month and day as text, accepts them
 * only in range and passes them to `updateReceiptYearSettings`.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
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
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.NavController
import com.caldaria.merchant.R
import com.caldaria.merchant.ui.screens.settings.AuditDetailRow
import com.caldaria.merchant.ui.screens.settings.SettingsCard
import com.caldaria.merchant.ui.viewmodel.ShopInfoViewModel
import com.caldaria.merchant.utils.appString

/** The current shop: its details, owner and members, and the receipt year start that owners and managers edit. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ShopInfoScreen(navController: NavController, viewModel: ShopInfoViewModel = hiltViewModel()) {
    // Each read of `uiState.value` below subscribes that scope, so a new state from the view model
    // recomposes the cards and the dialog.
    val uiState = viewModel.uiState.collectAsState()
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }
    val clipboardManager = LocalClipboardManager.current
    // This visibility flag is remembered outside the Scaffold content because the dialog is drawn
    // after the Scaffold, not inside the column.
    val showReceiptYearSettings = remember { mutableStateOf(false) }

    // Keyed on `Unit`, so the load runs once when the screen enters composition and not again on
    // recomposition.
    LaunchedEffect(Unit) { viewModel.loadShopInfo() }
    // The effect restarts whenever `message` changes. `showSnackbar` suspends until the snackbar
    // goes away, and only then is `clearMessage` called. If the message changes while a snackbar
    // is shown, this run is cancelled before its clear.
    LaunchedEffect(uiState.value.message) {
        uiState.value.message?.let {
            snackbarHostState.showSnackbar(it)
            viewModel.clearMessage()
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("店铺信息") },
                navigationIcon = { IconButton(onClick = { navController.popBackStack() }) { Icon(Icons.AutoMirrored.Filled.ArrowBack, appString(R.string.back)) } },
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
    ) { inner ->
        val state = uiState.value
        val shop = state.shop
        Column(
            Modifier.fillMaxSize().padding(inner).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The spinner appears only when nothing has loaded yet. A reload with a shop already
            // present keeps the cards visible. When not loading and the shop is still null, the
            // column stays empty.
            if (state.isLoading && shop == null) {
                CircularProgressIndicator()
            } else if (shop != null) {
                SettingsCard {
                    Text(shop.name, fontWeight = FontWeight.Bold)
                    AuditDetailRow("店主", state.ownerName)
                    AuditDetailRow("成员", state.memberCount.toString())
                    // A null phone or address shows as an empty value, not as "null".
                    AuditDetailRow("电话", shop.phone.orEmpty())
                    AuditDetailRow("地址", shop.address.orEmpty())
                    // The action receives the whole `uiState` State and the snackbar host, along
                    // with the confirmation text it should show.
                    TextButton(onClick = CopyShopIdAction(clipboardManager, scope, uiState, snackbarHostState, "店铺ID已复制")) { Text("复制店铺ID") }
                }
                SettingsCard {
                    // Month and day are joined with Chinese date marks, e.g. month 4 and day 1
                    // show as "4月1日".
                    AuditDetailRow("小票年度起始", "${shop.receiptYearStartMonth}月${shop.receiptYearStartDay}日")
                    // Only the edit button is gated on `canEditShop`. The dialog below opens
                    // whenever the flag is true.
                    if (state.canEditShop) {
                        TextButton(onClick = ShowReceiptYearSettingsAction(showReceiptYearSettings)) { Text("修改") }
                    }
                }
            }
        }
    }

    // The shop is read again here, outside the Scaffold. If the flag is set while the shop is
    // null, nothing is drawn, but the flag stays true.
    val shop = uiState.value.shop
    if (showReceiptYearSettings.value && shop != null) {
        // `remember` has no key, but this block leaves composition when the dialog closes. Each
        // reopening therefore seeds the fields from the shop's current month and day.
        val month = remember { mutableStateOf(shop.receiptYearStartMonth.toString()) }
        val day = remember { mutableStateOf(shop.receiptYearStartDay.toString()) }
        // Parsing happens on every keystroke. Empty or non-numeric text gives null, e.g. "" →
        // null, while "13" parses to 13 and then fails the range check.
        val monthValue = month.value.toIntOrNull()
        val dayValue = day.value.toIntOrNull()
        // Month must be 1..12 and day 1..31, with no check of day against month, so 2 and 31 pass.
        // The confirm button is enabled only when this holds, so its `!!` assertions only run on
        // parsed values.
        val valid = monthValue != null && dayValue != null && monthValue in 1..12 && dayValue in 1..31
        AlertDialog(
            onDismissRequest = { showReceiptYearSettings.value = false },
            title = { Text("小票年度起始") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // `KeyboardType.Number` only chooses the keyboard. Other text can still be
                    // entered or pasted, which is why the parse-and-range check above is needed.
                    OutlinedTextField(month.value, { month.value = it }, label = { Text("月") }, singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
                    OutlinedTextField(day.value, { day.value = it }, label = { Text("日") }, singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    viewModel.updateReceiptYearSettings(monthValue!!, dayValue!!)
                    showReceiptYearSettings.value = false
                }, enabled = valid) { Text(appString(R.string.confirm)) }
            },
            dismissButton = { TextButton(onClick = { showReceiptYearSettings.value = false }) { Text(appString(R.string.cancel)) } },
        )
    }
}
