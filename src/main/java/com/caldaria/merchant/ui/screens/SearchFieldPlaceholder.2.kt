/*
 * Search field placeholder that picks its string resource from the selected tab index in shared
 * state.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import com.caldaria.merchant.R

/** 搜索框 placeholder — 根据 tab 选择提示词不同 */
private class SearchFieldPlaceholder(
    private val selectedTabIndex: MutableState<Int>
) {
    @Composable
    operator fun invoke() {
        // Index 0 uses stock_search_product, and every other index, for example 1, uses
        // stock_search_hint.
        Text(
            text = stringResource(
                if (selectedTabIndex.value == 0) R.string.stock_search_product
                else R.string.stock_search_hint
            )
        )
    }
}
