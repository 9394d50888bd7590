/*
 * Returns a callback that closes the skip confirmation dialog by setting the shared flag to false.
 */
package com.caldaria.merchant.auth.ui

import androidx.compose.runtime.MutableState

@Suppress("NOTHING_TO_INLINE")
private inline fun dismissSkipConfirm(showSkipConfirmDialog: MutableState<Boolean>): () -> Unit {
    return {
        showSkipConfirmDialog.value = false
    }
}
