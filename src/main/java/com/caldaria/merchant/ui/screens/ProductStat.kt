/*
 * Summarises one product's sold quantity, revenue and profit as an immutable value.
 */
package com.caldaria.merchant.ui.screens

data class ProductStat(val name: String, val quantity: Int, val revenue: Double, val profit: Double)
