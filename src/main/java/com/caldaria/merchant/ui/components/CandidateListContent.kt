/*
 * Builds the rows of a lazy address-candidate list: each row has a location icon, a title and
 * subtitle cut to two lines, and a check mark when its point equals the selected point. The class
 * is a function over LazyListScope, so an instance can be passed wherever list content is
 * expected. A click hands the candidate, the map view and the shared states to candidateClick. The
 * check mark reads the same selectedPoint state, so any change to it moves the mark on the next
 * recomposition.
 */
package com.caldaria.merchant.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.caldaria.merchant.R
import com.baidu.mapapi.map.MapView
import com.baidu.mapapi.model.LatLng

private class CandidateListContent(
    private val candidates: MutableState<List<MapAddressCandidate>>,
    private val mapView: MapView,
    private val suppressNextMapFinish: MutableState<Boolean>,
    private val selectedPoint: MutableState<LatLng>,
    private val manuallySelectedAddress: MutableState<String>,
    private val selectedAddress: MutableState<String>,
) : (LazyListScope) -> Unit {
    override fun invoke(scope: LazyListScope) = scope.run {
        // The list is read once per call; an empty list yields no rows and no dividers.
        val candidateItems = candidates.value
        // CandidateKeySelector supplies the row keys, which must be unique because LazyList
        // rejects duplicate keys.
        items(candidateItems, key = CandidateKeySelector) { candidate ->
            Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable {
                    candidateClick(
                        candidate = candidate,
                        mapView = mapView,
                        suppressNextMapFinish = suppressNextMapFinish,
                        selectedPoint = selectedPoint,
                        manuallySelectedAddress = manuallySelectedAddress,
                        selectedAddress = selectedAddress
                    )
                }
                .padding(horizontal = 14.dp, vertical = 9.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                painter = hejiPainter(R.drawable.heji_utility_location),
                contentDescription = null,
                modifier = Modifier.size(24.dp),
                tint = Color.Unspecified
            )
            Spacer(Modifier.size(10.dp))
            // Weight 1f gives the text column only the width left after the icon and spacer, so
            // long text doesn't push the check mark out of the row.
            Column(modifier = Modifier.weight(1f)) {
                Text(candidate.title, color = PickerInk, fontSize = 14.sp, lineHeight = 19.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
                Text(candidate.subtitle, color = Color(0xFF72807B), fontSize = 11.sp, lineHeight = 16.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
            }
            // Candidates that share the same point would all show the mark.
            if (candidate.point == selectedPoint.value) {
                Text("✓", color = PickerGreen, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            }
        }
            // Every row gets a divider, including the last.
            HorizontalDivider(color = PickerLine)
        }
    }
}
