/*
 * Builds a lazy-list item that shows the error message in a card. Its retry action reruns the
 * inventory health load with the same scope, states and reservation texts.
 */
package com.caldaria.merchant.ui.screens.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.caldaria.merchant.data.api.InventoryHealthResult

import kotlinx.coroutines.CoroutineScope

/**
 * A new ReloadInventoryHealth is built on each composition of this item, and it passes these same
 * states and texts to load.
 */
internal fun ErrorCardItem(
    errorMessage: String,
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    reservationTitle: String,
    reservationDetail: String,
    health: MutableState<InventoryHealthResult?>,
    error: MutableState<String?>
): @Composable LazyItemScope.() -> Unit = {
        GovernanceErrorCard(
            message = errorMessage,
            onRetry = ReloadInventoryHealth(scope, loading, reservationTitle, reservationDetail, health, error)
        )
}
