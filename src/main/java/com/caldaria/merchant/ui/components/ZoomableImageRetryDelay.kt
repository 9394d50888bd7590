/*
 * Suspends for 100 ms, then clears the retrying flag.
 */
package com.caldaria.merchant.ui.components

internal suspend fun clearRetryingAfterDelay(
    isRetrying: androidx.compose.runtime.MutableState<Boolean>
) {
    kotlinx.coroutines.delay(100)
    setIsRetrying(isRetrying, false)
}
