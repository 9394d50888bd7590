/*
 * Copies each typed reason into the shared reason state, and submit sends this value for every
 * change type.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState

internal class ReasonAction(
    private val reason: MutableState<String>,
) : (String) -> Unit {
        override fun invoke(it: String) {
                                            writeReason(reason, it)
                                        }
}
