/*
 * Holds a store's name, phone and address as plain strings.
 */
package com.caldaria.merchant.ui.util

data class PrintStoreInfo(
    val name: String,
    val phone: String,
    val address: String
)
