/*
 * Callback that stores shelf life as raw text; nothing here checks that it is numeric, so empty
 * input is kept.
 */
package com.caldaria.merchant.ui.components.product

import androidx.compose.runtime.MutableState

@Suppress("DuplicatedCode")
internal class ShelfLifeSetter(private val shelfLifeMonths: MutableState<String>) : Function1<String, Unit> {
    override fun invoke(value: String) {
        shelfLifeMonths.value = value
    }
}
