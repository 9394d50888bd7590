/*
 * Draws a text button's label from a localized string resource, in the colour given at
 * construction. The RowScope a button's content slot supplies is taken so the instance fits that
 * slot, but it is not used.
 */
package com.caldaria.merchant.auth.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.caldaria.merchant.R
import com.caldaria.merchant.utils.appString

class PrimaryTextButtonLabel(
    private val primaryColor: Color
) {
    @Composable
    operator fun invoke(buttonScope: RowScope) {
        Text(
            text = appString(R.string.auto_l10n_95b16e7419d1),
            color = primaryColor,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold
        )
    }
}
