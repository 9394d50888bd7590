/*
 * Sets the first value of a keyed pair in a state-held map to the quantity, keeping the existing
 * second value or using the product's price for a new key.
 */
package com.caldaria.merchant.ui.components

import androidx.compose.runtime.MutableState
import com.caldaria.merchant.data.model.Product

class QuantityChangeAction(private val key: String, private val product: Product, private val selected: MutableState<Map<String, Pair<Double, Double>>>) : (Double) -> Unit {
    /**
     * Example: absent key, product price 4.5, quantity 3.0 stores (3.0, 4.5); the map is copied
     * and reassigned, not mutated.
     */
    override fun invoke(quantity: Double): Unit = readSelected(selected).get(key).let { entry: Pair<Double, Double>? ->
        selected.value = readSelected(selected).toMutableMap().also { map: MutableMap<String, Pair<Double, Double>> ->
            return@also map.set(this.key, quantity to if (entry != null) entry.second else product.price)
        }
    }
}
