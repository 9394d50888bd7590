package com.caldaria.merchant.ui.state

import com.caldaria.merchant.data.model.PurchaseBatch
import java.time.LocalDate

/** Inventory expiry input for one business scope. */
data class ExpiryInventoryState(
    val scope: BusinessScope,
    val today: LocalDate,
    val batches: List<PurchaseBatch>
)
