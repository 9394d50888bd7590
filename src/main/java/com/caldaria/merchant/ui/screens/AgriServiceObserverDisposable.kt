/*
 * Cleanup result for a DisposableEffect: when the effect leaves composition, it removes the given
 * observer from AgriServiceRepository.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import com.caldaria.merchant.data.repository.AgriServiceRepository

class AgriServiceObserverDisposable(
    private val observer: () -> Unit
) : DisposableEffectResult {
    override fun dispose() {
        AgriServiceRepository.removeObserver(observer)
    }
}
