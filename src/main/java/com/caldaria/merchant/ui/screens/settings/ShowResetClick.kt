/*
 * No-argument click handler that sets the shared showReset state to true through setShowReset.
 */
package com.caldaria.merchant.ui.screens.settings

import androidx.compose.runtime.MutableState

internal class ShowResetClick(private val showReset: MutableState<Boolean>) : Function0<Unit> {
    override fun invoke() {
        setShowReset(showReset, true)
    }
}
