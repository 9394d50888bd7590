/*
 * Shows an error message as a list item: a card with 16dp rounded corners, tinted with the theme's
 * error background, whose padded text is drawn by ErrorTextCardContent in the theme's error
 * colour.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import com.caldaria.merchant.ui.theme.AppColors

@Composable
internal fun LazyItemScope.ErrorCardItem(
    colors: AppColors,
    error: String
) {
    Card(
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = colors.errorBg)
    ) {
        ErrorTextCardContent(error, colors)
    }
}
