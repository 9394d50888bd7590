/*
 * Provides row content for an edit action, placing an edit icon, an 8 dp gap and then the label in
 * one row.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.caldaria.merchant.R
import com.caldaria.merchant.ui.components.hejiPainter
import com.caldaria.merchant.utils.appString

internal object RegionEditButtonContent {
    /**
     * The icon's description is null so the label alone names the action; the icon keeps its
     * default tint, unlike the referral icons drawn with Color.Unspecified.
     */
    val lambda: @Composable RowScope.() -> Unit = {
        Icon(
            painter = hejiPainter(R.drawable.heji_utility_edit),
            contentDescription = null
        )
        Spacer(Modifier.width(8.dp))
        Text(text = appString(R.string.orders_edit_regions))
    }
}
