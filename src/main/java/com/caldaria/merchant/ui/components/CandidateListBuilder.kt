/*
 * Turns a list of address candidates into lazy-list rows, each with a location icon, a title and
 * subtitle, and a check mark on any candidate at the selected point. When the returned lambda
 * runs, it reads the candidates state once, so every key and row comes from the same list. Tapping
 * a row writes the joined text into both address states, moves the selected point and asks the web
 * map to follow. The check mark then moves on the next recomposition.
 */
package com.caldaria.merchant.ui.components

import android.webkit.WebView
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.caldaria.merchant.R
import com.baidu.mapapi.model.LatLng

/**
 * The returned lambda is meant to be the content of a lazy list. The caller owns the states passed
 * in and sees every change a tap makes.
 */
internal fun CandidateListBuilder(
    candidates: MutableState<List<HarmonyAddressCandidate>>,
    selectedPoint: MutableState<LatLng>,
    explicitSelection: MutableState<String?>,
    selectedAddress: MutableState<String>,
    webView: MutableState<WebView?>,
): LazyListScope.() -> Unit = {
    val scope = this

        val currentCandidates = candidates.value
        scope.items(
            count = currentCandidates.size,
            key = { index -> currentCandidates[index].key() },
        ) { index ->
            val candidate = currentCandidates[index]
            // The whole row is the tap target. A candidate titled "North Gate" with subtitle "Gate
            // 3" yields "North Gate Gate 3". With a blank or identical subtitle it yields just
            // "North Gate".
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable(
                        onClick = ClickCandidate(
                            candidate = candidate,
                            selectedPoint = selectedPoint,
                            explicitSelection = explicitSelection,
                            selectedAddress = selectedAddress,
                            webView = webView,
                        ),
                    )
                    .padding(horizontal = 14.dp, vertical = 9.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Unspecified tint keeps the drawable's own colours.
                Icon(
                    painter = hejiPainter(R.drawable.heji_utility_location),
                    contentDescription = null,
                    modifier = Modifier.size(24.dp),
                    tint = androidx.compose.ui.graphics.Color.Unspecified,
                )
                Spacer(Modifier.size(10.dp))
                // The weight lets both texts take the remaining width and ellipsize, so the check
                // mark is not pushed off the row.
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = candidate.title,
                        color = HarmonyInk,
                        fontSize = 14.sp,
                        lineHeight = 19.sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 2,
                    )
                    Text(
                        text = candidate.subtitle,
                        color = androidx.compose.ui.graphics.Color(0xFF72807B),
                        fontSize = 11.sp,
                        lineHeight = 16.sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 2,
                    )
                }
                // This compares against the shared point, not the address text, so every candidate
                // at the selected coordinates shows the mark.
                if (candidate.point == selectedPoint.value) {
                    Text(
                        text = "✓",
                        color = HarmonyGreen,
                        fontSize = 22.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
            // A divider follows every row, including the last.
            HorizontalDivider(color = HarmonyLine)
        }
    }

/**
 * Lazy-list keys must be unique, so no two candidates may share both title and coordinates. The
 * key also keeps a row's state tied to its candidate when the list reorders.
 */
private fun HarmonyAddressCandidate.key(): String = "${title}_${point.latitude}_${point.longitude}"

/**
 * Picking a candidate makes its text the chosen address and moves the selection (and the web map,
 * when shown) to its point.
 */
private fun ClickCandidate(
    candidate: HarmonyAddressCandidate,
    selectedPoint: MutableState<LatLng>,
    explicitSelection: MutableState<String?>,
    selectedAddress: MutableState<String>,
    webView: MutableState<WebView?>,
): () -> Unit = {
    val picked = listOf(candidate.title, candidate.subtitle).filter { it.isNotBlank() }.distinct().joinToString(" ")
    explicitSelection.value = picked
    selectedAddress.value = picked
    selectedPoint.value = candidate.point
    moveWebMap(webView.value, candidate.point)
}
