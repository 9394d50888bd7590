package com.caldaria.merchant.ui.navigation

import androidx.navigation.NavOptionsBuilder

// Clears the whole back stack, including the start destination.
internal object ShopSetupNavOptions : (NavOptionsBuilder) -> Unit {
    /**
     * Popping runs before the new destination is pushed, so it becomes the only entry.
     */
    override fun invoke(opts: NavOptionsBuilder) { opts.popUpTo(0) { inclusive = true } }
}
