/*
 * Result of a feedback call: a success flag plus optional message or error text.
 */
package com.caldaria.merchant.data.model

data class FeedbackResponse(
    val success: Boolean,
    val message: String? = null,
    val error: String? = null
)
