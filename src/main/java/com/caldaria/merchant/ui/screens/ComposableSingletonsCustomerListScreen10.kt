/*
 * Supplies the icon-and-label content for the customer list's JSON export button.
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
 * The RowScope receiver lays the parts side by side, with an 8.dp Spacer between them. The icon
 * has a null description, so accessibility services read only the label.
 */
internal val exportJsonButtonContent: @Composable RowScope.() -> Unit = {
    Icon(hejiPainter(R.drawable.heji_utility_upload), null)
    Spacer(Modifier.width(8.dp))
    Text(stringResource(R.string.customer_export_json))
}
