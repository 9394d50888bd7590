/*
 * Composable content lambda, usable wherever a @Composable () -> Unit slot is expected, that draws
 * the localized delete label in the theme's error color.
 */
package com.caldaria.merchant.ui.screens.task

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.caldaria.merchant.R
import com.caldaria.merchant.ui.theme.AppColors
import com.caldaria.merchant.utils.appString

/**
 * 内部组件：删除选项标签内容。
 */
internal class DeleteLabelContent(
    private val colors: AppColors
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        Text(appString(R.string.delete), color = colors.error)
    }
}
