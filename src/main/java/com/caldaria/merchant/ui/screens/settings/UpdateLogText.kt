/*
 * Composable slot that renders one version's update log inside 12 dp of padding, in the theme's
 * primary text colour with 13 sp text on 20 sp lines. The log text is shown exactly as VersionInfo
 * holds it, with no trimming or formatting.
 */
package com.caldaria.merchant.ui.screens.settings

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.caldaria.merchant.ui.theme.AppColors
import com.caldaria.merchant.utils.AppUpdateManager

internal class UpdateLogText(
    private val versionInfo: AppUpdateManager.VersionInfo,
    private val colors: AppColors,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Text(
            text = versionInfo.updateLog,
            modifier = Modifier.padding(12.dp),
            fontSize = 13.sp,
            color = colors.textPrimary,
            lineHeight = 20.sp,
        )
    }
}
