/*
 * Renders a two-line solution field inside a lazy list item, bound to the caller's MutableState so
 * each edit replaces the stored text.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
private fun LazyItemScope.SolutionFieldItem(solutionDelegate: MutableState<String>) {
    CompactField(
        value = solutionDelegate.value,
        onValueChange = { solutionDelegate.value = it },
        label = "\u540e\u7eed\u65b9\u6848",
        placeholder = "\u9700\u8981\u8c03\u6574\u7684\u7528\u836f\u6216\u7ba1\u7406\u65b9\u6848",
        minLines = 2
    )
}
