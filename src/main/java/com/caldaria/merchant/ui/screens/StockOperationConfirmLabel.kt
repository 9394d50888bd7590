/*
 * Renders the confirm button's label, choosing the stock-in or stock-out string from isInbound at
 * 15 sp semibold, as a RowScope extension for use inside a button's row content.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.caldaria.merchant.R

private class StockOperationConfirmLabel(
    private val isInbound: Boolean,
) {
    @Composable
    operator fun RowScope.invoke() {
        Text(stringResource(if (isInbound) R.string.inv_confirm_stock_in else R.string.inv_confirm_stock_out), fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
    }
}
