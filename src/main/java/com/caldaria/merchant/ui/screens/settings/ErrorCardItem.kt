package com.caldaria.merchant.ui.screens.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.caldaria.merchant.data.api.InventoryHealthResult

import kotlinx.coroutines.CoroutineScope

/**
 * Error entry in the health list. Retry reruns the same load with the same states.
 */
private class ErrorCardItem(
    private val errorMessage: String,
    private val scope: CoroutineScope,
    private val loading: MutableState<Boolean>,
    private val reservationTitle: String,
    private val reservationDetail: String,
    private val health: MutableState<InventoryHealthResult?>,
    private val error: MutableState<String?>
) : @Composable (LazyItemScope.() -> Unit) {
    @Composable
    override fun invoke(itemScope: LazyItemScope) {
        GovernanceErrorCard(
            errorMessage = errorMessage,
            onRetry = ReloadInventoryHealth(scope, loading, reservationTitle, reservationDetail, health, error)
        )
    }
}
