/*
 * Pop-up rule that also removes the target destination itself.
 */
package com.caldaria.merchant.ui.screens.task

import androidx.navigation.PopUpToBuilder

internal object PopUpToInclusive : (PopUpToBuilder) -> Unit {

    override fun invoke(builder: PopUpToBuilder) {
        builder.inclusive = true
    }
}
