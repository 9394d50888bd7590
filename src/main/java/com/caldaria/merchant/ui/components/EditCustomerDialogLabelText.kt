/*
 * Renders a fixed string unchanged as Material 3 Text, packaged as a composable lambda for label
 * content.
 */
package com.caldaria.merchant.ui.components

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

class EditCustomerDialogLabelText(private val text: String) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Text(text = text)
    }
}
