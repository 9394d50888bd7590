/*
 * Draws a rounded card in the theme's card background that holds one text label in the secondary
 * text color, meant to be placed as a lazy list item.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.caldaria.merchant.R
import com.caldaria.merchant.ui.theme.AppColors
import com.caldaria.merchant.utils.appString

@Composable
private fun LazyItemScope.ReceiptOrderCardItem(
    colors: AppColors
) {
    // The 18 dp corner radius is the same as the text padding inside the card.
    Card(
        shape = RoundedCornerShape(18.dp),
        colors = CardDefaults.cardColors(
            containerColor = colors.cardBackground
        )
    ) {
        // The label is looked up from a string resource through appString and drawn at 14 sp.
        Text(
            appString(R.string.auto_l10n_46d7f73c6c61),
            modifier = Modifier.padding(18.dp),
            color = colors.textSecondary,
            fontSize = 14.sp
        )
    }
}
