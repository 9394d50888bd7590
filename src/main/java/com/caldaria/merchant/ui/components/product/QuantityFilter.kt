/*
 * A one-argument callback that drops every non-digit character from the incoming text, so "1a2"
 * becomes "12", then stores the result through setQuantityState.
 */
package com.caldaria.merchant.ui.components.product

import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Lambda

internal class QuantityFilter(
    private val quantityDelegate: MutableState<String>,
) : Lambda<Unit>(1), Function1<String, Unit> {
    override fun invoke(it: String) {
        val next = it.filter(Char::isDigit)
        setQuantityState(quantityDelegate, next)
    }
}
