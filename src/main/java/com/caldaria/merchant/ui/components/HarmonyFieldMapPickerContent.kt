/*
 * Builds the content of a map-based address picker: a header row with dismiss and confirm buttons,
 * a map region, and an address search sheet below it. The map region is either an embedded WebView
 * map or, outside WEB mode, a panel that looks up the address again. Every piece of state arrives
 * as a MutableState holder from the caller. The WebView factory, the search panel and the
 * resolving panel therefore read and write the same selected address, point, explicit selection,
 * candidates and resolving flag. Confirming passes the selected address and the selected point's
 * coordinates to onConfirm.
 */
package com.caldaria.merchant.ui.components

import android.content.Context
import android.webkit.WebView
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.caldaria.merchant.R
import com.caldaria.merchant.utils.appString
import com.baidu.mapapi.model.LatLng
import com.baidu.mapapi.search.geocode.GeoCoder

/**
 * The function owns no state of its own, so the caller must keep these holders alive across
 * recompositions. Reading their values here makes the layout recompose whenever mode, webReady or
 * selectedAddress changes. The latitude and longitude given to onConfirm always come from
 * selectedPoint, so they are never null from this call site.
 */
@Composable
internal fun HarmonyFieldMapPickerContent(
    mode: androidx.compose.runtime.MutableState<HarmonyMapMode>,
    context: Context,
    browserAk: String,
    initialPoint: LatLng,
    initialLatitude: Double?,
    query: androidx.compose.runtime.MutableState<String>,
    webReady: androidx.compose.runtime.MutableState<Boolean>,
    selectedAddress: androidx.compose.runtime.MutableState<String>,
    selectedPoint: androidx.compose.runtime.MutableState<LatLng>,
    explicitSelection: androidx.compose.runtime.MutableState<String?>,
    geoCoder: GeoCoder,
    webView: androidx.compose.runtime.MutableState<WebView?>,
    candidates: androidx.compose.runtime.MutableState<List<HarmonyAddressCandidate>>,
    currentCity: androidx.compose.runtime.MutableState<String>,
    resolving: androidx.compose.runtime.MutableState<Boolean>,
    onDismiss: () -> Unit,
    onConfirm: (String, Double?, Double?) -> Unit
) {
    // Children stack from top to bottom: header, map region, then the search sheet, which takes
    // the remaining height.
    Column(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(Color.White)
                .padding(horizontal = 6.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Dismissing only calls onDismiss and leaves all the shared state as it is.
            IconButton(onClick = onDismiss, modifier = Modifier.size(42.dp)) {
                Text(appString(R.string.auto_l10n_4738b0f8a457), color = HarmonyInk, fontSize = 24.sp)
            }
            // weight(1f) gives the title column all the row width the two buttons leave, which
            // pushes confirm to the end.
            Column(modifier = Modifier.weight(1f)) {
                Text(appString(R.string.auto_l10n_14da3dc410e1), fontSize = 17.sp, fontWeight = FontWeight.Bold, color = HarmonyInk)
                // The subtitle follows mode, so it changes as soon as mode.value changes.
                Text(
                    text = if (mode.value == HarmonyMapMode.WEB) appString(R.string.auto_l10n_9075a46f5a39) else appString(R.string.auto_l10n_f3e86c44e351),
                    fontSize = 10.sp,
                    color = Color(0xFF72807B)
                )
            }
            // Confirm reads selectedAddress and selectedPoint when it is clicked. A candidate tap
            // can change the point without changing the address, so the two may have been set
            // separately. The button stays disabled while the address is blank.
            TextButton(
                onClick = { onConfirm(selectedAddress.value, selectedPoint.value.latitude, selectedPoint.value.longitude) },
                enabled = selectedAddress.value.isNotBlank()
            ) {
                Text(appString(R.string.auto_l10n_466080ebdf64), fontWeight = FontWeight.Bold)
            }
        }

        if (mode.value == HarmonyMapMode.WEB) {
            // The map's 0.43 weight and the sheet's 1f weight share the height left below the
            // header. The map therefore gets 0.43 / 1.43, about 30 percent, and the sheet about 70
            // percent.
            val mapModifier = Modifier.fillMaxWidth().weight(0.43f)
            val mapAlignment = Alignment.TopStart
            Box(modifier = mapModifier, contentAlignment = mapAlignment) {
                // AndroidView calls its factory only when it creates the view. The WebViewFactory
                // built on later recompositions is not applied to an existing WebView, and updates
                // travel through the state holders passed in. Leaving WEB mode removes the view,
                // and returning to WEB mode builds a new one.
                AndroidView(
                    factory = WebViewFactory(
                        context = context,
                        browserAk = browserAk,
                        initialPoint = initialPoint,
                        initialLatitude = initialLatitude,
                        webReadyState = webReady,
                        modeState = mode,
                        selectedPointState = selectedPoint,
                        explicitSelectionState = explicitSelection,
                        selectedAddressState = selectedAddress,
                        geoCoder = geoCoder,
                        resolvingState = resolving,
                        webViewState = webView
                    ),
                    modifier = Modifier.fillMaxSize()
                )
                // This hint stays until webReady turns true. Nothing in this file sets that flag,
                // so code that receives webReadyState decides when the hint disappears.
                if (!webReady.value) {
                    Surface(
                        modifier = Modifier.align(Alignment.TopCenter).padding(12.dp),
                        shape = RoundedCornerShape(14.dp),
                        color = Color.White.copy(alpha = 0.96f),
                        shadowElevation = 3.dp
                    ) {
                        Text(appString(R.string.auto_l10n_bafc5d3b2e5c), color = HarmonySub, fontSize = 12.sp, modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp))
                    }
                }
                // The button is declared after the AndroidView, so inside the Box it draws on top
                // of the map, in the bottom-end corner. Its click is handled by SwitchToListAction
                // with the mode holder.
                TextButton(onClick = SwitchToListAction(mode), modifier = Modifier.align(Alignment.BottomEnd).padding(8.dp)) {
                    Text(appString(R.string.auto_l10n_fdf8c95c06b9), color = HarmonyInk, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                }
            }
        } else {
            // This panel has no weight, so it takes only its own height and the search sheet below
            // it fills the rest.
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 12.dp, vertical = 9.dp),
                shape = RoundedCornerShape(16.dp),
                color = Color(0xFFEAF7F3)
            ) {
                HarmonyFieldResolvingPanel(resolving = resolving, geoCoder = geoCoder, selectedPoint = selectedPoint)
            }
        }

        // The sheet is present in both modes, so searching and picking candidates work whether or
        // not the web map is shown.
        Surface(
            modifier = Modifier.fillMaxWidth().weight(1f),
            shape = RoundedCornerShape(topStart = 18.dp, topEnd = 18.dp),
            color = Color.White,
            shadowElevation = 8.dp
        ) {
            HarmonyAddressSearchPanel(
                query = query,
                geoCoder = geoCoder,
                resolving = resolving,
                currentCity = currentCity,
                selectedAddress = selectedAddress,
                candidates = candidates,
                selectedPoint = selectedPoint,
                explicitSelection = explicitSelection,
                webView = webView
            )
        }
    }
}


