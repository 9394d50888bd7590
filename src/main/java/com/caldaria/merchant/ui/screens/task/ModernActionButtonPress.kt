package com.caldaria.merchant.ui.screens.task

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.MutableState

// Keeps the button marked as pressed until the press is released or cancelled.
internal suspend fun PressGestureScope.handleModernActionPress(isPressed: MutableState<Boolean>) {
    isPressed.value = true
    // Returns false on cancel instead of throwing, so the reset below still runs.
    tryAwaitRelease()
    isPressed.value = false
}
