/*
 * Draws the inside of the reset-code button as a RowScope extension. It reads the sending flag and
 * the countdown state, then shows either a spinner or a text.
 */
package com.caldaria.merchant.ui.screens.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.caldaria.merchant.R
import com.caldaria.merchant.utils.appString

// Spinner while the code is being sent, otherwise the resend countdown or the send label
@Composable
internal fun RowScope.ResetCodeButtonContent(
    isSendingResetCodeDelegate: MutableState<Boolean>,
    resetCodeCountdownDelegate: MutableIntState
) {
    // Sending takes priority, and the countdown is not read while the flag is true.
    if (getIsSendingResetCode(isSendingResetCodeDelegate)) {
        CircularProgressIndicator(
            modifier = Modifier.size(14.dp),
            color = Color(0xFF3B82F6),
            strokeWidth = 2.dp
        )
    } else {
        // A positive countdown shows its number with an "s" suffix in one color, so 42 gives
        // "42s". Zero or a negative value shows the string resource in the spinner's color.
        // Reading the state here makes the text follow each countdown change.
        Text(
            text = if (getResetCodeCountdown(resetCodeCountdownDelegate) > 0) "${getResetCodeCountdown(
                resetCodeCountdownDelegate
            )}s" else appString(R.string.auto_l10n_084f68942b21),
            color = if (getResetCodeCountdown(resetCodeCountdownDelegate) > 0) Color(0xFF9CA3AF) else Color(
                0xFF3B82F6
            ),
            fontSize = 14.sp,
            fontWeight = FontWeight.Medium
        )
    }
}
