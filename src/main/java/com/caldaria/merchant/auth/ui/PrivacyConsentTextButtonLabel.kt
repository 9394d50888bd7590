/*
 * Draws the privacy consent text button label: a localized string at 14 sp in the given tertiary
 * color, callable only inside a RowScope.
 */
package com.caldaria.merchant.auth.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp
import com.caldaria.merchant.R
import com.caldaria.merchant.utils.appString

@Composable
internal fun RowScope.PrivacyConsentTextButtonLabel(textTertiary: Color) {
    Text(
        text = appString(R.string.auto_l10n_514dbb7b7ed5),
        color = textTertiary,
        fontSize = 14.sp
    )
}
