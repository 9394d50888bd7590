/*
 * Renders a delivery batch's customer block as an elevated, rounded card: a bold heading, then
 * three DetailRow calls for name, phone and destination address, separated by 8 dp spacers. Each
 * value is read from batch.value during composition, so assigning a new DeliveryBatch to the state
 * recomposes the card with the new fields. Because the function extends LazyItemScope, it can only
 * be called from inside a lazy list item block.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.caldaria.merchant.R
import com.caldaria.merchant.data.model.DeliveryBatch

/** Card with the customer's name, phone and delivery address. */
@Composable
fun LazyItemScope.DeliveryDetailCardItem(batch: MutableState<DeliveryBatch>) {
    // The card fills the item's width. The 24 dp corner radius and 8 dp elevation are fixed here,
    // while the container colour follows the theme's surface colour.
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(24.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        elevation = CardDefaults.cardElevation(
            defaultElevation = 8.dp
        )
    ) {
        // Inner padding of 24 dp on every side; children stack from the top and align to the start
        // edge.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(24.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = stringResource(R.string.delivery_customer_info),
                fontWeight = FontWeight.Bold,
                fontSize = 16.sp
            )
            Spacer(modifier = Modifier.height(8.dp))
            // Each row receives an icon, a localized label and the raw field value; no formatting
            // or blank-value handling happens here, so an empty name or phone is passed through
            // unchanged.
            DetailRow(Icons.Default.Person, stringResource(R.string.delivery_customer_name), batch.value.customerName)
            Spacer(modifier = Modifier.height(8.dp))
            DetailRow(Icons.Default.Phone, stringResource(R.string.delivery_customer_phone), batch.value.customerPhone)
            Spacer(modifier = Modifier.height(8.dp))
            DetailRow(Icons.Default.LocationOn, stringResource(R.string.delivery_address), batch.value.destinationAddress)
        }
    }
}
