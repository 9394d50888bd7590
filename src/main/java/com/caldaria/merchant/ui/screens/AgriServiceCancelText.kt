/*
 * Shows the cancel string resource as text colored AgriInk, and invoke takes the RowScope of the
 * row that holds it.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.caldaria.merchant.R
import com.caldaria.merchant.utils.appString

internal object AgriServiceCancelText {
    @Composable
    operator fun invoke(scope: RowScope) {
        Text(appString(R.string.cancel), color = AgriInk)
    }
}
