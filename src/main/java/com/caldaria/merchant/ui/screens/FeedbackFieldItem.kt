/*
 * Renders a two-line feedback field inside a lazy list item, bound to the caller's MutableState so
 * each edit replaces the stored value.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
private fun LazyItemScope.FeedbackFieldItem(feedbackDelegate: MutableState<String>) {
    CompactField(
        value = feedbackDelegate.value,
        onValueChange = { feedbackDelegate.value = it },
        label = "\u5ba2\u6237\u53cd\u9988",
        placeholder = "\u5ba2\u6237\u5b9e\u9645\u4f7f\u7528\u60c5\u51b5\u548c\u6548\u679c\u53cd\u9988",
        minLines = 2
    )
}
