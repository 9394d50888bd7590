/*
 * Asks the user to confirm an outbound move that will push warehouse stock negative, suspending
 * until they answer; only the proceed button returns true.
 */
package com.caldaria.merchant.data.repository

import android.app.Activity
import android.app.AlertDialog
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

internal suspend fun Activity.confirmNegativeWarehouseStock(message: String): Boolean {
    // Dismissing with back or a tap outside counts as cancel and resumes with false, like the
    // cancel button.
    return suspendCoroutine { continuation ->
        AlertDialog.Builder(this)
            .setTitle("库房库存不足")
            .setMessage("$message\n\n继续后该库房会出现负库存，请确认实物确已出库。")
            .setNegativeButton("取消") { _, _ -> continuation.resume(false) }
            .setPositiveButton("仍然出库") { _, _ -> continuation.resume(true) }
            .setOnCancelListener { continuation.resume(false) }
            .show()
    }
}
