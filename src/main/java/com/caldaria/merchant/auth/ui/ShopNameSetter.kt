/*
 * Adapts setShopName into a one-argument string callback by passing each new value with the held
 * state.
 */
package com.caldaria.merchant.auth.ui

import androidx.compose.runtime.MutableState

internal class ShopNameSetter internal constructor(
    private val shopNameDelegate: MutableState<String>
) : Function1<String, Unit> {
    override fun invoke(value: String) {
        setShopName(shopNameDelegate, value)
    }
}
