/*
 * Supplies the icon-and-label content for the customer list's JSON import button.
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
 * This mirrors the JSON export content but uses the download drawable. The icon's null description
 * leaves the text as the only label that accessibility services read.
 */
internal val importJsonButtonContent: @Composable RowScope.() -> Unit = {
    Icon(hejiPainter(R.drawable.heji_utility_download), null)
    Spacer(Modifier.width(8.dp))
    Text(stringResource(R.string.customer_import_json))
}
