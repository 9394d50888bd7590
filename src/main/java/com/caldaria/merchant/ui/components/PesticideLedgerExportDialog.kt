/*
 * Lets the user choose a ledger period from radio rows and passes it to onExport from the confirm
 * button. The selection lives in one remembered state holder that the rows write and the export
 * action receives. Rows follow the declaration order of PesticideLedgerPeriod's entries, each
 * labelled by pesticideLedgerPeriodLabel. The button's icon-and-text content is a shared top-level
 * lambda.
 */
package com.caldaria.merchant.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.caldaria.merchant.R
import com.caldaria.merchant.utils.PesticideLedgerPeriod

/** Picks the period of the pesticide sales ledger to export; this month is chosen first. */
@Composable
fun PesticideLedgerExportDialog(
    onDismiss: () -> Unit,
    onExport: (PesticideLedgerPeriod) -> Unit
) {
    // Held with remember only, so a recreated dialog starts again at this month.
    val selectedPeriod = remember { mutableStateOf(PesticideLedgerPeriod.THIS_MONTH) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("导出农药经营台账") },
        text = {
            Column {
                // One row per entry in declaration order, so reordering the entries reorders the
                // choices.
                PesticideLedgerPeriod.entries.forEach { period ->
                    Row(
                        modifier = Modifier.selectable(
                            selected = period == selectedPeriod.value,
                            onClick = { selectedPeriod.value = period }
                        ),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The row and the radio button both set the selection, so tapping the
                        // label works the same as tapping the circle.
                        RadioButton(selected = period == selectedPeriod.value, onClick = { selectedPeriod.value = period })
                        Text(pesticideLedgerPeriodLabel(period))
                    }
                }
            }
        },
        confirmButton = {
            Button(
                onClick = remember(onExport) { PesticideLedgerExportAction(onExport, selectedPeriod) },
                content = PesticideLedgerExportButtonContent
            )
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } }
    )
}

/**
 * The when is an expression with no else branch, so a new period will not compile until it gets a
 * label here.
 */
private fun pesticideLedgerPeriodLabel(period: PesticideLedgerPeriod): String = when (period) {
    PesticideLedgerPeriod.THIS_MONTH -> "本月"
    PesticideLedgerPeriod.THIS_YEAR -> "今年"
    PesticideLedgerPeriod.LAST_TWO_YEARS -> "近两年"
    PesticideLedgerPeriod.ALL -> "全部"
}

/**
 * Content of the export button. The icon has no content description because the bold text beside
 * it already names the action; an unspecified tint keeps the drawable's own colours.
 */
private val PesticideLedgerExportButtonContent: @Composable RowScope.() -> Unit = {
    Icon(
        painter = hejiPainter(id = R.drawable.heji_utility_save),
        contentDescription = null,
        modifier = Modifier.size(21.dp),
        tint = Color.Unspecified
    )
    Spacer(modifier = Modifier.width(6.dp))
    Text(text = stringResource(id = R.string.pesticide_ledger_export_action), fontWeight = FontWeight.Bold)
}
