/*
 * Sets the shared web-ready flag to true each time it is invoked.
 */
package com.caldaria.merchant.ui.components

import androidx.compose.runtime.MutableState

internal class WebReadyAction(private val webReadyState: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        webReadyState.value = true
    }
}
