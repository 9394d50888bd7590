package com.caldaria.merchant.ui.navigation

import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Set by the heji://vivo-trial link; the main navigation opens the subscription screen and clears it.
 */
object VivoCouponIntent {
    val pending = MutableStateFlow(false)
}
