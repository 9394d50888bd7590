/*
 * Pop-up rule that also removes the destination named as the pop target.
 */
package com.caldaria.merchant.ui.navigation

import androidx.navigation.PopUpToBuilder

internal object PopUpToInclusive : Function1<PopUpToBuilder, Unit> {
    override fun invoke(popUpTo: PopUpToBuilder) {
        popUpTo.inclusive = true
    }
}
