/*
 * Callback that stores the reason text unchanged in shared state, so each call replaces the
 * previous reason.
 */
package com.caldaria.merchant.ui.components.product

import androidx.compose.runtime.MutableState

@Suppress("DuplicatedCode")
internal class ReasonSetter(private val reason: MutableState<String>) : Function1<String, Unit> {
    override fun invoke(value: String) {
        reason.value = value
    }
}
