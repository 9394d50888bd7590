package com.caldaria.merchant.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.caldaria.merchant.R
import com.caldaria.merchant.ui.theme.AppColors
import com.caldaria.merchant.utils.appString

// Customer section of the receipt: name, phone and address fields plus a button
// that opens the customer picker.
@Composable
private fun ReceiptCustomerCard(
    customerName: String,
    customerPhone: String,
    customerAddress: String,
    onNameChange: (String) -> Unit,
    onPhoneChange: (String) -> Unit,
    onAddressChange: (String) -> Unit,
    onSelectCustomer: () -> Unit,
    colors: AppColors
) {
    Card(
        shape = RoundedCornerShape(20.dp),
        colors = CardDefaults.cardColors(containerColor = colors.cardBackground)
    ) {
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = appString(R.string.delivery_customer_info),
                    modifier = Modifier.weight(1f),
                    color = colors.textPrimary,
                    fontWeight = FontWeight.Bold
                )
                // The title's weight(1f) takes all leftover width, so this button always sits at
                // the right edge. The card holds no state, so a picked customer only shows up once
                // the caller updates the three values it passes in.
                IconButton(onClick = onSelectCustomer) {
                    Icon(imageVector = Icons.Default.Person, contentDescription = null)
                }
            }
            // Each field is controlled: it always shows the value passed in and only forwards
            // edits, so if the caller does not store them, typing has no visible effect.
            OutlinedTextField(
                value = customerName,
                onValueChange = onNameChange,
                modifier = Modifier.fillMaxWidth(),
                label = { Text(appString(R.string.delivery_customer_name)) },
                singleLine = true,
                colors = receiptFieldColors(colors)
            )
            // Both fields take weight(1f), so phone and address split the row's width equally.
            // Being single-line, a long address scrolls sideways rather than wrapping.
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                OutlinedTextField(
                    value = customerPhone,
                    onValueChange = onPhoneChange,
                    modifier = Modifier.weight(1f),
                    label = { Text(appString(R.string.delivery_customer_phone)) },
                    singleLine = true,
                    colors = receiptFieldColors(colors)
                )
                OutlinedTextField(
                    value = customerAddress,
                    onValueChange = onAddressChange,
                    modifier = Modifier.weight(1f),
                    label = { Text(appString(R.string.delivery_customer_address)) },
                    singleLine = true,
                    colors = receiptFieldColors(colors)
                )
            }
        }
    }
}
