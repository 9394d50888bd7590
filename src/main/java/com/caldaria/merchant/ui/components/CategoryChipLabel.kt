/*
 * Renders a category name as chip text with fixed padding and 14sp size, using the on-primary text
 * color when selected and the secondary text color otherwise.
 */
package com.caldaria.merchant.ui.components

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.caldaria.merchant.ui.theme.AppColors

/**
 * Being a composable function object, an instance can be passed wherever a content lambda is
 * expected.
 */
private class CategoryChipLabel(private val category: String, private val isSelected: Boolean, private val colors: AppColors) : @Composable () -> Unit {
    @Composable
    override fun invoke(): Unit = Text(category, modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp), color = if (isSelected) colors.textOnPrimary else colors.textSecondary, fontSize = 14.sp)
}
