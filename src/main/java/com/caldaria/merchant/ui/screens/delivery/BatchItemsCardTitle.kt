/*
 * Composable title for a batch's items card that shows a localized string formatted with the
 * batch's item count, in small heavy letter-spaced text.
 */
package com.caldaria.merchant.ui.screens.delivery

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.caldaria.merchant.R
import com.caldaria.merchant.data.model.DeliveryBatch
import com.caldaria.merchant.utils.appString

private class BatchItemsCardTitle(
    private val batch: DeliveryBatch,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Text(
            text = appString(R.string.auto_l10n_8cd5b2fd5710, batch.items.size),
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
            color = Color(0xFF14B8A6),
            fontSize = 10.sp,
            fontWeight = FontWeight.Black,
            letterSpacing = 1.sp,
        )
    }
}
