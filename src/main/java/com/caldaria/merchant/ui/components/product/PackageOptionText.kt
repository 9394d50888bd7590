/*
 * Composable wrapper that renders one package option string as plain Material text.
 */
package com.caldaria.merchant.ui.components.product

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class PackageOptionText(private val option: String) {
    @Composable
    operator fun invoke() {
        Text(text = option)
    }
}
