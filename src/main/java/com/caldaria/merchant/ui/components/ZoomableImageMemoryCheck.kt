/*
 * Samples heap usage from the given Runtime and requests a collection when the usage ratio exceeds
 * the threshold.
 */
package com.caldaria.merchant.ui.components

import android.util.Log

/**
     * 内存使用率超过阈值时主动触发 GC
     */
    internal class ZoomableImageMemoryCheck(
        private val runtime: Runtime,
        private val memoryThreshold: Double
    ) : () -> Unit {
        override fun invoke() {
            val usedMemory = runtime.totalMemory() - runtime.freeMemory()
            val maxMemory = runtime.maxMemory()
            // Usage is measured against maxMemory, not the current heap size: 220 MB used of a 256
            // MB max gives 0.86, logged as 85% because toInt truncates.
            val memoryUsageRatio = usedMemory.toDouble() / maxMemory.toDouble()

            if (memoryUsageRatio > memoryThreshold) {
                Log.w("ZoomableImageViewer", "内存使用率高: ${(memoryUsageRatio * 100).toInt()}%, 主动触发GC")
                System.gc()
            }
        }
    }
