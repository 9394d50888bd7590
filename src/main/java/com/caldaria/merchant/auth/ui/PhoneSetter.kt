/*
 * Adapts setPhone into a one-argument string callback by passing each new value with the held
 * phone state.
 */
package com.caldaria.merchant.auth.ui

import androidx.compose.runtime.MutableState

internal class PhoneSetter internal constructor(
    private val phoneDelegate: MutableState<String>
) : Function1<String, Unit> {
    override fun invoke(value: String) {
        setPhone(phoneDelegate, value)
    }
}
