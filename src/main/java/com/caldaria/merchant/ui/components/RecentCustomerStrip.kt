/*
 * Shows a caption and a horizontally scrolling row of chips, one per customer in list order, and
 * reports the tapped customer through onCustomerClick. With no customers nothing is drawn, not
 * even the caption.
 */
package com.caldaria.merchant.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.caldaria.merchant.data.model.Customer
import com.caldaria.merchant.ui.theme.AppTheme

/** The recently used customers as one row of chips; tapping one picks that customer. */
@Composable
fun RecentCustomerStrip(
    customers: List<Customer>,
    onCustomerClick: (Customer) -> Unit
) {
    if (customers.isEmpty()) return
    val colors = AppTheme.colors
    Column(modifier = Modifier.padding(vertical = 4.dp)) {
        Text("最近客户", color = colors.textSecondary, fontSize = 12.sp, modifier = Modifier.padding(horizontal = 16.dp))
        LazyRow(
            contentPadding = PaddingValues(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Chips are keyed by customer id, so ids must be unique in the list; a repeated key
            // makes the lazy row fail at runtime.
            items(customers.size, key = { customers[it].id }) { index ->
                val customer = customers[index]
                // Each chip's click lambda holds its own customer.
                AssistChip(onClick = { onCustomerClick(customer) }, label = { Text(customer.name) })
            }
        }
    }
}
