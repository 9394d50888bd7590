/*
 * Zero-argument callback that marks one warehouse as being edited by writing it into the shared
 * Compose state it was given.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState
import com.caldaria.merchant.data.model.Warehouse
import kotlin.jvm.internal.Lambda

private class EditWarehouseAction(
    private val warehouse: Warehouse,
    private val editing: MutableState<Warehouse?>
) : Lambda<Unit>(0), Function0<Unit> {
    override fun invoke() {
        setEditingWarehouse(editing, warehouse)
    }
}
