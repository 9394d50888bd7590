/*
 * Navigation option that pops the back stack up to id 0, applying PopUpToInclusive.
 */
package com.caldaria.merchant.ui.screens.task

import androidx.navigation.NavOptionsBuilder

internal object NavigateToLoginOptions : (NavOptionsBuilder) -> Unit {

    override fun invoke(builder: NavOptionsBuilder) {
        builder.popUpTo(0, PopUpToInclusive)
    }
}
