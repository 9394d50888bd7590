/*
 * Saves the customer VIP enabled toggle through the repository inside a coroutine and reports a
 * failed save in a snackbar. The shared saving flag is checked before launching, set when the
 * coroutine runs and cleared after the save and any error snackbar.
 */
package com.caldaria.merchant.ui.screens

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.caldaria.merchant.R
import com.caldaria.merchant.data.model.CustomerVipSettings
import com.caldaria.merchant.data.repository.CustomerVipSettingsRepository
import com.caldaria.merchant.ui.viewmodel.ShopInfoUiState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class VipSettingsToggleHandler(
    private val scope: CoroutineScope,
    private val uiState: State<ShopInfoUiState>,
    private val isSavingVipSettings: MutableState<Boolean>,
    private val vipSettings: State<CustomerVipSettings>,
    private val snackbarHostState: SnackbarHostState,
    private val context: Context,
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        // Ignores the toggle when editing is not allowed or a save is already marked as running.
        if (!uiState.value.canEditShop || isSavingVipSettings.value) return
        scope.launch {
            isSavingVipSettings.value = true
            // Only enabled changes; every other field keeps its current value.
            val nextSettings = vipSettings.value.copy(enabled = enabled)
            val result = CustomerVipSettingsRepository.save(nextSettings)
            // Falls back to the localized message when the error has none.
            result.exceptionOrNull()?.let { error ->
                snackbarHostState.showSnackbar(
                    error.message ?: context.getString(R.string.customer_vip_save_failed),
                )
            }
            isSavingVipSettings.value = false
        }
    }
}
