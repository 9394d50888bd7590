/*
 * On dispose, stops any speech in progress and then shuts the held TextToSpeech engine down; when
 * the holder is null, neither call runs.
 */
package com.caldaria.merchant.ui.screens.task

import android.speech.tts.TextToSpeech
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

/**
 * Disposable effect for TTS
 */
class TtsDisposableEffect(
    private val ttsState: MutableState<TextToSpeech?>
) : DisposableEffectResult {
    override fun dispose() {
        ttsState.value?.stop()
        ttsState.value?.shutdown()
    }
}
