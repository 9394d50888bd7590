package com.caldaria.merchant.ui.screens

/** An amount with two decimals, as the order list's amount labels take it. */
fun formatCurrency(value: Double): String = String.format("%.2f", value)
