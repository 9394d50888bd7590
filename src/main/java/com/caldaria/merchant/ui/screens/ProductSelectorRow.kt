/*
 * Draws a one-line product summary: a 40 dp thumbnail, the product name, a subtitle with the code
 * and stock, and a dropdown glyph when changing the product is allowed. With no product selected,
 * it shows a placeholder icon and a tap-to-select prompt, and it leaves out the subtitle. The row
 * only displays state and does not handle taps itself.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.caldaria.merchant.R
import com.caldaria.merchant.data.model.Product
import com.caldaria.merchant.ui.components.hejiPainter
import com.caldaria.merchant.ui.theme.AppColors

@Composable
internal fun ProductSelectorRow(
    colors: AppColors,
    selectedProduct: Product?,
    allowProductChange: Boolean,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Product image box (40 dp)
        Box(
            modifier = Modifier
                .size(40.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(colors.surfaceBackground),
            contentAlignment = Alignment.Center,
        ) {
            // Prefers the remote imageUrl and falls back to the local imageUri. ifBlank turns
            // empty or whitespace values into null, so a blank URL still falls through: an
            // imageUrl of " " with imageUri set uses imageUri.
            val imgSrc =
                selectedProduct?.imageUrl?.ifBlank { null } ?: selectedProduct?.imageUri?.ifBlank { null }
            if (imgSrc != null && imgSrc.isNotBlank()) {
                AsyncImage(
                    model = imgSrc,
                    contentDescription = selectedProduct?.name,
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(3.dp),
                    contentScale = ContentScale.Fit,
                )
            } else {
                // This fallback icon covers both a missing product and a product with no image. It
                // is decorative, so it has no content description.
                Icon(
                    painter = hejiPainter(R.drawable.heji_spot_inventory),
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = colors.textTertiary,
                )
            }
        }

        Spacer(Modifier.width(10.dp))

        // Name + code/stock
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // With no product chosen, the name is replaced by the select prompt in tertiary color.
            // Long names are cut to one line with an ellipsis.
            Text(
                text = selectedProduct?.name ?: stringResource(R.string.inv_tap_select_product),
                color = if (selectedProduct != null) colors.textPrimary else colors.textTertiary,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            // Joins the product code and a stock-plus-unit string with " · ". A blank code is
            // dropped, so a product with code "A12" yields "A12 · " followed by stock and unit,
            // while a product with a blank code shows only stock and unit, written with no space
            // between them.
            val subtitle = buildList {
                selectedProduct?.productCode?.ifBlank { null }?.let { add(it) }
                selectedProduct?.let { add("${it.stock}${it.unit}") }
            }.joinToString(" · ")
            // With no product the list is empty and joinToString returns an empty string, so the
            // subtitle line is left out entirely.
            if (subtitle.isNotBlank()) {
                Text(
                    text = subtitle,
                    color = colors.textTertiary,
                    fontSize = 11.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
            }
        }

        // Dropdown indicator, shown only when the product can be changed
        if (allowProductChange) {
            // Tint Color.Unspecified keeps the drawable's own colors instead of recoloring it.
            Icon(
                painter = hejiPainter(R.drawable.heji_utility_dropdown),
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = Color.Unspecified,
            )
        }
    }
}
