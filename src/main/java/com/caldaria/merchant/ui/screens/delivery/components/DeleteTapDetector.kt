package com.caldaria.merchant.ui.screens.delivery.components

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Toggles the delete option on long press, if the item can be deleted
 */
internal suspend fun PointerInputScope.detectDeleteTap(
    onDeleteItem: (() -> Unit)?, 
    showDeleteOption: MutableState<Boolean>
) {
    // Only long presses are handled here, so plain taps fall through to other handlers.
    detectTapGestures(
        onLongPress = {
            if (onDeleteItem != null) {
                // A second long press hides the option again; without a delete callback nothing
                // changes.
                showDeleteOption.value = !showDeleteOption.value
            }
        }
    )
}
