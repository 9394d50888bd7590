/*
 * Draws the change-password button's label inside its row, putting a small white spinner and an
 * 8dp gap before the text while isChangingPassword is true, and picking between two string
 * resources by the same flag.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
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
internal fun RowScope.ChangePasswordButtonContent(isChangingPassword: MutableState<Boolean>) {
    // Reading the state's value here makes this composable recompose whenever ChangePasswordAction
    // flips the flag.
    if (isChangingPassword.value) {
        CircularProgressIndicator(
            modifier = Modifier.size(16.dp),
            color = Color.White,
            strokeWidth = 2.dp
        )
        Spacer(modifier = Modifier.width(8.dp))
    }
    Text(if (isChangingPassword.value) appString(R.string.auto_l10n_4ca1d40b3c37) else appString(R.string.staff_confirm_change))
}
