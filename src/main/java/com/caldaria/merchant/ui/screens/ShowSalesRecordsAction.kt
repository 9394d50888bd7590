package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState

// Click handler that opens the sales records list.
internal fun showSalesRecordsAction(showSalesRecords: MutableState<Boolean>): () -> Unit =
    { showSalesRecords.value = true }
