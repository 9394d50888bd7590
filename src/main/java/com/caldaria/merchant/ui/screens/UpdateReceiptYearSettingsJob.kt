/*
 * Saves the receipt year start month and day for a shop through a new ShopRepository, shows a
 * toast with the outcome, and closes the settings dialog only on success.
 */
package com.caldaria.merchant.ui.screens

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.caldaria.merchant.data.repository.ShopRepository
import com.caldaria.merchant.utils.appString

import com.caldaria.merchant.R

/** 保存小票年度起始月日设置并提示结果，成功后关闭设置弹窗。 */
suspend fun updateReceiptYearSettingsJob(shopId: String, month: Int, day: Int, context: Context, showReceiptYearSettings: MutableState<Boolean>) {
    val r = ShopRepository().updateReceiptYearSettings(shopId, month, day)
    // A failure shows the exception's message, falling back to a fixed string when there is none.
    val msg: String = if (r.isSuccess) appString(R.string.auto_l10n_19c81bea6cd3) else (r.exceptionOrNull()?.message ?: appString(R.string.auto_l10n_40525a732872))
    Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
    if (r.isSuccess) showReceiptYearSettings.value = false
}
