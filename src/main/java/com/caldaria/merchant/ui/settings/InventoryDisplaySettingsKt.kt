/*
 * Exposes the display setting to Compose as observable state, loading the stored value before
 * collecting so the first frame shows it.
 */
@file:JvmName("InventoryDisplaySettingsKt")

package com.caldaria.merchant.ui.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.platform.LocalContext

@Composable
fun rememberShowOrderableStock(): State<Boolean> {
    val context = LocalContext.current
    InventoryDisplaySettings.initialize(context)
    return InventoryDisplaySettings.showOrderableStock.collectAsState()
}
