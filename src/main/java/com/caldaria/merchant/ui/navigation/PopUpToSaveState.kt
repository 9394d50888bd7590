/*
 * Pop-up rule that saves the state of popped entries for later restoring.
 */
package com.caldaria.merchant.ui.navigation

import androidx.navigation.PopUpToBuilder

internal object PopUpToSaveState : Function1<PopUpToBuilder, Unit> {
    override fun invoke(popUpTo: PopUpToBuilder) {
        popUpTo.saveState = true
    }
}
