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

internal object RegionDeleteButtonContent {
    /**
     * Same layout as RegionEditButtonContent but with the delete icon. The null description leaves
     * the label alone to name the action.
     */
    val lambda: @Composable RowScope.() -> Unit = {
        Icon(
            painter = hejiPainter(R.drawable.heji_utility_delete),
            contentDescription = null
        )
        Spacer(Modifier.width(8.dp))
        Text(text = appString(R.string.auto_l10n_97a57b29c727))
    }
}
