/*
 * Callback that stores each edited note string unchanged in the shared MutableState, replacing the
 * previous value.
 */
package com.caldaria.merchant.ui.components.product

import androidx.compose.runtime.MutableState

@Suppress("DuplicatedCode")
internal class NoteSetter(private val note: MutableState<String>) : Function1<String, Unit> {
    override fun invoke(value: String) {
        note.value = value
    }
}
