/*
 * Draws the content of the reset dialog's confirm button: a small white spinner while a reset
 * request is running, otherwise the localized confirm text.
 */
package com.caldaria.merchant.auth.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.caldaria.merchant.R
import com.caldaria.merchant.utils.appString

@Composable
internal fun RowScope.ResetDialogButtonLabel(
    isResettingPassword: MutableState<Boolean>
) {
    // Reading the state value here makes the label recompose as soon as the submit action sets or
    // clears the flag.
    if (isResettingPassword.value) {
        CircularProgressIndicator(
            modifier = Modifier.size(16.dp),
            color = Color.White,
            strokeWidth = 2.dp
        )
    } else {
        Text(
            text = appString(R.string.confirm),
            fontSize = 14.sp,
            fontWeight = FontWeight.Medium
        )
    }
}
