/*
 * Keeps one persisted on/off display setting in a process-wide StateFlow, loaded from shared
 * preferences only once. Both methods call initialize first, so the stored value is in the flow
 * before it is read or replaced.
 */
package com.caldaria.merchant.ui.settings

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

object InventoryDisplaySettings {
    private const val PREFS = "inventory_display_settings"
    private const val KEY_SHOW_ORDERABLE_STOCK = "show_orderable_stock"

    /**
     * Volatile so the unlocked first check sees the true written inside the lock.
     */
    @Volatile
    private var initialized = false

    private val mutableShowOrderableStock = MutableStateFlow(false)
    val showOrderableStock: StateFlow<Boolean> = mutableShowOrderableStock

    fun initialize(context: Context) {
        if (initialized) return
        synchronized(this) {
            if (initialized) return
            val prefs = context.applicationContext
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            mutableShowOrderableStock.value =
                prefs.getBoolean(KEY_SHOW_ORDERABLE_STOCK, false)
            initialized = true
        }
    }

    fun setShowOrderableStock(context: Context, show: Boolean) {
        // Loading first keeps a later initialize from overwriting the new value with the stored
        // one.
        initialize(context)
        context.applicationContext
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_SHOW_ORDERABLE_STOCK, show)
            .apply()
        mutableShowOrderableStock.value = show
    }

    fun isOrderableStockVisible(context: Context): Boolean {
        initialize(context)
        return mutableShowOrderableStock.value
    }
}
