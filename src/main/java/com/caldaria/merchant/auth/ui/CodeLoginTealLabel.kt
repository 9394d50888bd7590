/*
 * Renders a single-line, non-wrapping label whose style follows the useCodeLogin flag: TealPrimary
 * and bold when the flag reads true, gray and normal weight otherwise. PasswordLoginTealLabel
 * styles itself the opposite way from the same state, so exactly one of the two labels stands out.
 */
package com.caldaria.merchant.auth.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.caldaria.merchant.R
import com.caldaria.merchant.utils.appString

internal class CodeLoginTealLabel(
    private val useCodeLogin: MutableState<Boolean>,
) {

    @Composable
    operator fun invoke(scope: RowScope) {
        Text(
            text = appString(R.string.auto_l10n_c11d2dd0a41b),
            color = if (getUseCodeLogin(useCodeLogin)) TealPrimary else Color.Gray,
            fontSize = 14.sp,
            fontWeight = if (getUseCodeLogin(useCodeLogin)) FontWeight.Bold else FontWeight.Normal,
            softWrap = false,
            maxLines = 1
        )
    }
}
