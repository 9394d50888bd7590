/*
 * Stores typed price text only when it is digits with at most one dot: "12." passes, but "1.2.3"
 * is ignored.
 */
package com.caldaria.merchant.ui.components

import androidx.compose.runtime.MutableState
import kotlin.text.Regex

internal class PriceInputLambda(private val price: MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) {
        if (it.isEmpty() || it.matches(Regex("^\\d*\\.?\\d*$"))) {
            price.value = it
        }
    }
}
