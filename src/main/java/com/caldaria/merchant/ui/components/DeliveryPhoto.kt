/*
 * Pairs a photo URI with an upload date that defaults to creation time.
 */
package com.caldaria.merchant.ui.components

data class DeliveryPhoto(
    val uri: String,  // Photo URI
    val uploadDate: java.util.Date = java.util.Date()
)
