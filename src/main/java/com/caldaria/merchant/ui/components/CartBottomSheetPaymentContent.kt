/*
 * Renders the payment card of the cart bottom sheet: a paid-amount text field, a payment-method
 * dropdown, and two buttons that fill or clear the amount. The caller owns the paid-amount text
 * and the chosen method, and changes reach it only through onPaidAmountChange and
 * onPaymentMethodChange. The toggle button, the menu's dismiss handler and each menu item all
 * write the caller's showPaymentMethods state, and the dropdown reads it to decide whether it is
 * open. Click handlers are small classes implementing () -> Unit, built inside remember so
 * recompositions reuse the same instances.
 */
package com.caldaria.merchant.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.caldaria.merchant.R
import com.caldaria.merchant.data.model.PaymentMethod
import com.caldaria.merchant.ui.theme.AppColors
import com.caldaria.merchant.utils.LocalizationManager
import com.caldaria.merchant.utils.appString

/**
 * Declared on ColumnScope so the caller's column hosts it; currentTotalAmount is only read when
 * the full-amount button is pressed.
 */
@Composable
internal fun ColumnScope.CartPaymentCardContent(
    paidAmount: String,
    onPaidAmountChange: (String) -> Unit,
    colors: AppColors,
    showPaymentMethods: MutableState<Boolean>,
    paymentMethod: PaymentMethod,
    onPaymentMethodChange: (PaymentMethod) -> Unit,
    currentTotalAmount: Double
) {
    Column(modifier = Modifier.fillMaxWidth().padding(16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(
                painter = hejiPainter(R.drawable.heji_order_payment),
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = Color.Unspecified
            )
            Spacer(modifier = Modifier.width(8.dp))
            Text(
                appString(R.string.edit_order_paid),
                color = colors.textSecondary,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold
            )
        }
        Spacer(modifier = Modifier.height(12.dp))
        // The field shows paidAmount exactly as the caller stores it, with no parsing or
        // validation here. The decimal keyboard only affects the soft keyboard, so pasted text can
        // still reach onPaidAmountChange.
        OutlinedTextField(
            value = paidAmount,
            onValueChange = onPaidAmountChange,
            modifier = Modifier.fillMaxWidth(),
            placeholder = { PaidAmountLabel(colors) },
            leadingIcon = { PaidAmountPlaceholder(colors) },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
            shape = RoundedCornerShape(12.dp),
            colors = OutlinedTextFieldDefaults.colors(
                focusedBorderColor = colors.primary,
                unfocusedBorderColor = colors.divider
            )
        )
        Spacer(modifier = Modifier.height(10.dp))
        Box {
            // Created once and kept across recompositions, so later recompositions keep writing to
            // the state object captured on first composition.
            val togglePaymentMethods = remember { TogglePaymentMethods(showPaymentMethods) }
            OutlinedButton(
                onClick = togglePaymentMethods,
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp)
            ) {
                PaymentMethodLabel(paymentMethod)
            }
            val dismissPaymentMenu = remember { DismissPaymentMenu(showPaymentMethods) }
            // Because expanded reads showPaymentMethods.value, any write from the button, a
            // dismiss or a menu item recomposes this menu open or closed.
            DropdownMenu(
                expanded = showPaymentMethods.value,
                onDismissRequest = dismissPaymentMenu
            ) {
                // Menu items get the same state object so that picking a method also closes the
                // menu.
                PaymentMethodMenuContent(onPaymentMethodChange, showPaymentMethods)
            }
        }
        Spacer(modifier = Modifier.height(14.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // Keyed on both the callback and the total, so a new order total rebuilds the handler
            // instead of filling a stale amount.
            val fillFullAmount = remember(onPaidAmountChange, currentTotalAmount) {
                FillFullAmount(onPaidAmountChange, currentTotalAmount)
            }
            Button(
                onClick = fillFullAmount,
                modifier = Modifier.weight(1.0f).height(44.dp),
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(containerColor = colors.success)
            ) {
                FullAmountLabel()
            }
            // Rebuilt only when the callback instance changes.
            val clearPaidAmount = remember(onPaidAmountChange) { ClearPaidAmount(onPaidAmountChange) }
            OutlinedButton(
                onClick = clearPaidAmount,
                modifier = Modifier.weight(1.0f).height(44.dp),
                shape = RoundedCornerShape(12.dp),
                border = BorderStroke(1.5.dp, colors.warning)
            ) {
                CancelLabel(colors)
            }
        }
    }
}

