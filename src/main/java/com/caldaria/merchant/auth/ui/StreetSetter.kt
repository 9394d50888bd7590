/*
 * Adapts setStreet into a one-argument string callback by passing each new value with the held
 * street state.
 */
package com.caldaria.merchant.auth.ui

import androidx.compose.runtime.MutableState

internal class StreetSetter internal constructor(
    private val streetDelegate: MutableState<String>
) : Function1<String, Unit> {
    override fun invoke(value: String) {
        setStreet(streetDelegate, value)
    }
}
