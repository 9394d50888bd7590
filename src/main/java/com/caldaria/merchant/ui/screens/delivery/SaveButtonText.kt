/*
 * Shows a bold localized save label inside a button's row.
 */
package com.caldaria.merchant.ui.screens.delivery

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import com.caldaria.merchant.R

object SaveButtonText {
    @Composable
    operator fun invoke(rowScope: RowScope) { 
        rowScope.run {
                // The text comes from Compose's stringResource, not appString, so it is read from
                // the current composition's resources.
                Text(stringResource(R.string.db_save), fontWeight = FontWeight.Bold)
            }
    }
}
