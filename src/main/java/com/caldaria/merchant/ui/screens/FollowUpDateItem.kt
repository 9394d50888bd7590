/*
 * Connects a follow-up date row to a Long? state, so null can be stored and handed to the row
 * unchanged; each change replaces it.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

private class FollowUpDateItem(
    private val followUpAt: MutableState<Long?>
) {
    @Composable
    fun LazyItemScope.Content() {
        FollowUpDateRow(
            followUpAt = followUpAt.value,
            onFollowUpAtChange = { followUpAt.value = it }
        )
    }
}
