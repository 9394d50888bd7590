package com.caldaria.merchant.ui.screens.task

import androidx.compose.runtime.DisposableEffectResult

/**
 * Holds no state, so a single instance could serve every such effect.
 */
private class DriverTaskScreenDisposeResult : DisposableEffectResult {

    // Nothing to release when the effect leaves the composition.
    override fun dispose() {
    }
}
