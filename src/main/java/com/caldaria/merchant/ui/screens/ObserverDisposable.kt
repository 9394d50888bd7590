/*
 * Effect cleanup that unregisters the given observer from AgriServiceRepository when the
 * DisposableEffect is disposed.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.DisposableEffectResult

import com.caldaria.merchant.data.repository.AgriServiceRepository

class ObserverDisposable(private val observer: () -> Unit) : DisposableEffectResult {
    override fun dispose() {
        AgriServiceRepository.removeObserver(observer)
    }
}
