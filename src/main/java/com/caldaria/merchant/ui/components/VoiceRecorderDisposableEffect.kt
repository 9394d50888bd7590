/*
 * Lets a Compose DisposableEffect release the order voice recorder when the effect leaves
 * composition or its keys change.
 */
package com.caldaria.merchant.ui.components

import androidx.compose.runtime.DisposableEffectResult
import com.caldaria.merchant.utils.OrderVoiceRecorder

internal class VoiceRecorderDisposableEffect(private val voiceRecorder: OrderVoiceRecorder) : DisposableEffectResult {
    override fun dispose() {
        voiceRecorder.release()
    }
}
