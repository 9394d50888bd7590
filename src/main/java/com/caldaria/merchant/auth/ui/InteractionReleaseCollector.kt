package com.caldaria.merchant.auth.ui

import androidx.compose.foundation.interaction.Interaction
import androidx.compose.foundation.interaction.PressInteraction
import kotlinx.coroutines.flow.FlowCollector

// Treats a completed press on the field as a click
internal class InteractionReleaseCollector internal constructor(
    private val onClick: () -> Unit
) : FlowCollector<Interaction> {
    override suspend fun emit(value: Interaction) {
        // Press and Cancel are ignored, so only a press that completes fires onClick.
        if (value is PressInteraction.Release) {
            onClick()
        }
    }
}
