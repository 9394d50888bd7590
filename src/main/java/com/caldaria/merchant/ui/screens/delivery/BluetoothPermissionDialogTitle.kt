/*
 * A singleton holds one composable lambda that shows the Bluetooth permission title from string
 * resources in bold.
 */
package com.caldaria.merchant.ui.screens.delivery

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight

import com.caldaria.merchant.R

internal object BluetoothPermissionDialogTitle {

    /**
     * Kept in an object, so every caller shares this instance.
     */
    val lambda: @Composable () -> Unit = {
        Text(text = stringResource(R.string.bluetooth_permission_title), fontWeight = FontWeight.Bold)
    }
}
