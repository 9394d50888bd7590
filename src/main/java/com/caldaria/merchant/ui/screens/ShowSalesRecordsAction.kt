package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState

// Click handler that opens the sales records list.
private fun showSalesRecordsAction(showSalesRecords: MutableState<Boolean>): () -> Unit =
    { showSalesRecords.value = true }
