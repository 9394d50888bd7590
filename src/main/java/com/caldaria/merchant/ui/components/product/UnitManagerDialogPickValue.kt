/*
 * Click handler that puts one value into edit mode by passing it both to unitManagerDialogLambda19
 * with editingValue and to unitManagerDialogLambda16 with input.
 */
package com.caldaria.merchant.ui.components.product

import androidx.compose.runtime.MutableState

// untuk pick value dan isi ke input
internal class UnitManagerDialogPickValue(
    private val value: String,
    private val editingValue: MutableState<String?>,
    private val input: MutableState<String>
) : Function0<Unit> {
    override operator fun invoke() {
        unitManagerDialogLambda19(editingValue, value)
        unitManagerDialogLambda16(input, value)
    }
}
