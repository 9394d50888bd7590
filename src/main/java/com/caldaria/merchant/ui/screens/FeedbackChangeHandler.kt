/*
 * Builds a callback that writes each new feedback string into the shared state.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState

private fun FeedbackChangeHandler(feedbackDelegate: MutableState<String>): (String) -> Unit = {
    feedbackDelegate.value = it
}
