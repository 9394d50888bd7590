/*
 * Triggers device haptics in two ways: view-based feedback constants for tap, long-press, confirm
 * and reject, and a raw one-shot vibration through the system vibrator service. The confirm and
 * reject helpers use the API 30 constants when they are available and otherwise fall back to the
 * long-press pattern, so older devices still give a response.
 */
package com.caldaria.merchant.ui.utils

import android.content.Context
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.view.HapticFeedbackConstants
import android.view.View

/**
 * Haptic feedback utilities.
 */

object HapticUtils {
    
    /**
     * Perform light click haptic feedback.
     * Use for regular button taps.
     */
    fun performClick(view: View) {
        view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
    }
    
    /**
     * Perform long-press haptic feedback.
     */
    fun performLongPress(view: View) {
        view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
    }
    
    /**
     * Perform confirm haptic feedback.
     * Use for accept/confirm actions.
     */
    fun performConfirm(view: View) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            view.performHapticFeedback(HapticFeedbackConstants.CONFIRM)
        } else {
            view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
        }
    }
    
    /**
     * Perform reject haptic feedback.
     * Use for reject/cancel actions.
     */
    fun performReject(view: View) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            view.performHapticFeedback(HapticFeedbackConstants.REJECT)
        } else {
            view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
        }
    }
    
    /**
     * Vibrate with specific duration.
     */
    fun vibrate(context: Context, durationMs: Long = 50) {
        // From API 31 (S) the vibrator is reached through VibratorManager; below that the
        // deprecated VIBRATOR_SERVICE lookup is used.
        val vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val vibratorManager = context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as? VibratorManager
            vibratorManager?.defaultVibrator
        } else {
            @Suppress("DEPRECATION")
            context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
        }
        
        // Both lookups use safe casts, so a missing service gives null and the call does nothing;
        // the default is one 50 ms pulse at default amplitude.
        vibrator?.vibrate(VibrationEffect.createOneShot(durationMs, VibrationEffect.DEFAULT_AMPLITUDE))
    }
}
