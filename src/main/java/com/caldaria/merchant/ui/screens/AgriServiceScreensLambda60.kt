/*
 * Shows a localized string resource as text colored AgriDeep, and invoke takes the RowScope of the
 * row that holds it.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.caldaria.merchant.R
import com.caldaria.merchant.utils.appString

internal object AgriServiceScreensLambda60 {
    @Composable
    operator fun invoke(scope: RowScope) {
        Text(appString(R.string.auto_l10n_d81d3deb90b9), color = AgriDeep)
    }
}
