/*
 * Draws a 24dp icon whose drawable follows a shared boolean: the hidden drawable while
 * confirmPasswordVisible is true, the visible drawable while it is false.
 */
package com.caldaria.merchant.auth.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.caldaria.merchant.R
import com.caldaria.merchant.ui.components.hejiPainter

private class ConfirmPasswordVisibilityIcon(
    private val confirmPasswordVisible: MutableState<Boolean>
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Reading the state inside invoke makes the icon recompose on each flip, and
        // Color.Unspecified keeps the drawable's own colors untinted.
        Icon(
            painter = hejiPainter(if (confirmPasswordVisible.value) R.drawable.heji_utility_hidden else R.drawable.heji_utility_visible),
            contentDescription = "显示/隐藏密码",
            modifier = Modifier.size(24.dp),
            tint = Color.Unspecified
        )
    }
}
