/*
 * A one-argument callback that keeps only digits and dots before storing the text in the weight
 * state, so "2,5kg" becomes "25".
 */
package com.caldaria.merchant.ui.components.product

import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Lambda

internal class WeightFilter(
    private val inputWeightDelegate: MutableState<String>,
) : Lambda<Unit>(1), Function1<String, Unit> {
    override fun invoke(it: String) {
        val next = it.filter { char -> char.isDigit() || char == '.' }
        setInputWeightState(inputWeightDelegate, next)
    }
}
