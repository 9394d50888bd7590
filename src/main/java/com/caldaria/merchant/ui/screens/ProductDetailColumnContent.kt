/*
 * Lays out the body of a product detail view as one padded column whose rows are spaced 8 dp
 * apart. From top to bottom it shows the title with optional nutrient content, an optional brand
 * chip, and the category row with any subcategories. Then come a registration-number chip for
 * pesticides, the specification chips, an inventory summary and the description. Most rows appear
 * only when their source field is present and non-blank, so an unset field drops its row instead
 * of leaving a gap. Stock and order counts come from two caller-owned MutableState holders rather
 * than from the product, so changing either state recomposes the summary without a new Product.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.caldaria.merchant.R
import com.caldaria.merchant.data.model.PesticideSubcategory
import com.caldaria.merchant.data.model.Product
import com.caldaria.merchant.data.model.ProductCategory
import com.caldaria.merchant.data.model.formattedNutrientContent
import com.caldaria.merchant.ui.components.hejiPainter
import com.caldaria.merchant.ui.components.product.fertilizerBrandVisual
import com.caldaria.merchant.ui.theme.AppTheme
import com.caldaria.merchant.utils.appString
import com.caldaria.merchant.utils.localizedDisplayName
import com.caldaria.merchant.utils.localizedSeedSubcategoryName

/**
 * The ColumnScope receiver means callers can invoke this only inside a column. The body builds its
 * own nested Column and uses none of the receiver's scope members.
 */
