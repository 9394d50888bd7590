/*
 * Observer callback that launches a coroutine in the given scope each time it fires, and that
 * coroutine bumps the shared refresh counter through productRefresh.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class ProductObserver(
    private val refreshScope: CoroutineScope,
    private val refreshTrigger: MutableState<Int>
) : () -> Unit {
    override fun invoke() {
        refreshScope.launch {
            productRefresh(refreshTrigger)
        }
    }
}
