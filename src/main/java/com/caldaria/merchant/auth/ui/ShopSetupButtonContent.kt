/*
 * Fills a button row with either a small white spinner while loading or a bold label chosen from
 * the selected setup option.
 */
package com.caldaria.merchant.auth.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.caldaria.merchant.R
import com.caldaria.merchant.utils.appString

@Composable
private fun RowScope.ShopSetupButtonContent(
    uiState: State<ShopSetupUiState>,
    selectedOption: MutableState<ShopSetupOption?>
) {
    // Loading takes priority: while isLoading is true, the label is hidden whatever option is
    // selected.
    if (uiState.value.isLoading) {
        CircularProgressIndicator(
            modifier = Modifier.size(24.dp),
            color = Color.White,
            strokeWidth = 2.dp
        )
    } else {
        Text(
            text = when (selectedOption.value) {
                // JOIN and BIND_EMAIL each get their own label, and any other option, including
                // null, falls back to a third label.
                ShopSetupOption.JOIN -> appString(R.string.auto_l10n_32dd6d9afe66)
                ShopSetupOption.BIND_EMAIL -> appString(R.string.auto_l10n_4cdb77d778be)
                else -> appString(R.string.auto_l10n_382f4b5559b3)
            },
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold
        )
    }
}
