/*
 * Shows a single-line outlined field for a customer identity and passes each edit upward already
 * filtered. The caller holds the text, and validity is recomputed from it to switch both the error
 * outline and the supporting hint.
 */
package com.caldaria.merchant.ui.components

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.caldaria.merchant.R
import com.caldaria.merchant.data.model.isValidCustomerIdentity
import com.caldaria.merchant.ui.theme.AppTheme

@Composable
fun CustomerIdentityField(
    value: String,
    onValueChange: (String) -> Unit,
) {
    val colors = AppTheme.colors
    // Recomputed on every recomposition, so the error state follows the caller's current value,
    // including an empty one.
    val valid = isValidCustomerIdentity(value)

    // Edits are filtered before reaching the caller: typing "12a3x" yields "123X", because
    // characters other than digits and x are dropped before the length cut.
    OutlinedTextField(
        value = value,
        onValueChange = { raw ->
            // Keep only digits and the check character X, capped at 18 characters
            val filtered = raw.filter { it.isDigit() || it == 'x' || it == 'X' }.take(18).uppercase()
            onValueChange(filtered)
        },
        modifier = Modifier.fillMaxWidth(),
        label = { Text(text = stringResource(R.string.customer_identity_label)) },
        colors = OutlinedTextFieldDefaults.colors(
            focusedBorderColor = colors.primary,
            focusedLabelColor = colors.primary,
        ),
        isError = !valid,
        singleLine = true,
        supportingText = {
            Text(
                text = stringResource(
                    if (valid) R.string.customer_identity_print_hint
                    else R.string.customer_identity_invalid
                )
            )
        },
    )
}
