/*
 * Zero-argument callback that marks one warehouse as pending disabling by writing it into the
 * shared Compose state it was given.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState
import com.caldaria.merchant.data.model.Warehouse
import kotlin.jvm.internal.Lambda

private class DisableWarehouseAction(
    private val warehouse: Warehouse,
    private val disabling: MutableState<Warehouse?>
) : Lambda<Unit>(0), Function0<Unit> {
    override fun invoke() {
        setDisablingWarehouse(disabling, warehouse)
    }
}