@Composable
internal fun ColumnScope.ProductDetailColumnContent(
    product: Product,
    currentStockState: MutableState<Int>,
    currentOrderStockState: MutableState<Int>
) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            buildString {
                // The nutrient content is appended in full-width parentheses only when
                // formattedNutrientContent returns non-null. For example, name N with content C
                // gives "N（C）", while a null result leaves just N.
                append(product.managementDisplayName())
                formattedNutrientContent(product)?.let { append("（$it）") }
            },
            color = AppTheme.colors.textPrimary,
            fontSize = 20.sp,
            fontWeight = FontWeight.Bold
        )
        // The brand chip needs both a non-blank brand and a non-null visual from
        // fertilizerBrandVisual. A brand for which it returns null shows nothing.
        product.brand?.takeIf { it.isNotBlank() }?.let { brand ->
            fertilizerBrandVisual(brand)?.let { visual ->
                Surface(
                    shape = RoundedCornerShape(9.dp),
                    color = AppTheme.colors.primary.copy(alpha = 0.09f)
                ) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp)
                    ) {
                        // A 22 dp rounded badge filled with the visual's background color holds
                        // its short label in 10 sp extra-bold text. The official name follows it
                        // after a 7 dp gap.
                        Box(
                            modifier = Modifier
                                .size(22.dp)
                                .clip(RoundedCornerShape(7.dp))
                                .background(visual.backgroundColor),
                            contentAlignment = Alignment.Center
                        ) {
                            Text(
                                visual.shortLabel,
                                color = visual.labelColor,
                                fontSize = 10.sp,
                                fontWeight = FontWeight.ExtraBold
                            )
                        }
                        Spacer(Modifier.width(7.dp))
                        Text(
                            visual.officialName,
                            color = AppTheme.colors.primary,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Color.Unspecified as the tint keeps each drawable's own colors instead of recoloring
            // it. The null content description marks the icon as decorative, so the text beside it
            // carries the meaning.
            Icon(
                painter = hejiPainter(productCategoryIconRes(product.category)),
                contentDescription = null,
                modifier = Modifier.size(24.dp),
                tint = Color.Unspecified
            )
            Spacer(modifier = Modifier.width(7.dp))
            Text(
                product.category.localizedDisplayName(),
                color = AppTheme.colors.textSecondary,
                fontSize = 14.sp
            )
            // The pesticide and seed subcategories are checked independently, so a product with
            // both shows both after the category. Each one is preceded by a 10 dp gap.
            product.pesticideSubcategory?.let { pesticideSub ->
                Spacer(modifier = Modifier.width(10.dp))
                Icon(
                    painter = hejiPainter(productDetailPesticideIconRes(pesticideSub)),
                    contentDescription = null,
                    modifier = Modifier.size(24.dp),
                    tint = Color.Unspecified
                )
                Spacer(modifier = Modifier.width(7.dp))
                Text(
                    pesticideSub.localizedDisplayName(),
                    color = AppTheme.colors.textSecondary,
                    fontSize = 14.sp
                )
            }
            // The seed subcategory is a string key here, so blank keys are dropped before it is
            // localized through the string extension.
            product.seedSubcategory?.takeIf { it.isNotBlank() }?.let { seedSubKey ->
                Spacer(modifier = Modifier.width(10.dp))
                Icon(
                    painter = hejiPainter(productDetailSeedIconRes(seedSubKey)),
                    contentDescription = null,
                    modifier = Modifier.size(24.dp),
                    tint = Color.Unspecified
                )
                Spacer(modifier = Modifier.width(7.dp))
                Text(
                    seedSubKey.localizedSeedSubcategoryName(),
                    color = AppTheme.colors.textSecondary,
                    fontSize = 14.sp
                )
            }
        }
        // The registration number chip appears only for the PESTICIDE category. A number set on a
        // product of any other category is not shown.
        if (product.category == ProductCategory.PESTICIDE) {
            product.registrationNumber?.takeIf { it.isNotBlank() }?.let { regNum ->
                Surface(
                    shape = RoundedCornerShape(10.dp),
                    color = AppTheme.colors.primary.copy(alpha = 0.1f)
                ) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        modifier = Modifier.padding(horizontal = 10.dp, vertical = 7.dp)
                    ) {
                        Icon(
                            painter = hejiPainter(R.drawable.ic_hb_product_pesticide),
                            contentDescription = null,
                            modifier = Modifier.size(22.dp),
                            tint = Color.Unspecified
                        )
                        Spacer(modifier = Modifier.width(7.dp))
                        // The text is kept to one line with an ellipsis, so a long number cannot
                        // wrap and grow the chip.
                        Text(
                            appString(R.string.auto_l10n_c7957d6447fb, regNum),
                            color = AppTheme.colors.primary,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Medium,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
                }
            }
        }
        product.specification?.takeIf { it.isNotBlank() }?.let { spec ->
            // A bulk package spec may follow the separator
            val specParts = spec.split("｜大包装：", limit = 2)
            Surface(
                shape = RoundedCornerShape(10.dp),
                color = AppTheme.colors.info.copy(alpha = 0.08f)
            ) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    modifier = Modifier.padding(horizontal = 10.dp, vertical = 7.dp)
                ) {
                    Icon(
                        painter = hejiPainter(R.drawable.ic_hb_spec_bag),
                        contentDescription = null,
                        modifier = Modifier.size(22.dp),
                        tint = Color.Unspecified
                    )
                    Spacer(modifier = Modifier.width(7.dp))
                    // If the spec starts with the separator, part 0 is empty. In that case the
                    // whole raw spec, separator included, is shown instead of an empty chip.
                    Text(
                        specParts[0].ifEmpty { spec },
                        color = AppTheme.colors.textSecondary,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Medium
                    )
                }
            }
            // A second part exists only when the separator occurred, and a blank remainder shows
            // no warning chip. This Surface supplies the warning-tinted background behind the
            // padded text of PackageSpecWarningContent.
            specParts.getOrNull(1)?.takeIf { it.isNotBlank() }?.let { packageSpec ->
                Surface(
                    shape = RoundedCornerShape(10.dp),
                    color = AppTheme.colors.warning.copy(alpha = 0.1f)
                ) {
                    PackageSpecWarningContent(packageSpec)
                }
            }
        }
        // The summary receives a product copy whose stockQuantity and orderQuantity come from the
        // two states. Reading .value during composition subscribes this call, so a change to
        // either state recomposes it with the new counts. Every other field still comes from
        // product.
        ProductInventorySummary(
            product = product.copy(
                stockQuantity = currentStockState.value,
                orderQuantity = currentOrderStockState.value
            ),
            modifier = Modifier.fillMaxWidth()
        )
        if (product.description.isNotEmpty()) {
            // The column's 8 dp spacing applies on both sides of this 4 dp Spacer, putting 20 dp
            // between the inventory summary and the description.
            Spacer(modifier = Modifier.height(4.dp))
            Text(product.description, color = AppTheme.colors.textSecondary, fontSize = 14.sp, lineHeight = 20.sp)
        }
    }
}
