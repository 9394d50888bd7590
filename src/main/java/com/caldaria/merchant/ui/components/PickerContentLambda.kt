/*
 * Renders the lower panel of a map address picker: a search row, the currently chosen address, a
 * heading and a scrolling list of address candidates. Every piece of data lives in MutableState
 * objects handed in through the constructor. Compose recomposes this panel whenever the states it
 * reads change. The search button passes the query state, the geocoder and the resolving and
 * current-city states to resolveQuery. The candidate rows are built by addressCandidateItems,
 * which receives the map view and the selection states.
 */
package com.caldaria.merchant.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.caldaria.merchant.R
import com.caldaria.merchant.utils.appString
import com.baidu.mapapi.map.MapView
import com.baidu.mapapi.model.LatLng
import com.baidu.mapapi.search.geocode.GeoCoder

/**
 * The constructor takes its state holders rather than creating them, so the caller owns them and
 * shares them with the map. Any write made elsewhere is picked up by this panel on its next
 * recomposition.
 */
class PickerContentLambda(
    val query: MutableState<String>,
    val geoCoder: GeoCoder,
    val resolving: MutableState<Boolean>,
    val currentCity: MutableState<String>,
    val selectedAddress: MutableState<String>,
    val candidates: MutableState<List<MapAddressCandidate>>,
    val mapView: MapView,
    val suppressNextMapFinish: MutableState<Boolean>,
    val selectedPoint: MutableState<LatLng?>,
    val manuallySelectedAddress: MutableState<String>
) {
    /**
     * Because invoke is an operator, an instance can be called like a composable lambda, for
     * example content() inside a parent composable.
     */
    @Composable
    operator fun invoke() {
        Column(
            Modifier
                .fillMaxSize()
                .padding(top = 7.dp),
            Arrangement.Top,
            Alignment.Start
        ) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The field is controlled: each keystroke is written unchanged into query, with no
                // trimming. Its text always mirrors query.value, including changes made outside
                // this panel.
                OutlinedTextField(
                    value = query.value,
                    onValueChange = { value ->
                        query.value = value
                    },
                    modifier = Modifier
                        .weight(1f)
                        .heightIn(min = 56.dp),
                    singleLine = true,
                    shape = RoundedCornerShape(12.dp),
                    placeholder = { queryPlaceholder() },
                    leadingIcon = { queryLeadingIcon() }
                )
                // The button stays disabled for a blank query, so an empty or whitespace-only
                // query such as "   " cannot trigger a lookup. The click passes the state objects
                // themselves rather than their current values.
                Button(
                    onClick = {
                        resolveQuery(geoCoder, query, resolving, currentCity)
                    },
                    modifier = Modifier.height(56.dp),
                    enabled = query.value.isNotBlank(),
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = PickerDeep
                    ),
                    contentPadding = PaddingValues(horizontal = 13.dp)
                ) {
                    searchButtonContent()
                }
            }
            // If the address is blank or whitespace-only, a string resource is shown in its place,
            // so this line never renders empty.
            val selectedAddressText = selectedAddress.value.ifBlank { appString(R.string.auto_l10n_2bfe7eb52b64) }
            val fontSize = 13.sp
            val lineHeight = 18.sp
            val fontWeight = FontWeight.SemiBold
            val color = PickerInk
            // Capping the text at two lines with an ellipsis keeps a long address from pushing the
            // list down.
            Text(
                text = selectedAddressText,
                modifier = Modifier.padding(horizontal = 14.dp, vertical = 6.dp),
                color = color,
                fontSize = fontSize,
                fontWeight = fontWeight,
                lineHeight = lineHeight,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
            Text(
                text = appString(R.string.auto_l10n_2069a15e19e0),
                modifier = Modifier.padding(horizontal = 14.dp, vertical = 2.dp),
                color = PickerInk,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold
            )
            // weight(1f) lets the list take whatever height the search row and the two texts leave
            // inside the full-size column, and it scrolls within that space.
            LazyColumn(
                Modifier.weight(1f)
            ) {
                // The item builder receives both selectedAddress and manuallySelectedAddress, as
                // well as the selected point and the suppress flag.
                addressCandidateItems(
                    candidates,
                    mapView,
                    suppressNextMapFinish,
                    selectedPoint,
                    manuallySelectedAddress,
                    selectedAddress
                )
            }
        }
    }
}
