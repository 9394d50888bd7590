/*
 * Remembers the last supplier name used in each shop (or for each user) in private shared
 * preferences, and derives a supplier's phone number and a list of supplier suggestions from
 * purchase batch history. Stored entries use a key made of a prefix plus a scope key, so every
 * shop keeps its own last supplier. Phone lookup and suggestions both keep only the current shop's
 * batches that are not deleted, newest purchase first. With no application instance, reads return
 * an empty string and writes do nothing.
 */
package com.caldaria.merchant.data.repository

import android.content.Context
import com.caldaria.merchant.MerchantApplication

object SupplierPreferenceRepository {

    private const val PREFS_NAME = "supplier_preferences"
    private const val LAST_SUPPLIER_PREFIX = "last_supplier_"

    /**
     * The shop id is tried first, then the user id, then a fixed fallback, so an entry written in
     * one shop is not read in another.
     */
    private fun scopeKey(): String {
        return MerchantApplication.getCurrentShopId()
            ?: MerchantApplication.getCurrentUserId()
            ?: "anonymous"
    }

    private fun preferences() =
        MerchantApplication.instance?.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun getLastSupplier(): String {
        return preferences()?.getString("$LAST_SUPPLIER_PREFIX${scopeKey()}", null).orEmpty()
    }

    fun rememberSupplier(name: String?) {
        // Input is trimmed, and null or blank input returns early, so an earlier stored name is
        // never cleared.
        val value = name?.trim().orEmpty()
        if (value.isBlank()) return
        preferences()?.edit()
            ?.putString("$LAST_SUPPLIER_PREFIX${scopeKey()}", value)
            ?.apply()
    }

    fun getSupplierPhone(name: String?): String {
        val value = name?.trim().orEmpty()
        if (value.isBlank()) return ""

        // Names match case-insensitively after trimming, so " acme" matches "Acme". If the newest
        // matching batch has no phone and an older one has " 555 ", the result is "555".
        return PurchaseBatchRepository.getAllBatchesUnfiltered()
            .filter { it.shopId == MerchantApplication.getCurrentShopId() && !it.isDeleted }
            .filter { it.supplierName?.trim()?.equals(value, ignoreCase = true) == true }
            .sortedByDescending { it.purchaseDate }
            .mapNotNull { it.supplierPhone?.trim()?.takeIf(String::isNotBlank) }
            .firstOrNull()
            .orEmpty()
    }

    fun getLastSupplierPhone(): String {
        return getSupplierPhone(getLastSupplier())
    }

    fun getSupplierSuggestions(): List<String> {
        val defaultSupplier = getLastSupplier()

        // distinctBy keeps the first spelling it sees, which is the newest one.
        val history = PurchaseBatchRepository.getAllBatchesUnfiltered()
            .filter { it.shopId == MerchantApplication.getCurrentShopId() && !it.isDeleted }
            .sortedByDescending { it.purchaseDate }
            .mapNotNull { it.supplierName?.trim()?.takeIf(String::isNotBlank) }
            .distinctBy { it.lowercase() }

        // The last used supplier comes first, followed by the rest of the history without it
        return buildList {
            // For example, last "acme" with history ["ACME", "Beta"] gives ["acme", "Beta"]. A
            // remembered name absent from history is still listed first.
            defaultSupplier.takeIf { it.isNotBlank() }?.let { add(it) }
            addAll(history.filterNot { it.equals(defaultSupplier, ignoreCase = true) })
        }
    }
}
