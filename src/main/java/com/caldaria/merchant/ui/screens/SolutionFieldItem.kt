/*
 * Binds a two-line text field to the shared solution state, writing every edit back through a
 * lambda remembered once.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

private class SolutionFieldItem(
    private val solution: MutableState<String>
) {
    @Composable
    fun LazyItemScope.Content() {
        CompactField(solution.value, remember<(String) -> Unit> { { solution.value = it } }, "农事与处置建议", "防治时机、田间管理和注意事项", minLines = 2)
    }
}
