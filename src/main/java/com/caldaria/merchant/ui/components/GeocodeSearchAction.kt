/*
 * Builds a search handler that marks resolving as true and then geocodes the trimmed query within
 * the current city.
 */
package com.caldaria.merchant.ui.components

import androidx.compose.runtime.MutableState

import com.baidu.mapapi.search.geocode.GeoCodeOption
import com.baidu.mapapi.search.geocode.GeoCoder

internal fun GeocodeSearchAction(geoCoder: GeoCoder, query: MutableState<String>, resolving: MutableState<Boolean>, currentCity: MutableState<String>): () -> Unit {
    return {
        // A blank or whitespace-only query does nothing and leaves resolving unchanged.
        if (query.value.isNotBlank()) {
            resolving.value = true
            geoCoder.geocode(GeoCodeOption().city(currentCity.value).address(query.value.trim()))
        }
    }
}
