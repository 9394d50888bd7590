/*
 * Supplies the icon-and-label content for the customer list's Excel export button.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.caldaria.merchant.R
import com.caldaria.merchant.ui.components.hejiPainter

/**
 * This uses the same layout as the JSON export content but with the paper-voucher drawable. The
 * Icon keeps its default tint, so it follows the button's content color.
 */
internal val exportExcelButtonContent: @Composable RowScope.() -> Unit = {
    Icon(hejiPainter(R.drawable.heji_order_paper_voucher), null)
    Spacer(Modifier.width(8.dp))
    Text(stringResource(R.string.customer_export_excel))
}