/**
 * Used in the field's placeholder slot, so it only shows while paidAmount is empty.
 */
@Composable
private fun PaidAmountLabel(colors: AppColors) {
    Text(
        appString(R.string.paid_amount),
        color = colors.textSecondary
    )
}

/**
 * Used in the field's leading-icon slot, so this fixed "0.00" text stays visible beside the input
 * even after an amount is typed.
 */
@Composable
private fun PaidAmountPlaceholder(colors: AppColors) {
    Text("0.00", color = colors.textTertiary)
}

/**
 * Each call flips the shared flag, so a second tap on the button closes an open menu.
 */
private class TogglePaymentMethods(private val showPaymentMethods: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showPaymentMethods.value = !showPaymentMethods.value
    }
}

@Composable
private fun PaymentMethodLabel(paymentMethod: PaymentMethod) {
    Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
        Icon(
            painter = hejiPainter(R.drawable.heji_order_payment),
            contentDescription = null,
            modifier = Modifier.size(16.dp)
        )
        Spacer(modifier = Modifier.width(8.dp))
        // The method's name is resolved on each recomposition from the current language, and
        // nothing here observes language changes.
        Text(
            paymentMethod.getDisplayName(LocalizationManager.getCurrentLanguageName()),
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium
        )
        // The weighted spacer pushes the chevron to the button's far edge.
        Spacer(modifier = Modifier.weight(1.0f))
        Icon(
            painter = hejiPainter(R.drawable.heji_chevron_down),
            contentDescription = null,
            modifier = Modifier.size(14.dp)
        )
    }
}

/**
 * Always writes false, unlike the toggle, so an outside tap or back press can only close the menu.
 */
private class DismissPaymentMenu(private val showPaymentMethods: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showPaymentMethods.value = false
    }
}

@Composable
private fun PaymentMethodMenuContent(
    onPaymentMethodChange: (PaymentMethod) -> Unit,
    showPaymentMethods: MutableState<Boolean>
) {
    // Lists every PaymentMethod constant in declaration order.
    PaymentMethod.values().forEach { method ->
        DropdownMenuItem(
            text = { Text(method.getDisplayName(LocalizationManager.getCurrentLanguageName())) },
            onClick = {
                onPaymentMethodChange(method)
                showPaymentMethods.value = false
            }
        )
    }
}

// Puts the whole order total into the paid amount field
private class FillFullAmount(
    private val onPaidAmountChange: (String) -> Unit,
    private val currentTotalAmount: Double
) : () -> Unit {
    /**
     * Kotlin's Double.toString is used as is, with no rounding or currency formatting: 12.5
     * becomes "12.5" and 10.0 becomes "10.0".
     */
    override fun invoke() {
        onPaidAmountChange(currentTotalAmount.toString())
    }
}

@Composable
private fun FullAmountLabel() {
    Text(
        appString(R.string.edit_order_paid_full),
        fontSize = 12.sp
    )
}

/**
 * Sends an empty string, which leaves the field empty so its placeholder shows again.
 */
private class ClearPaidAmount(private val onPaidAmountChange: (String) -> Unit) : () -> Unit {
    override fun invoke() {
        onPaidAmountChange("")
    }
}

/**
 * Shows the cancel string in the warning color, but the button it labels only clears the paid
 * amount through ClearPaidAmount.
 */
@Composable
private fun CancelLabel(colors: AppColors) {
    Text(
        appString(R.string.cancel_order_button),
        color = colors.warning,
        fontSize = 12.sp
    )
}
