/*
 * Callable that raises the shared refresh key by one each time it runs.
 */
package com.caldaria.merchant.ui.components.product

import androidx.compose.runtime.MutableIntState

private class RefreshKeyIncrement(private val refreshKey: MutableIntState) : () -> Unit {
    override fun invoke() {
        refreshKey.intValue += 1
    }
}
