/*
 * Running totals per product of ordered and delivered quantity, both starting at zero.
 */
package com.caldaria.merchant.data.model

internal data class MutableSummary(
  var productName: kotlin.String,
  var unit: kotlin.String,
  var totalOrderedQuantity: kotlin.Double = 0.0,
  var deliveredQuantity: kotlin.Double = 0.0
)
