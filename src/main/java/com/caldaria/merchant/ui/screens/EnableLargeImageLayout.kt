/*
 * A no-argument callback that passes the large-image-layout state and true to setLargeImageLayout.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState

private class EnableLargeImageLayout(
    private val largeImageLayout: MutableState<Boolean>
) : Function0<Unit> {
    override fun invoke() = setLargeImageLayout(largeImageLayout,true)
}
