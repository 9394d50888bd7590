/*
 * Calls checkMemory every 2 seconds until the scope is cancelled; delay also ends the loop on
 * cancellation.
 */
package com.caldaria.merchant.ui.components

import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal suspend fun kotlinx.coroutines.CoroutineScope.monitorMemory(
    checkMemory: () -> Unit
) {
    while (isActive) {
        checkMemory()
        delay(2000)
    }
}
