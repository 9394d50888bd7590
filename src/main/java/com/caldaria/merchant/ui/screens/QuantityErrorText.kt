/*
 * Shows the current quantity error message in the theme's error color, and shows nothing while the
 * error is null.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * Error text for the quantity field.
 */
@Composable
private fun QuantityErrorText(
    error: MutableState<String?>
) {
    // Reading the state here makes this text recompose whenever the error changes.
    val err = error.value
    if (err != null) {
        Text(err, color = MaterialTheme.colorScheme.error)
    }
}