/**
 * The search panel only writes shared state; it never calls onConfirm. A selection made here takes
 * effect when the header's confirm button is pressed.
 */
@Composable
private fun HarmonyAddressSearchPanel(
    query: androidx.compose.runtime.MutableState<String>,
    geoCoder: GeoCoder,
    resolving: androidx.compose.runtime.MutableState<Boolean>,
    currentCity: androidx.compose.runtime.MutableState<String>,
    selectedAddress: androidx.compose.runtime.MutableState<String>,
    candidates: androidx.compose.runtime.MutableState<List<HarmonyAddressCandidate>>,
    selectedPoint: androidx.compose.runtime.MutableState<LatLng>,
    explicitSelection: androidx.compose.runtime.MutableState<String?>,
    webView: androidx.compose.runtime.MutableState<WebView?>
) {
    Column(modifier = Modifier.fillMaxSize().padding(horizontal = 14.dp, vertical = 12.dp)) {
        // Each keystroke only updates query. A lookup starts only from the keyboard's Search
        // action.
        OutlinedTextField(
            value = query.value,
            onValueChange = { query.value = it },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
            shape = RoundedCornerShape(16.dp),
            placeholder = { Text(appString(R.string.auto_l10n_03ba902f1017), color = Color(0xFF9B9B9B), fontSize = 14.sp) },
            leadingIcon = { Text(appString(R.string.auto_l10n_80e79b9177e3), color = HarmonySub, fontSize = 13.sp) },
            trailingIcon = {
                if (resolving.value) CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp, color = HarmonyGreen)
            },
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
            keyboardActions = KeyboardActions(onSearch = {
                GeocodeSearchAction(geoCoder, query, resolving, currentCity)()
            })
        )
        Spacer(modifier = Modifier.height(10.dp))
        LazyColumn(verticalArrangement = Arrangement.spacedBy(6.dp), modifier = Modifier.fillMaxSize()) {
            // LazyColumn keys must be unique. Two candidates with the same title and identical
            // coordinates would share a key, so the list must not hold such a pair.
            items(candidates.value, key = { "${it.title}_${it.point.latitude}_${it.point.longitude}" }) { item ->
                Surface(
                    shape = RoundedCornerShape(16.dp),
                    color = Color.White,
                    border = androidx.compose.foundation.BorderStroke(0.5.dp, Color(0xFFEAECEF)),
                    modifier = Modifier.fillMaxWidth().clickable {
                        // The label joins title and subtitle after dropping blank and repeated
                        // parts. For example, "Park Road" and "Lane 5" become "Park Road Lane 5",
                        // and "Park Road" with "Park Road" becomes just "Park Road". A blank title
                        // and blank subtitle give an empty label.
                        val label = listOf(item.title, item.subtitle).filter { it.isNotBlank() }.distinct().joinToString(" ")
                        // A non-blank candidate label becomes the selected address and is recorded
                        // in explicitSelection before the point changes. A blank one leaves both untouched.
                        if (label.isNotBlank()) {
                            explicitSelection.value = label
                            selectedAddress.value = label
                        }
                        // The point is applied even when the label is blank, so the address and
                        // the point can then describe different places.
                        selectedPoint.value = item.point
                        // The field shows the chosen label, and a blank label empties the field.
                        query.value = label
                        // Pans the page's map through hejiMoveTo. When no WebView is held, as
                        // outside WEB mode, this call is skipped.
                        moveWebMap(webView.value, item.point)
                        // Emptying candidates collapses the list, leaving only the trailing button
                        // until new results arrive.
                        candidates.value = emptyList()
                    }
                ) {
                    Column(modifier = Modifier.padding(horizontal = 14.dp, vertical = 12.dp)) {
                        Text(item.title, color = HarmonyInk, fontSize = 14.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        if (item.subtitle.isNotBlank()) {
                            Spacer(modifier = Modifier.height(4.dp))
                            Text(item.subtitle, color = HarmonySub, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        }
                    }
                }
            }
            // This item comes after every candidate, so it is shown even when the candidate list
            // is empty.
            item {
                // The click copies the current query text into explicitSelection, which may differ
                // from selectedAddress if the user edited the field. It does nothing while no
                // address is selected.
                TextButton(
                    onClick = {
                        if (selectedAddress.value.isNotBlank()) explicitSelection.value = query.value
                    },
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text(appString(R.string.auto_l10n_030d519e3293), color = HarmonyGreen, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}


/**
 * Shown in list mode in place of the web map: the lookup spinner, or a button that looks the
 * address up again for the selected point.
 */
@Composable
private fun HarmonyFieldResolvingPanel(
    resolving: androidx.compose.runtime.MutableState<Boolean>,
    geoCoder: GeoCoder,
    selectedPoint: androidx.compose.runtime.MutableState<LatLng>
) {
    // The label's weight(1f) takes the free width, so the spinner or button sits at the row's end.
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = appString(R.string.auto_l10n_f3e86c44e351),
            modifier = Modifier.weight(1f),
            color = HarmonySub,
            fontSize = 12.sp
        )
        // While a lookup runs, the spinner replaces the button, so this panel cannot start a
        // second lookup until resolving returns to false.
        if (resolving.value) {
            CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp, color = HarmonyGreen)
        } else {
            // The action receives the holders rather than their values, so it can read the point
            // selected at click time and update the resolving flag itself.
            TextButton(onClick = ReverseGeocodeAction(geoCoder, resolving, selectedPoint)) {
                Text(
                    text = appString(R.string.auto_l10n_693213dbbe65),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    fontSize = 12.sp,
                )
            }
        }
    }
}
