/*
 * Acts as a lazy-list item that shows the follow-up date row. The row reads the current millis
 * from shared state and writes new picks back through a handler on that same state.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class NextFollowUpDateItem(
    private val nextFollowUpAt: MutableState<Long?>
) : @Composable LazyItemScope.() -> Unit {
    @Composable
    override fun LazyItemScope.invoke() {
        FollowUpDateRow(
            selectedMillis = nextFollowUpAt.value,
            onSelected = NextFollowUpDateHandler(nextFollowUpAt)
        )
    }
}
