/*
 * Saves VIP settings through the repository and reports the result with a toast. The saving flag
 * is raised for the duration of the suspending save, so this must run inside a coroutine. On
 * success the settings view closes; on failure it stays open.
 */
package com.caldaria.merchant.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.caldaria.merchant.R
import com.caldaria.merchant.data.model.CustomerVipSettings
import com.caldaria.merchant.data.repository.CustomerVipSettingsRepository

internal suspend fun saveCustomerVipSettings(
    updated: CustomerVipSettings,
    context: Context,
    isSavingVipSettings: MutableState<Boolean>,
    showVipSettings: MutableState<Boolean>
) {
    isSavingVipSettings.value = true
    val result = CustomerVipSettingsRepository.save(updated)
    // The flag is cleared before branching, so it resets on both a success and a failure result.
    isSavingVipSettings.value = false
    if (result.isSuccess) {
        showVipSettings.value = false
        Toast.makeText(context, context.getString(R.string.customer_vip_saved), Toast.LENGTH_SHORT).show()
    } else {
        // The exception's own message is preferred, with the generic save-failed string used when
        // the message is null.
        val error = result.exceptionOrNull()?.message ?: context.getString(R.string.save_failed)
        Toast.makeText(context, error, Toast.LENGTH_LONG).show()
    }
}
