/*
 * Clears the shared confirm item when invoked, dropping the pending restore choice without
 * restoring anything.
 */
package com.caldaria.merchant.ui.screens.settings

import androidx.compose.runtime.MutableState
import com.caldaria.merchant.data.api.RecycleBinItem

internal class RecycleBinCancelAction(
    private val confirm: MutableState<RecycleBinItem?>,
) : () -> Unit {
    override fun invoke() {
        setConfirm(confirm, null)
    }
}
