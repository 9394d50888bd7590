/*
 * Renders one Tab per title and binds the selection to a shared index: clicking a tab writes its
 * index, and the selected title is bold.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight

/**
 * TabRow 内部渲染 Lambda
 */
private class StockAlertTabRowContent(
    private val tabs: List<String>,
    private val selectedTabIndex: MutableState<Int>
) {
    @Composable
    operator fun invoke() {
        // Selection and bold both compare the shared index to the tab's position; with index 1,
        // the second title is selected and bold, and clicking the first tab sets 0.
        tabs.forEachIndexed { index, title ->
            Tab(
                selected = selectedTabIndex.value == index,
                onClick = { selectedTabIndex.value = index },
                text = {
                    Text(
                        text = title,
                        fontWeight = if (selectedTabIndex.value == index) FontWeight.Bold else FontWeight.Normal
                    )
                }
            )
        }
    }
}
