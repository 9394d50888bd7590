/*
 * Supplies a fresh MutableState set to false, so the profit view starts hidden.
 */
package com.caldaria.merchant.ui.components

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object ShowProfitStateInit : Function0<MutableState<Boolean>> {
    override fun invoke(): MutableState<Boolean> = mutableStateOf(false)
}
