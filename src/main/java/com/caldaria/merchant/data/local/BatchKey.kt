/*
 * Pairs a scope key with a batch id, and data-class equality lets the pair serve as a map or set
 * key.
 */
package com.caldaria.merchant.data.local

internal data class BatchKey(val scopeKey: String, val batchId: String)
