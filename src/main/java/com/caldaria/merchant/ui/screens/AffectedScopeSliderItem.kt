/*
 * Renders a lazy-list item whose slider reads and writes one shared integer percent state.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember

private class AffectedScopeSliderItem(
    private val affectedPercent: MutableIntState
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        val percent = affectedPercent.intValue
        // The setter is remembered, so each recomposition passes the slider the same callback.
        AffectedScopeSlider(
            percent,
            remember { { value: Int -> affectedPercent.intValue = value } }
        )
    }
}
