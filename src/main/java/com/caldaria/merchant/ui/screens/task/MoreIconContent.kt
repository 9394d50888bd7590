/*
 * Composable icon content for the more button that draws a horizontal-dots icon at 20dp, tinted
 * with the secondary text color and given a localized content description.
 */
package com.caldaria.merchant.ui.screens.task

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.caldaria.merchant.R
import com.caldaria.merchant.ui.theme.AppColors
import com.caldaria.merchant.utils.appString

/**
 * 内部组件：更多按钮图标内容。
 */
internal class MoreIconContent(
    private val colors: AppColors
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        // The content description comes from a string resource so that accessibility services can
        // announce the button.
        Icon(
            Icons.Default.MoreHoriz,
            contentDescription = appString(R.string.auto_l10n_9b0c6c7858bf),
            modifier = Modifier.size(20.dp),
            tint = colors.textSecondary
        )
    }
}
