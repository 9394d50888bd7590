/*
 * Draws the confirm button's content from the shared confirming flag. While a confirmation is
 * running it shows a spinner and a "confirming" text; otherwise it shows only the action text. The
 * RowScope receiver places these pieces side by side inside the button's row.
 */
package com.caldaria.merchant.ui.screens.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.caldaria.merchant.R
import com.caldaria.merchant.utils.appString

@Composable
internal fun RowScope.DesktopLoginButtonLabel(isConfirmingDesktopLogin: MutableState<Boolean>) {
    // The 18dp white spinner and the 8dp gap appear only while confirming, so the idle label has
    // no leading space.
    if (isConfirmingDesktopLogin.isConfirmingDesktopLogin()) {
        CircularProgressIndicator(modifier = Modifier.size(18.dp), color = Color.White, strokeWidth = 2.dp)
        androidx.compose.foundation.layout.Spacer(modifier = Modifier.width(8.dp))
    }
    // The text is chosen from the same flag, so the spinner and the wording always change
    // together.
    Text(if (isConfirmingDesktopLogin.isConfirmingDesktopLogin()) appString(R.string.desktop_login_confirming) else appString(R.string.desktop_login_confirm_action))
}
