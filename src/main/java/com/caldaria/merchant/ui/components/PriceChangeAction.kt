/*
 * Replaces the second value of a keyed pair in a state-held map, keeping the first value, or 0.0
 * when the key is absent.
 */
package com.caldaria.merchant.ui.components

import androidx.compose.runtime.MutableState

class PriceChangeAction(private val key: String, private val selected: MutableState<Map<String, Pair<Double, Double>>>) : (Double) -> Unit {
    /**
     * Example: (2.0, 5.0) with price 7.0 becomes (2.0, 7.0); a new map is assigned so state
     * observers see it.
     */
    override fun invoke(price: Double): Unit = readSelected(selected).get(key).let { entry: Pair<Double, Double>? ->
        selected.value = readSelected(selected).toMutableMap().also { m: MutableMap<String, Pair<Double, Double>> ->
            return@also m.set(key, (if (entry != null) entry.first else 0.0) to price)
        }
    }
}
