/*
 * Renders the editable metadata card for a receipt order: a tappable date row, two decimal fields
 * for the total and the paid amount, and a payment-method picker. All order values arrive as
 * parameters, and every edit goes straight back out through the on-change callbacks. The caller
 * owns that state and must pass the new values back in for the fields to change. The only state
 * kept here is whether the payment-method dropdown is open: the button sets it, and choosing an
 * item or dismissing the menu clears it.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.caldaria.merchant.R
import com.caldaria.merchant.data.model.PaymentMethod
import com.caldaria.merchant.ui.components.hejiPainter
import com.caldaria.merchant.ui.theme.AppColors
import com.caldaria.merchant.utils.appString
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@Composable
internal fun ReceiptMetaCard(
    orderTimeMillis: Long,
    dateWasRecognized: Boolean,
    recognizedTotalText: String,
    paidAmountText: String,
    paymentMethod: PaymentMethod,
    onChangeTotal: (String) -> Unit,
    onChangePaidAmount: (String) -> Unit,
    onChangePaymentMethod: (PaymentMethod) -> Unit,
    onPickDate: () -> Unit,
    colors: AppColors
) {
    // This flag is local and not hoisted, so the caller cannot open or close the menu, and it
    // starts closed whenever the card enters composition.
    val showPaymentMethods = remember { mutableStateOf(false) }
    // Keyed on orderTimeMillis, so the date is reformatted only when the caller supplies a new
    // time. The pattern gives a Chinese-style year, month and day without zero padding, in the
    // device's default time zone.
    val dateText = remember(orderTimeMillis) {
        SimpleDateFormat("yyyy年M月d日", Locale.CHINA).format(Date(orderTimeMillis))
    }
    Card(
        shape = RoundedCornerShape(20.dp),
        colors = CardDefaults.cardColors(containerColor = colors.cardBackground)
    ) {
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // The whole row, not just the trailing label, calls onPickDate; choosing and storing
            // the new time is left to the caller.
            Row(
                modifier = Modifier.fillMaxWidth().clickable { onPickDate() },
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(hejiPainter(R.drawable.heji_order_order_date), null, modifier = Modifier.size(27.dp), tint = Color.Unspecified)
                Spacer(Modifier.width(8.dp))
                Column(modifier = Modifier.weight(1f)) {
                    Text(appString(R.string.auto_l10n_02f40a2c64dc), color = colors.textPrimary, fontWeight = FontWeight.Medium)
                    // The formatted date is followed by one of two suffix strings, chosen by
                    // whether the date was recognized.
                    Text(
                        dateText + if (dateWasRecognized) appString(R.string.auto_l10n_30df493afd14) else appString(R.string.auto_l10n_b5d8760eb6b8),
                        color = colors.textSecondary,
                        fontSize = 12.sp
                    )
                }
                Text(appString(R.string.auto_l10n_c9c77517fe85), color = colors.primary, fontSize = 13.sp)
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // This is a controlled field. Each keystroke goes to onChangeTotal unfiltered, and
                // the decimal keyboard type only selects the soft keyboard, so the caller must
                // validate the text and pass it back.
                OutlinedTextField(
                    value = recognizedTotalText,
                    onValueChange = onChangeTotal,
                    modifier = Modifier.weight(1f),
                    label = { Text(appString(R.string.auto_l10n_21691acafd7d)) },
                    prefix = { Text("¥") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    singleLine = true,
                    colors = receiptFieldColors(colors)
                )
                // Follows the same contract as the total field but reports through
                // onChangePaidAmount; equal weights split the row evenly between the two fields.
                OutlinedTextField(
                    value = paidAmountText,
                    onValueChange = onChangePaidAmount,
                    modifier = Modifier.weight(1f),
                    label = { Text(appString(R.string.auto_l10n_473f39bf0539)) },
                    prefix = { Text("¥") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    singleLine = true,
                    colors = receiptFieldColors(colors)
                )
            }
            // The Box anchors the DropdownMenu to the button's position, so the menu opens at the
            // button.
            Box(contentAlignment = Alignment.TopStart) {
                OutlinedButton(onClick = { showPaymentMethods.value = true }, modifier = Modifier.fillMaxWidth()) { PaymentMethodButtonLabel(paymentMethod) }
                // A dismissal clears the flag, and choosing an item clears it through the lambda
                // passed below.
                DropdownMenu(expanded = showPaymentMethods.value, onDismissRequest = { showPaymentMethods.value = false }) {
                    PaymentMethodMenuItems(onChangePaymentMethod) { showPaymentMethods.value = false }
                }
            }
        }
    }
}

/**
 * Shows the selected method's display name as the button text.
 */
@Composable
private fun PaymentMethodButtonLabel(paymentMethod: PaymentMethod) {
    Text(paymentMethod.displayName)
}

// One item per payment method; picking one reports it, then closes the menu.
@Composable
private fun PaymentMethodMenuItems(onChangePaymentMethod: (PaymentMethod) -> Unit, onDismiss: () -> Unit) {
    // Items appear in the enum's declaration order, and the current selection is not marked.
    PaymentMethod.values().forEach { method ->
        DropdownMenuItem(
            text = { Text(method.displayName) },
            onClick = {
                onChangePaymentMethod(method)
                onDismiss()
            }
        )
    }
}
