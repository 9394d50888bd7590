package com.caldaria.merchant.ui.screens

/** An amount as the order lists show it: two decimals, the currency sign left to the label. */
fun formatCurrency(value: Double): String = String.format("%.2f", value)
