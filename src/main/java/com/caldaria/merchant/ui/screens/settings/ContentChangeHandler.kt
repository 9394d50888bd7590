package com.caldaria.merchant.ui.screens.settings

import androidx.compose.runtime.MutableState

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Lambda

internal class ContentChangeHandler(private val contentState: MutableState<String>) : Lambda<Unit>(1),
    Function1<String, Unit> {
    // Edits that would make the text longer than 500 characters are ignored.
    override fun invoke(text: String) {
        // An over-long edit or paste is dropped whole, not truncated, so the previous text stays.
        if (text.length <= 500) {
            contentState.value = text
        }
    }
}
