/*
 * Shows a Material 3 date picker dialog with a title line above a calendar-only picker, tinted
 * with one green accent. Picking a day and pressing confirm passes the selected date in UTC epoch
 * milliseconds to onDateSelected. Confirm does not call onDismiss, so the caller closes the dialog
 * itself. Cancel and outside taps call onDismiss.
 */
package com.caldaria.merchant.ui.components

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDefaults
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.caldaria.merchant.R
import com.caldaria.merchant.utils.appString

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HejiDatePickerDialog(
    initialDateMillis: Long? = null,
    title: String = appString(R.string.auto_l10n_8be21651e360),
    onDismiss: () -> Unit,
    onDateSelected: (Long) -> Unit
) {
    // Kept across recompositions; a null initialDateMillis opens with no day selected.
    val state = androidx.compose.material3.rememberDatePickerState(
        initialSelectedDateMillis = initialDateMillis
    )
    val primary = Color(0xFF0E8A72)
    val colors = DatePickerDefaults.colors(
        currentYearContentColor = primary,
        selectedYearContainerColor = primary,
        selectedDayContainerColor = primary,
        todayDateBorderColor = primary
    )

    // Pressing confirm with no day selected does nothing and leaves the dialog open.
    DatePickerDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = {
                    state.selectedDateMillis?.let(onDateSelected)
                }
            ) {
                Text(appString(R.string.confirm), color = primary)
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(appString(R.string.cancel)) }
        }
    ) {
        Text(
            text = title,
            color = Color(0xFF183B32),
            modifier = Modifier.padding(start = 24.dp, top = 16.dp)
        )
        // Hiding the mode toggle keeps the picker in calendar mode with no text input.
        DatePicker(
            state = state,
            showModeToggle = false,
            colors = colors
        )
    }
}
