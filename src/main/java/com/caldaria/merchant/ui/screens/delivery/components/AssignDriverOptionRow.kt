/*
 * Draws one selectable row for a named driver in a driver-assignment list, with a radio button, a
 * delivery-role icon, the name and a caption. The row keeps no state of its own. It is selected
 * when the caller's selectedDriver matches driverName, and a tap sends driverName back through
 * onDriverChange, so the radio only moves after the caller stores that value and recomposes.
 */
package com.caldaria.merchant.ui.screens.delivery.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.caldaria.merchant.R
import com.caldaria.merchant.ui.components.hejiPainter
import com.caldaria.merchant.ui.theme.AppColors
import com.caldaria.merchant.utils.appString

@Composable
fun AssignDriverOptionRow(selectedDriver: String, driverName: String, onDriverChange: (String) -> Unit, colors: AppColors) {
    // Kept existing driver options
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Selection is exact string equality, so with selectedDriver "A" only the row whose
        // driverName is "A" shows selected, and duplicate names would both show selected.
        RadioButton(
            selected = selectedDriver == driverName,
            onClick = { onDriverChange(driverName) },
            colors = RadioButtonDefaults.colors(selectedColor = colors.primary)
        )
        Spacer(Modifier.width(12.dp))
        // Color.Unspecified leaves the drawable's own colours untinted.
        Icon(
            painter = hejiPainter(R.drawable.heji_role_delivery),
            contentDescription = appString(R.string.staff_role_delivery),
            modifier = Modifier.size(40.dp),
            tint = Color.Unspecified
        )
        Spacer(Modifier.width(12.dp))
        Column {
            Text(driverName, color = colors.textPrimary, fontWeight = FontWeight.Medium, style = MaterialTheme.typography.bodyLarge)
            // The caption is one fixed resource string, identical on every driver row.
            Text(appString(R.string.auto_l10n_c172bf0736e3), color = colors.textTertiary, fontSize = 12.sp)
        }
    }
}
