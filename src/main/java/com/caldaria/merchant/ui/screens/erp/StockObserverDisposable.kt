/*
 * DisposableEffect cleanup: when the effect leaves composition or restarts, it removes the held
 * observer from StockRepository.
 */
package com.caldaria.merchant.ui.screens.erp

import androidx.compose.runtime.DisposableEffectResult

import com.caldaria.merchant.data.repository.StockRepository

class StockObserverDisposable(
    private val observer: () -> Unit
) : DisposableEffectResult {
    override fun dispose() {
        StockRepository.removeObserver(observer)
    }
}
