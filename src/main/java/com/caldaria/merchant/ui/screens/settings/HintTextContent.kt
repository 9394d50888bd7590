/*
 * Shows one fixed localized hint string at 14 sp in the color the caller passes in. It is wrapped
 * as a composable lambda so it can be passed where a text slot is expected.
 */
package com.caldaria.merchant.ui.screens.settings

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp
import com.caldaria.merchant.R
import com.caldaria.merchant.utils.appString

private class HintTextContent(
    private val hintColor: Color,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Text(
            text = appString(R.string.auto_l10n_16627b7acc48),
            fontSize = 14.sp,
            color = hintColor,
        )
    }
}
