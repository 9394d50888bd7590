package com.caldaria.merchant.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.caldaria.merchant.R
import com.caldaria.merchant.ui.components.hejiPainter
import com.caldaria.merchant.ui.theme.AppColors
import com.caldaria.merchant.utils.appString

// Temporary banner on the receipt order screen: a card with a voucher icon, a title,
// and a message that depends on whether itemCount is positive.
@Composable
private fun ReceiptTemporaryBanner(itemCount: Int, colors: AppColors) {
    Card(shape = RoundedCornerShape(16.dp), colors = CardDefaults.cardColors(containerColor = colors.infoBg)) {
        Row(modifier = Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
            // Color.Unspecified leaves the voucher drawable in its own colors instead of tinting
            // it. The null description marks the icon as decorative, since the title beside it
            // carries the meaning.
            Icon(
                painter = hejiPainter(R.drawable.heji_order_paper_voucher),
                contentDescription = null,
                modifier = Modifier.size(30.dp),
                tint = Color.Unspecified
            )
            Spacer(Modifier.width(10.dp))
            Column {
                Text(text = appString(R.string.auto_l10n_58295547fd32), color = colors.info, fontWeight = FontWeight.Bold)
                // Only a positive itemCount is passed into the formatted message. Zero or a
                // negative count uses the fixed message instead, so the banner never shows a count
                // of zero.
                Text(
                    text = if (itemCount > 0) appString(R.string.auto_l10n_4f2dfc302b58, itemCount) else appString(R.string.auto_l10n_649b1f02b53c),
                    color = colors.textSecondary,
                    fontSize = 12.sp
                )
            }
        }
    }
}
