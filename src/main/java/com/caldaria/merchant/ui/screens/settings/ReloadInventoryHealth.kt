/*
 * Wraps an inventory health reload as a no-argument callback. It holds the scope, states and
 * reservation texts so that each invoke calls load with the same arguments.
 */
package com.caldaria.merchant.ui.screens.settings

import androidx.compose.runtime.MutableState

import com.caldaria.merchant.data.api.InventoryHealthResult

import kotlinx.coroutines.CoroutineScope

/**
 * ErrorCardItem uses this as the error card's retry action.
 */
internal class ReloadInventoryHealth(
    private val scope: CoroutineScope,
    private val loading: MutableState<Boolean>,
    private val reservationTitle: String,
    private val reservationDetail: String,
    private val health: MutableState<InventoryHealthResult?>,
    private val error: MutableState<String?>
) : (() -> Unit) {
    override fun invoke() {
        load(scope, loading, reservationTitle, reservationDetail, health, error)
    }
}
