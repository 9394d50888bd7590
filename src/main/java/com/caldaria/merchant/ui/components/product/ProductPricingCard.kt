/*
 * Renders a product-pricing card with an editable selling-price field, a read-only cost display
 * and, when both values are positive numbers, a margin and price-difference summary. The
 * composable holds no state of its own: the caller owns the price and cost strings, gets every
 * price keystroke through onPriceChange, and sets the border colour and the focus requester for
 * the price field. The summary row is worked out again on each recomposition from the current
 * strings. Blank or unparsable input makes that value 0.0, which hides the summary.
 */
package com.caldaria.merchant.ui.components.product

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.caldaria.merchant.R
import com.caldaria.merchant.ui.theme.AppTheme
import com.caldaria.merchant.utils.appString

@Composable
fun ProductPricingCard(
    price: String,
    onPriceChange: (String) -> Unit,
    costPrice: String,
    onCostPriceChange: (String) -> Unit,
    cardBorderColor: Color,
    priceFocusRequester: FocusRequester,
    modifier: Modifier = Modifier
) {
    // The theme palette is read once here and reused for every surface, text and field colour
    // below.
    val colors = AppTheme.colors

    // The outer border colour comes from the caller. The card never picks or changes it.
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(28.dp),
        color = colors.cardBackground,
        shadowElevation = 4.dp,
        border = BorderStroke(1.dp, cardBorderColor)
    ) {
        Column(modifier = Modifier.padding(24.dp)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The header icon sits on a 40dp rounded tile tinted with the primary colour at
                // 10% alpha, and the Box centres the icon in that tile.
                Surface(
                    modifier = Modifier.size(40.dp),
                    shape = RoundedCornerShape(12.dp),
                    color = colors.primary.copy(alpha = 0.1f)
                ) {
                    Box(contentAlignment = Alignment.Center) {
                        Icon(
                            imageVector = Icons.Default.Info,
                            contentDescription = null
                        )
                    }
                }
                Spacer(modifier = Modifier.width(14.dp))
                Text(
                    text = stringResource(R.string.pricing_info),
                    color = colors.textPrimary,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = 0.3.sp
                )
            }

            // This gap separates the header row from the two input columns.
            Spacer(modifier = Modifier.height(20.dp))

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top
            ) {
                // The weights 1.08 and 0.92 add up to 2, so the price column takes 54% of the row
                // width left after the 10dp spacing, and the cost column takes 46%.
                Column(modifier = Modifier.weight(1.08f)) {
                    Text(
                        text = stringResource(R.string.add_product_price),
                        modifier = Modifier.padding(start = 4.dp, bottom = 8.dp),
                        color = colors.textSecondary,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Medium
                    )
                    // Each edit is passed to onPriceChange unchanged, with no filtering. The
                    // Decimal keyboard type only sets the input mode, so price can still hold text
                    // that does not parse as a number.
                    OutlinedTextField(
                        value = price,
                        onValueChange = { onPriceChange(it) },
                        modifier = Modifier
                            .fillMaxWidth()
                            .focusRequester(priceFocusRequester),
                        placeholder = {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                // The placeholder shows only while price is empty. It draws a
                                // larger whole part and a smaller fractional part as two separate
                                // Texts.
                                Text("0", color = colors.primary, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                                Spacer(Modifier.width(2.dp))
                                Text("00", color = colors.textTertiary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                            }
                        },
                        leadingIcon = {
                            Text(
                                "¥",
                                color = colors.primary,
                                fontSize = 17.sp,
                                fontWeight = FontWeight.Bold
                            )
                        },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                        singleLine = true,
                        shape = RoundedCornerShape(16.dp),
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedContainerColor = Color.White,
                            unfocusedContainerColor = Color.White,
                            focusedBorderColor = colors.primary,
                            unfocusedBorderColor = colors.divider.copy(alpha = 0.72f)
                        )
                    )
                }

                Column(modifier = Modifier.weight(0.92f)) {
                    Text(
                        text = stringResource(R.string.add_product_cost),
                        modifier = Modifier.padding(start = 4.dp, bottom = 8.dp),
                        color = colors.textSecondary,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Medium
                    )
                    // The cost field is both disabled and readOnly, and its onValueChange does
                    // nothing, so the card can only display the cost. A blank costPrice shows a
                    // localized string in the tertiary colour. Any other value is shown with a ¥
                    // prefix in the primary text colour.
                    OutlinedTextField(
                        value = if (costPrice.isBlank()) appString(R.string.auto_l10n_76568196efde) else "¥$costPrice",
                        onValueChange = {},
                        modifier = Modifier
                            .fillMaxWidth(),
                        enabled = false,
                        readOnly = true,
                        textStyle = TextStyle(
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Medium
                        ),
                        singleLine = true,
                        shape = RoundedCornerShape(16.dp),
                        colors = OutlinedTextFieldDefaults.colors(
                            disabledTextColor = if (costPrice.isBlank()) colors.textTertiary else colors.textPrimary,
                            disabledContainerColor = Color.White,
                            disabledBorderColor = colors.divider.copy(alpha = 0.55f)
                        )
                    )
                    // A single-line caption under the cost field. maxLines = 1 keeps it from
                    // making the narrower column taller than the price column.
                    Text(
                        text = appString(R.string.auto_l10n_38d01913e9a1),
                        modifier = Modifier.padding(start = 2.dp, top = 3.dp),
                        color = colors.textTertiary,
                        fontSize = 11.sp,
                        maxLines = 1
                    )
                }
            }

            // Both strings are parsed on every recomposition. Empty or non-numeric text becomes
            // 0.0 instead of throwing.
            val priceValue = price.toDoubleOrNull() ?: 0.0
            val costValue = costPrice.toDoubleOrNull() ?: 0.0
            // The summary appears only when both values are above zero. Requiring costValue > 0
            // also keeps the percentage below from dividing by zero.
            if (priceValue > 0.0 && costValue > 0.0) {
                Spacer(modifier = Modifier.height(16.dp))

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(16.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Worked example: price "12" and cost "10" give diff 2.0 and percentage 20.0.
                    // Price "8" and cost "10" give diff -2.0 and percentage -20.0.
                    val diff = priceValue - costValue
                    // The margin is measured against cost. Because costValue is positive here,
                    // percentage always has the same sign as diff, so both chips pick the same
                    // colour.
                    val percentage = (diff / costValue) * 100

                    // The chip background is the text colour for its sign at 10% alpha. Zero
                    // counts as non-negative.
                    Surface(
                        modifier = Modifier.weight(1f),
                        shape = RoundedCornerShape(12.dp),
                        color = (if (percentage >= 0) Color(0xFF10B981) else Color(0xFFEF4444)).copy(alpha = 0.1f)
                    ) {
                        // A "+" is added only for values of zero or more, because format already
                        // prints the minus sign for negatives. The example values give "Margin:
                        // +20.0%" and "Margin: -20.0%".
                        Text(
                            text = "Margin: ${if (percentage >= 0) "+" else ""}${"%.1f".format(percentage)}%",
                            color = if (percentage >= 0) Color(0xFF10B981) else Color(0xFFEF4444),
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Bold,
                            modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp)
                        )
                    }

                    // This chip uses the same sign rule as the margin chip, but it tests diff
                    // directly.
                    Surface(
                        modifier = Modifier.weight(1f),
                        shape = RoundedCornerShape(12.dp),
                        color = if (diff >= 0) Color(0xFF10B981).copy(alpha = 0.1f) else Color(0xFFEF4444).copy(alpha = 0.1f)
                    ) {
                        // The sign and ¥ are written as a prefix, and abs removes the sign from
                        // the number so that it does not appear twice. With two decimals, the
                        // example values give "Diff: +¥2.00" and "Diff: -¥2.00".
                        Text(
                            text = "Diff: ${if (diff >= 0) "+¥" else "-¥"}${"%.2f".format(kotlin.math.abs(diff))}",
                            color = if (diff >= 0) Color(0xFF10B981) else Color(0xFFEF4444),
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Bold,
                            modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp)
                        )
                    }
                }
            }
        }
    }
}
