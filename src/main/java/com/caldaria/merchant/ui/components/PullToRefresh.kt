/*
 * rememberRefreshState keeps one RefreshState, built from initialRefreshing, across
 * recompositions. RefreshIndicator shows a small centered spinner while isRefreshing is true.
 */
package com.caldaria.merchant.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun rememberRefreshState(initialRefreshing: Boolean = false): RefreshState {
    // remember has no keys, so only the first initialRefreshing is used and later values are
    // ignored.
    return remember { RefreshState(initialRefreshing) }
}

@Composable
fun RefreshIndicator(
    isRefreshing: Boolean,
    modifier: Modifier = Modifier,
) {
    // When isRefreshing is false, nothing is emitted. The indicator then takes no space and the
    // caller's modifier goes unused.
    if (isRefreshing) {
        Box(
            modifier = modifier
                .fillMaxWidth()
                .padding(16.dp),
            contentAlignment = Alignment.Center,
        ) {
            CircularProgressIndicator(
                modifier = Modifier.size(24.dp),
                strokeWidth = 2.dp,
            )
        }
    }
}
