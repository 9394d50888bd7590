/*
 * Draws the inside of the reset-code text button from two shared states. One is the sending flag,
 * which SendResetCodeAction sets and ResetCodeSendCallback clears. The other is the countdown that
 * the send callbacks and result wrappers write. Nothing here changes either state; the button only
 * reflects them.
 */
package com.caldaria.merchant.auth.ui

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

// Content of the "send reset code" text button: a spinner while sending, otherwise the countdown or label
internal class ResetCodeButtonContent(
    private val isSendingResetCodeState: MutableState<Boolean>,
    private val resetCodeCountdownState: MutableIntState
) {
    @Composable
    operator fun invoke(
        textButtonScope: RowScope
    ) {
        // The spinner takes priority, so while a send is pending the countdown is hidden even if
        // it is still positive.
        if (isSendingResetCode(isSendingResetCodeState)) {
            CircularProgressIndicator(
                modifier = Modifier.size(14.dp),
                color = Color(0xFF3B82F6),
                strokeWidth = 2.dp
            )
        } else {
            // A positive countdown shows as seconds in grey, for example 42 gives "42s". At zero
            // or below, the localized send label appears in blue instead.
            Text(
                if (getResetCodeCountdown(resetCodeCountdownState) > 0)
                    "${getResetCodeCountdown(resetCodeCountdownState)}s"
                else
                    appString(R.string.auto_l10n_084f68942b21),
                color = if (getResetCodeCountdown(resetCodeCountdownState) > 0)
                    Color(0xFF9CA3AF)
                else
                    Color(0xFF3B82F6),
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium
            )
        }
    }
}
