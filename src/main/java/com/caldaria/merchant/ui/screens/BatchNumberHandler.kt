/*
 * Writes each edited batch text unchanged into the shared batch-number state, without any
 * filtering.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState

internal class BatchNumberHandler(
    private val batchNumber: MutableState<String>
) : (String) -> Unit {
    override fun invoke(it: String) {
        batchNumber.value = it
    }
}
