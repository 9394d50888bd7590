/*
 * Holds a recognized customer's name, phone, address and notes as plain strings.
 */
package com.caldaria.merchant.service

data class RecognizedCustomerDraft(
    val name: String,
    val phone: String,
    val address: String,
    val notes: String
)
