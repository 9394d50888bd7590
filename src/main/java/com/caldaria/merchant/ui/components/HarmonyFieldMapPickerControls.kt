/*
 * Builds the lower panel of the map picker as one column with four parts: a search row, the
 * current address with a spinner while resolving, a heading, and a scrolling list of candidates.
 * Every piece of state arrives as a MutableState holder owned by the caller, so the panel keeps
 * none of its own. The text field writes `query` directly. The search button's click handler and
 * the list's content are objects built from the same shared holders. Reading these holders here
 * makes the panel recompose whenever any of them changes, wherever that change comes from.
 */
package com.caldaria.merchant.ui.components

import android.webkit.WebView
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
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
import com.baidu.mapapi.model.LatLng
import com.baidu.mapapi.search.geocode.GeoCoder

/** Search bar, current address line and candidate list shown below the map. */
@Composable
internal fun HarmonyFieldMapPickerControls(
    query: MutableState<String>,
    geoCoder: GeoCoder,
    resolving: MutableState<Boolean>,
    currentCity: MutableState<String>,
    selectedAddress: MutableState<String>,
    candidates: MutableState<List<HarmonyAddressCandidate>>,
    selectedPoint: MutableState<LatLng>,
    explicitSelection: MutableState<String?>,
    webView: MutableState<WebView?>,
) {
            // Only the top gets padding (7dp); each row below sets its own horizontal inset, so
            // the search row and the text rows are indented differently.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(start = 0.dp, top = 7.dp, end = 0.dp, bottom = 0.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Every keystroke goes straight into `query`, which both the button's enabled
                    // flag and the search action read, so the button state follows the text
                    // immediately.
                    OutlinedTextField(
                        value = query.value,
                        onValueChange = { query.value = it },
                        modifier = Modifier
                            .weight(1f)
                            .heightIn(min = 52.dp),
                        singleLine = true,
                        leadingIcon = {
                            Icon(
                                Icons.Default.Search,
                                contentDescription = null,
                                tint = HarmonyDeep,
                            )
                        },
                        placeholder = {
                            Text(
                                appString(R.string.auto_l10n_72ff2c39dea5),
                                color = HarmonySub,
                                fontSize = 13.sp,
                            )
                        },
                        shape = RoundedCornerShape(12.dp),
                    )
                    // `isBlank` counts both an empty string and whitespace-only text as blank, so
                    // a query of "  " keeps the button disabled.
                    val enabled = !query.value.isBlank()
                    // The click handler is passed positionally as a `GeocodeSearchAction` built
                    // from the geocoder, the query, the resolving flag and the current city. A new
                    // instance is built on each recomposition.
                    Button(
                        GeocodeSearchAction(geoCoder, query, resolving, currentCity),
                        modifier = Modifier.height(52.dp),
                        enabled = enabled,
                        contentPadding = PaddingValues(horizontal = 13.dp, vertical = 0.dp),
                        shape = RoundedCornerShape(12.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = HarmonyDeep,
                        ),
                    ) {
                        Text(appString(R.string.auto_l10n_6097c4f2dcd6), fontSize = 14.sp, fontWeight = FontWeight.Bold)
                    }
                }
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 14.dp, vertical = 6.dp),
                    verticalAlignment = Alignment.Top,
                    horizontalArrangement = Arrangement.Start,
                ) {
                    // `takeIf` yields null for a blank address, so the elvis shows the fallback
                    // string instead. A long address is cut to three lines with an ellipsis, and
                    // `weight(1f)` leaves room for the spinner.
                    Text(
                        text = selectedAddress.value.takeIf { !it.isBlank() }
                            ?: appString(R.string.auto_l10n_18f45d6f8990),
                        modifier = Modifier.weight(1f),
                        color = HarmonyInk,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 3,
                        overflow = TextOverflow.Ellipsis,
                        lineHeight = 18.sp,
                    )
                    // The spinner appears only while `resolving` is true, to the right of the
                    // address. Because the text keeps `weight(1f)`, the text narrows rather than
                    // pushing the spinner off-screen.
                    if (resolving.value) {
                        CircularProgressIndicator(
                            modifier = Modifier
                                .padding(start = 8.dp, top = 0.dp, end = 0.dp, bottom = 0.dp)
                                .size(18.dp),
                            color = HarmonyGreen,
                            strokeWidth = 2.dp,
                        )
                    }
                }
                Text(
                    text = appString(R.string.auto_l10n_2069a15e19e0),
                    modifier = Modifier.padding(horizontal = 14.dp, vertical = 2.dp),
                    color = HarmonyInk,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                )
                // `weight(1f)` gives the list whatever height is left below the rows above, so it
                // scrolls inside the panel instead of growing the column. Its content comes from a
                // `CandidateListBuilder` that receives the candidates, the selection holders and
                // the WebView holder.
                LazyColumn(
                    modifier = Modifier.weight(1f),
                    content = CandidateListBuilder(
                        candidates,
                        selectedPoint,
                        explicitSelection,
                        selectedAddress,
                        webView
                    ),
                )
            }
}
