/*
 * Provides two overloads of a button label that show a white spinner while a submit runs. The
 * Boolean overload keeps the deletion-confirm text and puts an 18dp spinner before it. The
 * MutableState overload shows either a 16dp spinner or the generic confirm text.
 */
package com.caldaria.merchant.ui.screens.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.caldaria.merchant.R
import com.caldaria.merchant.utils.appString

@Composable
internal fun RowScope.SubmitButtonLabel(isSubmitting: Boolean) {
    if (isSubmitting) {
        CircularProgressIndicator(
            modifier = Modifier.size(18.dp),
            color = Color.White,
            strokeWidth = 2.dp,
        )
        // The 8dp gap separates the spinner from the label in the row.
        Spacer(Modifier.width(8.dp))
    }
    Text(appString(R.string.account_delete_confirm))
}

@Composable
internal fun RowScope.SubmitButtonLabel(
    isSubmitting: MutableState<Boolean>,
) {
    // Because the state is read here, this label recomposes when the state changes.
    if (isSubmitting.value) {
        CircularProgressIndicator(
            modifier = Modifier.size(16.dp),
            color = Color.White,
            strokeWidth = 2.dp,
        )
    } else {
        Text(appString(R.string.confirm), fontSize = 14.sp, fontWeight = FontWeight.Medium)
    }
}
