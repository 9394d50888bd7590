/*
 * Renders a localized cancel label for placement inside a button's row content.
 */
package com.caldaria.merchant.ui.screens.delivery

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.caldaria.merchant.R
import com.caldaria.merchant.utils.appString

object CancelTextButtonContent {
    @Composable
    operator fun invoke(rowScope: RowScope) { 
        rowScope.run {
                // An explicit color overrides the content color that the enclosing button would
                // otherwise provide through LocalContentColor.
                Text(appString(R.string.cancel), color = Color(0xFF94A3B8))
            }
    }
}
