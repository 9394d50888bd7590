/*
 * Holds one chart entry: a date string paired with a revenue amount.
 */
package com.caldaria.merchant.ui.screens

data class ChartDataPoint(val date: String, val revenue: Double)
