/*
 * Dispose result that saves delivery repository data when the owning effect leaves composition.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import com.caldaria.merchant.data.repository.DeliveryRepository

class SaveDeliveryDataOnDispose : DisposableEffectResult {
    override fun dispose() {
        DeliveryRepository.saveData()
    }
}
