/*
 * Draws a fixed 24dp icon whose drawable is chosen from a Boolean MutableState. Because the state
 * is read inside this composable, Compose redraws the icon whenever that state is written.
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
    private val confirmPasswordVisible: MutableState<Boolean>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Color.Unspecified applies no tint, so the drawable keeps its own colours, and a null
        // contentDescription gives accessibility services no label.
        Icon(
            painter = hejiPainter(
                if (confirmPasswordVisible.value) {
                    // A true flag selects the hidden drawable and a false flag the visible one, so
                    // the picture is always the inverse of the flag.
                    R.drawable.heji_utility_hidden
                } else {
                    R.drawable.heji_utility_visible
                },
            ),
            contentDescription = null,
            modifier = Modifier.size(24.dp),
            tint = Color.Unspecified,
        )
    }
}
