package com.caldaria.merchant.ui.screens.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.caldaria.merchant.R
import com.caldaria.merchant.utils.appString

/**
 * Uses the caller's accent colour. Nothing here depends on whether email reset is available.
 */
internal class ChangePasswordLabel(
    private val accent: Color
) {
    @Composable
    operator fun invoke(outlinedButton: RowScope) {
        Text(
            appString(R.string.settings_change_password),
            color = accent,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold
        )
    }

}
