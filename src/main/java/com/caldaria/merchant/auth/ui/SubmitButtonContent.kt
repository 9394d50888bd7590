/*
 * Draws the inside of the submit button from the shop setup UI state: a white spinner while
 * loading, otherwise a check icon and the create-shop label.
 */
package com.caldaria.merchant.auth.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.caldaria.merchant.R
import com.caldaria.merchant.utils.appString

@Composable
internal fun RowScope.SubmitButtonContent(
    uiStateDelegate: State<ShopSetupUiState>
) {
    // The state is read during composition, so a change in isLoading recomposes this content and
    // swaps the branches.
    if (getUiState(uiStateDelegate).isLoading) {
        CircularProgressIndicator(
            modifier = Modifier.size(24.dp),
            color = Color.White,
            strokeWidth = 2.dp
        )
    } else {
        // A null content description leaves the text label beside the icon to name the action.
        Icon(
            imageVector = Icons.Default.CheckCircle,
            contentDescription = null,
            modifier = Modifier.size(24.dp)
        )
        // Both the spinner and the icon are 24 dp, so the content height stays the same in either
        // state.
        Spacer(modifier = Modifier.width(12.dp))
        Text(
            text = appString(R.string.staff_create_shop),
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 3.sp
        )
    }
}
