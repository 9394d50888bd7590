/*
 * Lays out the time section of a delivery batch: a bold heading and three DetailRow entries for
 * the creation, planned and actual delivery times, all formatted with one pattern. The two
 * optional times fall back to localized placeholder strings when null, so the section always shows
 * three rows. As a ColumnScope extension it must be called from Column-scoped content, and reading
 * batch.value makes it recompose when the state gets a new batch.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CalendarToday
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Schedule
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
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Card content with creation, planned and actual delivery times. */
@Composable
fun ColumnScope.DeliveryTimesCardContent(batch: MutableState<DeliveryBatch>) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = stringResource(R.string.delivery_time_info),
            fontWeight = FontWeight.Bold,
            fontSize = 16.sp
        )
        Spacer(modifier = Modifier.height(8.dp))
        // Produces year-month-day followed by 24-hour hours and minutes, using the default locale
        // and the device's default time zone. The formatter is rebuilt on each recomposition and
        // shared by all three rows.
        val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())
        // The creation time is formatted directly, with no null fallback, unlike the two rows
        // below.
        DetailRow(Icons.Default.CalendarToday, stringResource(R.string.delivery_create_time),
            dateFormat.format(Date.from(batch.value.creationTime)))
        Spacer(modifier = Modifier.height(8.dp))
        // A null deliveryTime shows the not-set text instead of a formatted time.
        DetailRow(
            Icons.Default.Schedule,
            stringResource(R.string.delivery_plan_time),
            batch.value.deliveryTime?.let { dateFormat.format(Date.from(it)) }
                ?: stringResource(R.string.delivery_not_set)
        )
        Spacer(modifier = Modifier.height(8.dp))
        // A null actualDeliveryTime shows the not-delivered text, so this row also tells whether
        // the batch has been delivered.
        DetailRow(
            Icons.Default.CheckCircle,
            stringResource(R.string.delivery_actual_time),
            batch.value.actualDeliveryTime?.let { dateFormat.format(Date.from(it)) }
                ?: stringResource(R.string.delivery_not_delivered)
        )
    }
}
