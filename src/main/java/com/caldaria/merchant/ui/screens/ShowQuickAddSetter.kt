/*
 * A no-argument callback that always calls setShowQuickAdd with true on the held state.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState

internal class ShowQuickAddSetter(private val showQuickAddDelegate: MutableState<Boolean>) : () -> Unit {
    override fun invoke() = setShowQuickAdd(showQuickAddDelegate, true)
}
