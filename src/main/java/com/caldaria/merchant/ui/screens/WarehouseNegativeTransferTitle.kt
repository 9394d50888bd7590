/*
 * Shows the bold negative-transfer title, with its text read from the
 * warehouse_negative_transfer_title string resource through appString.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

import com.caldaria.merchant.R
import com.caldaria.merchant.utils.appString

internal object WarehouseNegativeTransferTitle {
    @Composable
    fun invoke() {
        Text(appString(R.string.warehouse_negative_transfer_title), fontWeight = FontWeight.Bold)
    }
}
