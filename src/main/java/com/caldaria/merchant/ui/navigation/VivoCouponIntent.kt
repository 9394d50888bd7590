package com.caldaria.merchant.ui.navigation

import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Set by the heji://vivo-trial link; MainNavigation opens the subscription route and clears it.
 */
object VivoCouponIntent {
    val pending = MutableStateFlow(false)
}
