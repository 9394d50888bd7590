/*
 * Builds a tab's title text, styled from the shared selected-tab state. The tab whose index
 * matches is drawn bold in the primary color, and other tabs use normal weight with the secondary
 * text color, all at 16sp.
 */
package com.caldaria.merchant.ui.components

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.caldaria.merchant.ui.theme.AppColors

internal fun productSelectionTabTitle(
    index: Int,
    colors: AppColors,
    title: String,
    selectedTabIndex: MutableState<Int>
): @Composable () -> Unit {
    return {
        val isSelected = productSelectionSelectedTabIndex(selectedTabIndex) == index
        Text(
            text = title,
            color = if (isSelected) colors.primary else colors.textSecondary,
            fontSize = 16.sp,
            fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal
        )
    }
}
