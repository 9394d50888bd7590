/*
 * Renders a lazy-list item with a single text field for the preliminary diagnosis, bound to one
 * shared string state.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

private class DiagnosisFieldItem(
    private val diagnosis: MutableState<String>
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        val s = diagnosis.value
        // No minLines is passed, so this field keeps CompactField's default line count.
        CompactField(
            s,
            remember { { value: String -> diagnosis.value = value } },
            "初步判断",
            "例如：玉米螟"
        )
    }
}
