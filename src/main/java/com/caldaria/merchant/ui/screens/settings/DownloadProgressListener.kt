/*
 * Turns AppUpdateManager progress callbacks into Compose state: the percentage, the byte counts
 * and a throttled speed string. The two LongRef holders keep the time and byte count of the last
 * speed sample between calls, so one pair must be shared by all callbacks of a download.
 */
package com.caldaria.merchant.ui.screens.settings

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import com.caldaria.merchant.utils.AppUpdateManager
import kotlin.jvm.internal.Ref

internal class DownloadProgressListener(
    private val lastTime: Ref.LongRef,
    private val lastBytes: Ref.LongRef,
    private val downloadProgress: MutableIntState,
    private val downloadedBytes: MutableLongState,
    private val totalBytes: MutableLongState,
    private val downloadSpeed: MutableState<String>,
) : (AppUpdateManager.DownloadProgressInfo) -> Unit {
    override fun invoke(info: AppUpdateManager.DownloadProgressInfo) {
        // At 100 or above, the bar is pinned to 100, downloaded is set equal to total and the
        // speed text is cleared. Negative progress matches neither branch and changes nothing.
        if (info.progress >= 100) {
            writeDownloadProgress(downloadProgress, 100)
            writeDownloadedBytes(downloadedBytes, info.totalBytes)
            writeTotalBytes(totalBytes, info.totalBytes)
            writeDownloadSpeed(downloadSpeed, "")
        } else if (info.progress >= 0) {
            writeDownloadProgress(downloadProgress, info.progress)
            writeDownloadedBytes(downloadedBytes, info.downloadedBytes)
            writeTotalBytes(totalBytes, info.totalBytes)
            val now = System.currentTimeMillis()
            val timeDeltaSec = (now - lastTime.element) / 1000.0
            // Refresh the speed readout at most every 0.4 s
            if (timeDeltaSec >= 0.4) {
                val byteDelta = info.downloadedBytes - lastBytes.element
                // For example, 2,097,152 bytes over 0.5 s gives 4,194,304 B/s, shown as "4.0
                // MB/s". A speed of 3,000 B/s falls to the KB branch and is shown as "3 KB/s".
                val speed = if (timeDeltaSec > 0) byteDelta / timeDeltaSec else 0.0
                writeDownloadSpeed(
                    downloadSpeed,
                    when {
                        speed >= 1024 * 1024 -> String.format("%.1f MB/s", speed / (1024 * 1024))
                        speed >= 1024 -> String.format("%.0f KB/s", speed / 1024)
                        else -> String.format("%.0f B/s", speed)
                    },
                )
                // The sample is reset only when a speed is written, so the next delta covers the
                // whole interval since that write.
                lastBytes.element = info.downloadedBytes
                lastTime.element = now
            }
        }
    }
}
