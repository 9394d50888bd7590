package com.caldaria.merchant.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.caldaria.merchant.R
import com.caldaria.merchant.ui.theme.AppColors
import com.caldaria.merchant.utils.appString

// Draws one editable receipt line as a card with its fields and a delete button.
@Composable
private fun ReceiptLineEditor(
    line: ReceiptDraftLine,
    onChange: ((ReceiptDraftLine) -> ReceiptDraftLine) -> Unit,
    onDelete: () -> Unit,
    colors: AppColors
) {
    Card(shape = RoundedCornerShape(18.dp), colors = CardDefaults.cardColors(colors.cardBackground)) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    appString(R.string.auto_l10n_7d96fb37fb5b),
                    modifier = Modifier.weight(1f),
                    color = colors.info,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold
                )
                // Removal is left entirely to the caller. This card holds no state of its own.
                IconButton(onClick = onDelete) { Icon(Icons.Default.Delete, null) }
            }
            // onChange receives a transform of the current line rather than a finished line, so
            // each edit applies to the state the caller holds, not to the `line` captured at this
            // composition. Keying remember on onChange keeps the same lambda across recompositions
            // until onChange changes. Editing the name, specification or unit also sets id to
            // null, so a line whose descriptive text changed no longer carries its earlier id.
            OutlinedTextField(
                value = line.productName,
                onValueChange = remember(onChange) {
                    { value: String -> onChange { it.copy(productName = value, id = null) } }
                },
                modifier = Modifier.fillMaxWidth(),
                label = { Text(appString(R.string.auto_l10n_1bb88b8a9d61)) },
                singleLine = true,
                colors = receiptFieldColors(colors)
            )
            // Weights 1.25 to 0.75 give specification five eighths of the row and unit three
            // eighths, after the 8 dp gap.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                OutlinedTextField(
                    value = line.specification,
                    onValueChange = remember(onChange) {
                        { value: String -> onChange { it.copy(specification = value, id = null) } }
                    },
                    modifier = Modifier.weight(1.25f),
                    label = { Text(appString(R.string.auto_l10n_a23f6d06b703)) },
                    singleLine = true,
                    colors = receiptFieldColors(colors)
                )
                OutlinedTextField(
                    value = line.unit,
                    onValueChange = remember(onChange) {
                        { value: String -> onChange { it.copy(unit = value, id = null) } }
                    },
                    modifier = Modifier.weight(0.75f),
                    label = { Text(appString(R.string.auto_l10n_f42b4ab35a57)) },
                    singleLine = true,
                    colors = receiptFieldColors(colors)
                )
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // Quantity, price and amount keep id and are stored as raw text. The decimal
                // keyboard is only a hint, so empty, partial ("1.") or non-numeric input reaches
                // the draft unparsed.
                OutlinedTextField(
                    value = line.quantityText,
                    onValueChange = remember(onChange) {
                        { value: String -> onChange { it.copy(quantityText = value) } }
                    },
                    modifier = Modifier.weight(1f),
                    label = { Text(appString(R.string.auto_l10n_59fb37d921ae)) },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    singleLine = true,
                    colors = receiptFieldColors(colors)
                )
                // Price and amount show the same prefix string.
                OutlinedTextField(
                    value = line.priceText,
                    onValueChange = remember(onChange) {
                        { value: String -> onChange { it.copy(priceText = value) } }
                    },
                    modifier = Modifier.weight(1f),
                    label = { Text(appString(R.string.auto_l10n_d71bcd62f446)) },
                    prefix = { Text(appString(R.string.auto_l10n_078d2a0597ea)) },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    singleLine = true,
                    colors = receiptFieldColors(colors)
                )
                // Amount is edited on its own. Nothing here recomputes it from quantity and price,
                // and each edit changes only its own text.
                OutlinedTextField(
                    value = line.amountText,
                    onValueChange = remember(onChange) {
                        { value: String -> onChange { it.copy(amountText = value) } }
                    },
                    modifier = Modifier.weight(1f),
                    label = { Text(appString(R.string.auto_l10n_7db6c0bf605c)) },
                    prefix = { Text(appString(R.string.auto_l10n_078d2a0597ea)) },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    singleLine = true,
                    colors = receiptFieldColors(colors)
                )
            }
        }
    }
}
