/*
 * Draws the location caption for one service photo as a composable lambda: a location icon next to
 * a column of three texts. The first text is a label picked from the photo's address source. The
 * second is the formatted address, or a fallback string when that is blank. The third is the
 * device capture time, followed by a coordinate note when both latitude and longitude are present.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.caldaria.merchant.R
import com.caldaria.merchant.data.model.AgriServicePhoto
import com.caldaria.merchant.ui.components.hejiPainter
import com.caldaria.merchant.utils.AgriServiceAddressFormatter
import com.caldaria.merchant.utils.appString

import java.util.Date

private class AgriPhotoEvidenceContent(
    private val photo: AgriServicePhoto
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Row(modifier = Modifier.padding(14.dp), verticalAlignment = Alignment.Top) {
            // Color.Unspecified keeps the drawable's own colours instead of tinting it.
            Icon(hejiPainter(R.drawable.heji_utility_location), null, Modifier.size(26.dp), tint = Color.Unspecified)
            Spacer(Modifier.width(9.dp))
            // weight(1f) gives the column the row width left after the 26dp icon and 9dp spacer,
            // so long text wraps instead of overflowing.
            Column(Modifier.weight(1f)) {
                // Several source keys share one label: the two map keys, the two map-address keys,
                // and the three coordinate keys. Any key not listed here falls to the generic
                // fallback label.
                val sourceLabel = when (photo.addressSource) {
                    "BAIDU_MAP_PICKER" -> appString(R.string.auto_l10n_cc762516e9ea)
                    "BAIDU_MAP" -> appString(R.string.auto_l10n_cc762516e9ea)
                    "MAP_ADDRESS" -> appString(R.string.auto_l10n_7522af61753b)
                    "SYSTEM_MAP_ADDRESS" -> appString(R.string.auto_l10n_7522af61753b)
                    "MANUAL_CORRECTED" -> "已确认现场地址"
                    "BAIDU_COORDINATE" -> "现场坐标"
                    "LOCATION_COORDINATE" -> "现场坐标"
                    "GPS" -> "现场坐标"
                    else -> "服务地址"
                }
                Text(
                    sourceLabel,
                    color = Color(0xFF8DE0D5),
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold
                )
                // Blank formatter output is replaced by a resource string, and text past four
                // lines is cut with an ellipsis.
                Text(
                    text = AgriServiceAddressFormatter.format(photo.address)
                        .ifBlank { appString(R.string.auto_l10n_0d7d8b9f0c6a) },
                    color = Color.White,
                    fontSize = 13.sp,
                    lineHeight = 18.sp,
                    maxLines = 4,
                    overflow = TextOverflow.Ellipsis
                )
                Text(
                    buildString {
                        append(dateFormat.format(Date(photo.capturedAtDevice)))
                        // The coordinate part is added only when both values are non-null. A blank
                        // coordinateType is replaced by a fixed label.
                        if (photo.latitude != null && photo.longitude != null) {
                            append(" · ")
                            append(photo.coordinateType.ifBlank { "坐标已记录" })
                        }
                    },
                    Modifier.padding(top = 3.dp),
                    color = Color.White.copy(alpha = 0.68f),
                    fontSize = 10.sp
                )
            }
        }
    }
}
