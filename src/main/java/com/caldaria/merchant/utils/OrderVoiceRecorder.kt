package com.caldaria.merchant.utils

import android.media.MediaRecorder

/**
 * Holds the microphone recorder of the voice order entry; release frees it when the screen goes.
 */
class OrderVoiceRecorder {
    private var recorder: MediaRecorder? = null

    fun release() {
        recorder?.let { active ->
            runCatching { active.stop() }
            active.release()
        }
        recorder = null
    }
}
