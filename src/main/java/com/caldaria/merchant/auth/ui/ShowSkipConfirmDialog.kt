/*
 * Returns a callback that opens the skip confirmation dialog by setting the shared flag to true.
 */
package com.caldaria.merchant.auth.ui

import androidx.compose.runtime.MutableState

@Suppress("NOTHING_TO_INLINE")
private inline fun showSkipConfirmDialog(showSkipConfirmDialog: MutableState<Boolean>): () -> Unit {
    return {
        showSkipConfirmDialog.value = true
    }
}
