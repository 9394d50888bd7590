/*
 * Shows a short bold label naming the current map mode. It picks one of two string resources based
 * on the satellite flag.
 */
package com.caldaria.merchant.ui.components

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.caldaria.merchant.R
import com.caldaria.merchant.utils.appString

@Composable
private fun MapTypeLabel(usingSatellite: MutableState<Boolean>) {
    // Reading usingSatellite.value during composition makes the label recompose whenever the flag
    // changes.
    Text(
        text = if (usingSatellite.value) appString(R.string.auto_l10n_ecfdecc12807) else appString(R.string.auto_l10n_8639ef762843),
        modifier = Modifier.padding(horizontal = 10.dp, vertical = 7.dp),
        color = PickerDeep,
        fontSize = 10.sp,
        fontWeight = FontWeight.Bold,
    )
}
