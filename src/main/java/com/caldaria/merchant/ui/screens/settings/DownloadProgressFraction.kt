/*
 * Gives a progress bar a 0 to 1 fraction by dividing the stored percentage by 100, so 45 becomes
 * 0.45.
 */
package com.caldaria.merchant.ui.screens.settings

import androidx.compose.runtime.MutableIntState

internal class DownloadProgressFraction(
    private val downloadProgress: MutableIntState,
) : () -> Float {
    override fun invoke(): Float {
        return readDownloadProgress(downloadProgress) / 100f
    }
}
