/*
 * Compose disposal result that unregisters four callbacks when the effect leaves composition. The
 * callbacks come from the stock-out, stock, product and purchase-batch repositories. Each
 * removeObserver call receives the function instance passed in here, so callers must supply the
 * same instances they registered.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.DisposableEffectResult

import com.caldaria.merchant.data.repository.ProductRepository
import com.caldaria.merchant.data.repository.PurchaseBatchRepository
import com.caldaria.merchant.data.repository.StockOutRepository
import com.caldaria.merchant.data.repository.StockRepository

class ObserverDisposer(
    private val stockOutObserver: () -> Unit,
    private val stockObserver: () -> Unit,
    private val productObserver: () -> Unit,
    private val batchObserver: () -> Unit
) : DisposableEffectResult {
    override fun dispose() {
        StockOutRepository.removeObserver(stockOutObserver)
        StockRepository.removeObserver(stockObserver)
        ProductRepository.removeObserver(productObserver)
        PurchaseBatchRepository.removeObserver(batchObserver)
    }
}
