/*
 * Unregisters the given observer from ProductRepository when the owning disposable effect leaves
 * composition, ending change notifications.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import com.caldaria.merchant.data.repository.ProductRepository

private class RepositoryObserverDisposer(
    private val observer: Function0<Unit>
) : DisposableEffectResult {
    override fun dispose() {
        ProductRepository.removeObserver(observer)
    }
}
