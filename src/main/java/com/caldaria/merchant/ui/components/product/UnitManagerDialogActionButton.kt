/*
 * Renders the dialog's confirm button, enabled only while unitManagerDialogLambda15(input) is not
 * blank, and draws its icon with UnitManagerDialogSaveIcon from the same editingValue state. A
 * click adds when unitManagerDialogLambda18(editingValue) is null and edits otherwise, then passes
 * "" for input to unitManagerDialogLambda16.
 */
package com.caldaria.merchant.ui.components.product

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class UnitManagerDialogActionButton(private val onEdit: Function2<String, String, Unit>, private val onAdd: Function1<String, Unit>, private val input: MutableState<String>, private val editingValue: MutableState<String?>) {

    @Composable
    operator fun invoke() {
        IconButton(
            enabled = unitManagerDialogLambda15(input).isNotBlank(),
            onClick = remember(onEdit, onAdd) {
                {
                    val oldValue = unitManagerDialogLambda18(editingValue)
                    val addValue = unitManagerDialogLambda15(input)

                    if (oldValue == null) {
                        onAdd(addValue)
                        unitManagerDialogLambda16(input, "")
                    } else {
                        // Edit mode passes the old value first, then the new one, and resets
                        // editingValue to null so that the next click adds.
                        onEdit(oldValue, addValue)
                        unitManagerDialogLambda19(editingValue, null)
                        unitManagerDialogLambda16(input, "")
                    }
                }
            },
            content = { UnitManagerDialogSaveIcon(editingValue)() }
        )
    }
}
