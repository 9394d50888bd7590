/*
 * Pairs a group name with its count, sales and profit figures.
 */
package com.caldaria.merchant.ui.screens

data class GroupStatRow(val name: String, val count: Int, val sales: Double, val profit: Double)
