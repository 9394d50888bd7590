/*
 * Pins the input filters behind the price, weight and quantity fields: each is built around a
 * mutable state and, when called with the new text, decides whether and how that text reaches the
 * state.
 */
package com.caldaria.merchant.ui.components

import androidx.compose.runtime.mutableStateOf
import com.caldaria.merchant.ui.components.product.QuantityFilter
import com.caldaria.merchant.ui.components.product.WeightFilter
import org.junit.Assert.assertEquals
import org.junit.Test

class InputFilterRulesTest {
    @Test
    fun priceTakesDigitsWithOneDecimalPointAndKeepsTheLastGoodValueOtherwise() {
        val price = mutableStateOf("")
        val onPriceChange = PriceChangeHandler(price)
        onPriceChange("12.")
        assertEquals("12.", price.value)
        onPriceChange("12.5")
        assertEquals("12.5", price.value)
        // A second point, a minus sign or a letter each leaves the value at 12.5 rather than
        // clearing it.
        onPriceChange("12.5.1")
        onPriceChange("-3")
        onPriceChange("12a")
        assertEquals("12.5", price.value)
        onPriceChange("")
        assertEquals("", price.value)
    }

    @Test
    fun weightKeepsOnlyDigitsAndThePoint() {
        val weight = mutableStateOf("")
        // Unlike the price handler, the weight filter strips the unit text instead of refusing the
        // whole edit.
        WeightFilter(weight)("12.5公斤")
        assertEquals("12.5", weight.value)
    }

    @Test
    fun quantityIsWholeUnits() {
        val typed = mutableStateOf("3")
        // The stock-in field strips what is not a digit ...
        QuantityFilter(typed)("1,5袋")
        assertEquals("15", typed.value)
        // ... while the order line field refuses the whole edit.
        val line = mutableStateOf("3")
        QuantityInputLambda(line)("3.5")
        assertEquals("3", line.value)
        QuantityInputLambda(line)("")
        assertEquals("", line.value)
    }
}
