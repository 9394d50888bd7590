/*
 * Trailing slot for the update-check row. It shows a small spinner while a check runs and a
 * chevron otherwise, and readIsChecking decides which one appears. It is a class so that it can be
 * passed wherever a composable lambda is expected.
 */
package com.caldaria.merchant.ui.screens.settings

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.caldaria.merchant.ui.theme.AppColors

internal class UpdateCheckIndicator(
    private val colors: AppColors,
    private val isChecking: MutableState<Boolean>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        if (readIsChecking(isChecking)) {
            // The spinner is 18 dp against the chevron's 20 dp. Its colour is a fixed value rather
            // than one taken from AppColors.
            CircularProgressIndicator(
                modifier = Modifier.size(18.dp),
                color = Color(0xFF0D9488),
                strokeWidth = 2.dp,
            )
        } else {
            Icon(Icons.Outlined.ChevronRight, null, Modifier.size(20.dp), colors.textTertiary)
        }
    }
}
