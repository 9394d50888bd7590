/*
 * Wraps the Android platform TextToSpeech engine as a single shared object that queues spoken
 * text. init creates the engine once, and the engine's callback later marks it ready, applying
 * Simplified Chinese and the stored rate and pitch. speak skips text until that happens. setSpeed
 * and setPitch store their values so they still apply if the engine is created later, and release
 * tears everything down so init can build a fresh engine.
 */
package com.caldaria.merchant.service

import android.content.Context
import android.speech.tts.TextToSpeech
import com.caldaria.merchant.utils.AppLogger
import java.util.Locale

object SystemTextToSpeechService {
    private const val TAG = "SystemTTS"

    /**
     * The engine's init callback writes this and speak and isReady read it, so it is kept
     * volatile.
     */
    @Volatile
    private var initialized = false

    private var textToSpeech: TextToSpeech? = null
    private var speed = 1.0f
    private var pitch = 1.0f

    object VoiceNames {
        /** 系统女声 */
        const val LING_XIAO_XUAN_X6 = "system_female"
        /** 系统男声 */
        const val LING_FEI_ZHE_X6 = "system_male"
        const val LING_XIAO_XUAN_ORAL = LING_XIAO_XUAN_X6
        const val LING_FEI_ZHE_ORAL = LING_FEI_ZHE_X6
    }

    // appId、apiKey、apiSecret 在系统语音引擎中不使用
    fun init(context: Context, appId: String = "", apiKey: String = "", apiSecret: String = ""): Int {
        // A second call returns at once while an engine exists or is still starting, so only one
        // engine is created.
        if (initialized || textToSpeech != null) return 0
        var initFailed = false
        textToSpeech = TextToSpeech(context.applicationContext) { status ->
            val engine = textToSpeech
            initialized = status == TextToSpeech.SUCCESS && engine != null
            if (initialized) {
                val result = engine?.setLanguage(Locale.SIMPLIFIED_CHINESE)
                engine?.setSpeechRate(speed)
                engine?.setPitch(pitch)
                // A missing or unsupported language only logs a warning; the engine stays ready
                // and speaks in the device default.
                if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                    AppLogger.w(TAG) { "系统语音引擎不支持简体中文，将使用设备默认语言" }
                }
                AppLogger.i(TAG) { "系统语音引擎初始化成功" }
            } else {
                // Clearing the failed engine also clears the guard at the top of init, so a later
                // call can try again.
                engine?.shutdown()
                textToSpeech = null
                initFailed = true
                AppLogger.w(TAG) { "系统语音引擎初始化失败，状态码=$status" }
            }
        }
        if (initFailed) {
            textToSpeech?.shutdown()
            textToSpeech = null
        }
        return 0
    }

    fun speak(text: String, voice: String = VoiceNames.LING_XIAO_XUAN_X6) {
        if (text.isBlank()) return
        val engine = textToSpeech
        if (!initialized || engine == null) {
            AppLogger.w(TAG) { "系统语音引擎尚未就绪，跳过本次播报" }
            return
        }
        // QUEUE_ADD plays after any speech already running, and the nanoTime suffix gives each
        // utterance its own id.
        engine.speak(text, TextToSpeech.QUEUE_ADD, null, "heji-${System.nanoTime()}")
    }

    fun stop() {
        textToSpeech?.stop()
    }

    fun setVoice(voice: String) {
        // 不做处理，发音人参数未使用。
    }

    fun setSpeed(value: Int) {
        // Maps 0..100 onto 0.5..1.5: 50 gives 1.0, and 120 is clamped to 100, giving 1.5.
        speed = (0.5f + value.coerceIn(0, 100) / 100f).coerceIn(0.5f, 1.5f)
        textToSpeech?.setSpeechRate(speed)
    }

    fun setPitch(value: Int) {
        pitch = (0.5f + value.coerceIn(0, 100) / 100f).coerceIn(0.5f, 1.5f)
        textToSpeech?.setPitch(pitch)
    }

    fun setVolume(value: Int) {
        // 不做处理。
    }

    fun release() {
        textToSpeech?.stop()
        textToSpeech?.shutdown()
        textToSpeech = null
        // Resetting the flag makes isReady false and lets init build a new engine.
        initialized = false
    }

    fun isReady() = initialized
}
