/*
 * Shows how many sales records there are as a small bold label, passing the list size into a
 * localized string resource.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.caldaria.merchant.R
import com.caldaria.merchant.utils.appString

/**
 * Only the list size is read, so an empty list still shows a label with zero.
 */
@Composable
internal fun SalesRecordsCount(salesRecords: List<ProductSaleRecord>) {
    Text(
        text = appString(R.string.auto_l10n_0053047fc71e, salesRecords.size),
        modifier = Modifier.padding(horizontal = 9.dp, vertical = 5.dp),
        color = Color(0xff0f766e),
        fontSize = 12.sp,
        fontWeight = FontWeight.Bold
    )
}
