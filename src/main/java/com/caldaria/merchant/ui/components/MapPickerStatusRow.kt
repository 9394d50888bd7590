/*
 * Draws the map picker's loading status: a small spinner, a one-line message that depends on
 * whether satellite mode is on, and, only while satellite loading is slow, a button that switches
 * to the normal map. The state holders are shared with the rest of the picker, so writes here
 * change what other parts read. The button clears the tile-ready and slow flags together with the
 * satellite flag, so tracking of tile loading starts over for the normal map type.
 */
package com.caldaria.merchant.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.layout.PaddingValues

import com.caldaria.merchant.R
import com.caldaria.merchant.utils.appString
import com.baidu.mapapi.map.BaiduMap
import com.baidu.mapapi.map.MapView

@Composable
private fun MapPickerStatusRow(usingSatellite: MutableState<Boolean>, mapLoadingSlow: MutableState<Boolean>, mapView: MapView, mapTilesReady: MutableState<Boolean>) {
    Row(
        modifier = Modifier.padding(start = 12.dp, top = 5.dp, end = 6.dp, bottom = 5.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The spinner is shown whenever this row is composed.
        CircularProgressIndicator(
            modifier = Modifier.size(16.dp),
            color = PickerGreen,
            strokeWidth = 2.dp,
        )
        Spacer(Modifier.width(8.dp))
        // A weight with fill = false lets a long message shrink and end in an ellipsis instead of
        // pushing the button off the row, while a short one does not stretch.
        Text(
            text = if (usingSatellite.value) appString(R.string.auto_l10n_955ee5221bb6) else appString(R.string.auto_l10n_e030d6d4cde9),
            modifier = Modifier.weight(weight = 1f, fill = false),
            color = PickerInk,
            fontSize = 10.sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
        // Offer a fallback to the normal map while satellite tiles are slow to load
        if (mapLoadingSlow.value && usingSatellite.value) {
            // The states are reset before the map type changes, so the map starts its normal load
            // with the flags already cleared. Clearing mapLoadingSlow also hides this button on
            // the next recomposition.
            TextButton(
                onClick = {
                    usingSatellite.value = false
                    mapTilesReady.value = false
                    mapLoadingSlow.value = false
                    mapView.map.setMapType(BaiduMap.MAP_TYPE_NORMAL)
                },
                contentPadding = PaddingValues(horizontal = 7.dp, vertical = 0.dp),
            ) {
                Text(appString(R.string.auto_l10n_34bc09d07fe2), color = PickerDeep, fontSize = 10.sp, fontWeight = FontWeight.Bold)
            }
        }
    }
}
