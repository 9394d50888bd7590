/*
 * Builds a change handler that copies each new text into the given production-date-or-lot state
 * without any filtering.
 */
package com.caldaria.merchant.ui.components.product

import androidx.compose.runtime.MutableState

@Suppress("FunctionName")
private fun ProductionDateOrLotChange(productionDateOrLot: MutableState<String>): (String) -> Unit =
    { productionDateOrLot.value = it }
