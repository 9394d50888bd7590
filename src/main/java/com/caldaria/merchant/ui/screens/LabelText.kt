/*
 * Composable lambda object that renders its fixed label string as small 11 sp text.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

class LabelText(
    private val label: String,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Text(label, fontSize = 11.sp)
    }
}
