package com.caldaria.merchant.ui.screens.settings

import android.net.Uri

import androidx.compose.runtime.MutableState

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Lambda

internal class RemoveImageAction(
    private val uri: Uri,
    private val selectedImagesState: MutableState<List<Uri>>,
) : Lambda<Unit>(0), Function0<Unit> {
    override fun invoke() {
        // Assigns a new list that drops only the first entry equal to uri. With no match, the
        // contents stay the same.
        selectedImagesState.value = selectedImagesState.value - uri
    }
}
