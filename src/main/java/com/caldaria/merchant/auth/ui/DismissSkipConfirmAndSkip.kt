/*
 * Returns a callback that closes the skip confirmation dialog first, then invokes the given skip
 * action.
 */
package com.caldaria.merchant.auth.ui

import androidx.compose.runtime.MutableState

private fun dismissSkipConfirmAndSkip(
    showSkipConfirmDialog: MutableState<Boolean>,
    onSkip: () -> Unit
): () -> Unit {
    return {
        showSkipConfirmDialog.value = false
        onSkip()
    }
}
