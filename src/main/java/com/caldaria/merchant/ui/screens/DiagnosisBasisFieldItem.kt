/*
 * Renders a lazy-list item with a two-line text field that reads its text from one shared string
 * state and writes edits back to it.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

private class DiagnosisBasisFieldItem(
    private val diagnosisBasis: MutableState<String>
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        val s = diagnosisBasis.value
        // The setter is remembered once, so recompositions pass the same callback.
        CompactField(
            s,
            remember { { value: String -> diagnosisBasis.value = value } },
            "诊断依据",
            "发生部位、典型症状、天气或田间调查依据",
            minLines = 2
        )
    }
}
