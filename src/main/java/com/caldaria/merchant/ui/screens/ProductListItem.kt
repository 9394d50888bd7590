/*
 * Renders one product as a card in a product list, with an image or placeholder, a name line with
 * a stock-action menu, chips for category, subcategory and specification, optional badges, the
 * price and an inventory summary. A tap calls onClick. A long press sets local dialog state, and
 * the dialog calls onDelete only when the user confirms. The top-level helpers below it map
 * categories and subcategories to drawable icons, provide the stock-in or stock-out dropdown, and
 * lay out the stock figures. The stock figures show the orderable amount only when the setting
 * from rememberShowOrderableStock is on.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.IconButton
import androidx.compose.ui.unit.Dp
import com.caldaria.merchant.ui.settings.rememberShowOrderableStock
import com.caldaria.merchant.data.model.effectiveOrderStock
import android.net.Uri
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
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
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.caldaria.merchant.R
import com.caldaria.merchant.data.model.PesticideSubcategory
import com.caldaria.merchant.data.model.Product
import com.caldaria.merchant.data.model.ProductCategory
import com.caldaria.merchant.ui.components.hejiPainter
import com.caldaria.merchant.ui.theme.AppTheme
import com.caldaria.merchant.utils.appString

@OptIn(ExperimentalFoundationApi::class)
@Composable
fun ProductListItem(
    product: Product,
    onClick: () -> Unit,
    onDelete: () -> Unit,
    onStockInClick: () -> Unit,
    onStockOutClick: () -> Unit,
    isTablet: Boolean = false
) {
    // Read once here and reused by every child below, so all chips and texts in the card take
    // their colours from the same theme.
    val colors = AppTheme.colors
    // Remembered per list item, so opening the delete dialog on one card does not affect the
    // others.
    var showDeleteDialog by remember { mutableStateOf(false) }

    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(20.dp),
        color = colors.cardBackground,
        border = BorderStroke(1.dp, colors.cardBorder),
        shadowElevation = 2.dp
    ) {
        // clip comes before combinedClickable so the press ripple stays inside the rounded
        // corners. padding comes after it, so the 14dp margin is part of the tap and long-press
        // area.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(20.dp))
                .combinedClickable(
                    onLongClick = { showDeleteDialog = true },
                    onClick = onClick
                )
                .padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Its result is the base of the title text, which may get a nutrient total
                // appended below.
                val primaryName = product.managementDisplayName()
                // A usable imageUrl wins over imageUri. Blank values and the literal text "null"
                // count as no image, so a stored "null" shows the placeholder icon instead of a
                // failed load.
                val imageUrl = product.imageUrl?.takeIf { it.isNotBlank() && it != "null" } 
                    ?: product.imageUri?.takeIf { it.isNotBlank() && it != "null" }
                
                // 左侧：商品图片或占位图标
                Box(
                    modifier = Modifier
                        .size(if (isTablet) 92.dp else 82.dp)
                        .clip(RoundedCornerShape(14.dp))
                        .background(if (imageUrl != null) Color.White else colors.surfaceBackground)
                        .border(1.dp, colors.divider, RoundedCornerShape(14.dp)),
                    contentAlignment = Alignment.Center
                ) {
                    // The white background set above applies only on this branch. Without an image
                    // the box keeps the surface colour behind the tinted placeholder.
                    if (imageUrl != null) {
                        val context = LocalContext.current
                        val imageRequest = ImageRequest.Builder(context)
                            .data(if (imageUrl.startsWith("content://") || imageUrl.startsWith("file://")) Uri.parse(imageUrl) else imageUrl)
                            .crossfade(true)
                            .build()
                        
                        // ContentScale.Inside keeps the whole picture visible and never scales it
                        // up beyond its own size within the padded 82dp or 92dp box.
                        AsyncImage(
                            model = imageRequest,
                            contentDescription = product.name,
                            modifier = Modifier.fillMaxSize().padding(8.dp),
                            contentScale = ContentScale.Inside
                        )
                    } else {
                        // 无图片时显示库存占位图标
                        Icon(
                            painter = hejiPainter(R.drawable.heji_spot_inventory),
                            contentDescription = null,
                            modifier = Modifier.size(40.dp),
                            tint = colors.primary.copy(alpha = 0.3f)
                        )
                    }
                }

                // Weight 1 gives this column all the width left after the fixed-size image and the
                // 12dp gap.
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.Top
                    ) {
                        // The inner weighted row lets a long name wrap or ellipsize within two
                        // lines, while the stock button on the right keeps its fixed 30dp size.
                        Row(
                            modifier = Modifier.weight(1f),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Text(
                                text = if (product.category == ProductCategory.FERTILIZER && !product.nutrientContent.isNullOrBlank()) {
                                    // For fertilizer, nutrientContent is split on hyphens and its
                                    // first three parts are summed. A missing or non-numeric part
                                    // counts as 0, and any parts after the third are ignored.
                                    val parts = product.nutrientContent!!.split("-")
                                    val n = parts.getOrNull(0)?.toDoubleOrNull() ?: 0.0
                                    val p = parts.getOrNull(1)?.toDoubleOrNull() ?: 0.0
                                    val k = parts.getOrNull(2)?.toDoubleOrNull() ?: 0.0
                                    val total = n + p + k
                                    // Whole totals drop the decimal and others keep one digit. For
                                    // example, "15-15-15" gives 45 and shows as "(45%)", while
                                    // "10.5-5-5" gives 20.5 and shows as "(20.5%)".
                                    val displayTotal = if (total == total.toInt().toDouble()) total.toInt().toString() else String.format("%.1f", total)
                                    "$primaryName ($displayTotal%)"
                                } else {
                                    primaryName
                                },
                                color = colors.textPrimary,
                                fontSize = if (isTablet) 16.sp else 15.sp,
                                fontWeight = FontWeight.Bold,
                                maxLines = 2,
                                overflow = TextOverflow.Ellipsis
                            )
                        }
                        Spacer(modifier = Modifier.width(8.dp))
                        // Tapping opens a menu rather than calling a callback directly, so
                        // stock-in and stock-out share one small icon button in the title row.
                        ProductStockActionButton(
                            buttonSize = 30.dp,
                            iconSize = 15.dp,
                            onStockIn = onStockInClick,
                            onStockOut = onStockOutClick
                        )
                    }

                    // The serial line is left out entirely when productCode is null or blank, so
                    // no empty row takes up space.
                    product.productCode?.takeIf { it.isNotBlank() }?.let { code ->
                        Text(
                            text = stringResource(R.string.product_serial, code),
                            color = colors.textTertiary,
                            fontSize = 11.sp,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                    }

                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Surface(
                            shape = RoundedCornerShape(8.dp),
                            color = colors.primary.copy(alpha = 0.1f)
                        ) {
                            // The icon comes from the shared mapping below, while the label
                            // literal is chosen inline. Both are exhaustive over ProductCategory,
                            // so adding a category requires changing both.
                            val categoryIconRes = productListCategoryIconRes(product.category)
                            val categoryLabel = when (product.category) {
                                ProductCategory.FERTILIZER -> "化肥"
                                ProductCategory.PESTICIDE -> "农药"
                                ProductCategory.SEED -> "种子"
                                ProductCategory.TOOL -> "工具"
                                ProductCategory.FEED -> "饲料"
                                ProductCategory.OTHER -> "其他"
                            }
                            Row(
                                modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Icon(
                                    painter = hejiPainter(categoryIconRes),
                                    contentDescription = null,
                                    modifier = Modifier.size(12.dp),
                                    tint = Color.Unspecified
                                )
                                Spacer(modifier = Modifier.width(4.dp))
                                // The literal label is passed as a format argument to a string
                                // resource rather than shown directly.
                                Text(
                                    text = appString(R.string.auto_l10n_dd3fd16e94c0, categoryLabel),
                                    fontSize = 10.sp,
                                    fontWeight = FontWeight.Medium,
                                    color = colors.primary
                                )
                            }
                        }
                        
                        // This chip is only shown for products that have a pesticide subcategory.
                        // It uses the warning colour to stand apart from the category chip.
                        product.pesticideSubcategory?.let { subcat ->
                            Surface(
                                shape = RoundedCornerShape(8.dp),
                                color = colors.warning.copy(alpha = 0.1f)
                            ) {
                                val iconRes = productListPesticideIconRes(subcat)
                                Row(
                                    modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    Icon(
                                        painter = hejiPainter(iconRes),
                                        contentDescription = null,
                                        modifier = Modifier.size(12.dp),
                                        tint = Color.Unspecified
                                    )
                                    Spacer(modifier = Modifier.width(4.dp))
                                    Text(
                                        text = subcat.displayName,
                                        fontSize = 10.sp,
                                        fontWeight = FontWeight.Medium,
                                        color = colors.warning
                                    )
                                }
                            }
                        }
                        
                        // seedSubcategory is free text. It is shown as is, and it picks its icon
                        // by exact string match in productListSeedIconRes.
                        product.seedSubcategory?.let { subcat ->
                            Surface(
                                shape = RoundedCornerShape(8.dp),
                                color = colors.success.copy(alpha = 0.1f)
                            ) {
                                val seedRes = productListSeedIconRes(subcat)
                                Row(
                                    modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    Icon(
                                        painter = hejiPainter(seedRes),
                                        contentDescription = null,
                                        modifier = Modifier.size(12.dp),
                                        tint = Color.Unspecified
                                    )
                                    Spacer(modifier = Modifier.width(4.dp))
                                    Text(
                                        text = subcat,
                                        fontSize = 10.sp,
                                        fontWeight = FontWeight.Medium,
                                        color = colors.success
                                    )
                                }
                            }
                        }
                        
                        // 显示规格参数中的第一级
                        val spec = product.specification
                        if (!spec.isNullOrBlank()) {
                            // The specification may hold two levels joined by a fixed delimiter.
                            // This chip shows only the text before it. For "A｜大包装：B", it shows
                            // "A". Without the delimiter, it shows the whole specification.
                            val specParts = spec.split("｜大包装：", limit = 2)
                            Surface(
                                shape = RoundedCornerShape(8.dp),
                                color = colors.info.copy(alpha = 0.1f)
                            ) {
                                val level1 = specParts.firstOrNull()
                                Row(
                                    modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    Text(
                                        text = "📊 $level1",
                                        fontSize = 10.sp,
                                        fontWeight = FontWeight.Medium,
                                        color = colors.info
                                    )
                                }
                            }
                        }
                    }

                    // The same split is repeated here to take the text after the delimiter. It is
                    // null when there is no delimiter or when nothing but blanks follows it, and
                    // in that case the bundle chip is skipped.
                    val packageSpec = product.specification
                        ?.split("｜大包装：", limit = 2)
                        ?.getOrNull(1)
                        ?.takeIf { it.isNotBlank() }
                    if (packageSpec != null) {
                        Surface(
                            shape = RoundedCornerShape(8.dp),
                            color = colors.warning.copy(alpha = 0.10f)
                        ) {
                            Text(
                                text = appString(R.string.product_bundle_format, packageSpec),
                                fontSize = 10.sp,
                                fontWeight = FontWeight.Medium,
                                color = colors.warning,
                                modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp)
                            )
                        }
                    }

                    // Blank manufacturers are treated like null, so the line is only drawn when
                    // there is real text.
                    val manufacturer = product.manufacturer?.takeIf { it.isNotBlank() }
                    if (manufacturer != null) {
                        Text(
                            text = stringResource(R.string.history_item_manufacturer_format, manufacturer),
                            color = colors.textTertiary,
                            fontSize = 11.sp,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                    }

                    // The badge row is only created when at least one badge applies, which avoids
                    // an empty row and its spacing.
                    if (product.pricePending || !product.sourceSystem.isNullOrBlank()) {
                        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                            if (product.pricePending) {
                                Surface(shape = RoundedCornerShape(7.dp), color = colors.warningBg) {
                                    Text(appString(R.string.auto_l10n_bc7ea934b11a), modifier = Modifier.padding(horizontal = 5.dp, vertical = 1.dp), color = colors.warning, fontSize = 10.sp)
                                }
                            }
                            if (!product.sourceSystem.isNullOrBlank()) {
                                Surface(shape = RoundedCornerShape(7.dp), color = colors.infoBg) {
                                    Text(appString(R.string.auto_l10n_b9c23b9701d8), modifier = Modifier.padding(horizontal = 5.dp, vertical = 1.dp), color = colors.info, fontSize = 10.sp)
                                }
                            }
                        }
                    }

                    // Price and unit are inserted with their default string forms and no extra
                    // formatting.
                    Text(
                        text = "¥${product.price}/${product.unit}",
                        color = colors.primary,
                        fontSize = if (isTablet) 18.sp else 16.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }

            // Placed outside the image-and-details row so the stock figures span the full card
            // width under both.
            ProductInventorySummary(
                product = product,
                modifier = Modifier.fillMaxWidth(),
                compact = false
            )
        }
    }

    // The dialog sits outside the Surface. It is driven only by the long-press state, and both
    // dismissal and cancel reset that state.
    if (showDeleteDialog) {
        AlertDialog(
            onDismissRequest = { showDeleteDialog = false },
            title = { Text(appString(R.string.auto_l10n_30cd033c98aa)) },
            text = { Text(appString(R.string.auto_l10n_92d1bd30ae55, product.name)) },
            confirmButton = {
                TextButton(
                    onClick = {
                        onDelete()
                        showDeleteDialog = false
                    }
                ) {
                    // onDelete runs before the flag is cleared, so the delete request is issued
                    // even though the dialog closes in the same click.
                    Text(appString(R.string.auto_l10n_ec20e5d6afee), color = AppTheme.colors.error)
                }
            },
            dismissButton = {
                TextButton(onClick = { showDeleteDialog = false }) {
                    Text(appString(R.string.auto_l10n_c8563c3329b8))
                }
            }
        )
    }
}

/**
 * Exhaustive over ProductCategory, so a new enum value will not compile until it has an icon here.
 */
private fun productListCategoryIconRes(category: ProductCategory): Int = when (category) {
    ProductCategory.FERTILIZER -> R.drawable.heji_order_fertilizer
    ProductCategory.PESTICIDE -> R.drawable.heji_order_pesticide
    ProductCategory.SEED -> R.drawable.heji_order_seed
    ProductCategory.TOOL -> R.drawable.heji_order_farm_tools
    ProductCategory.FEED -> R.drawable.heji_order_feed
    ProductCategory.OTHER -> R.drawable.heji_order_other_products
}

private fun productListPesticideIconRes(category: PesticideSubcategory): Int = when (category) {
    PesticideSubcategory.INSECTICIDE -> R.drawable.heji_pesticide_insecticide
    PesticideSubcategory.FUNGICIDE -> R.drawable.heji_pesticide_fungicide
    PesticideSubcategory.HERBICIDE -> R.drawable.heji_pesticide_herbicide
    PesticideSubcategory.PLANT_GROWTH_REGULATOR -> R.drawable.heji_pesticide_growth_regulator
    PesticideSubcategory.NUTRIENT -> R.drawable.heji_pesticide_nutrient
    // ACARICIDE has no icon of its own and reuses the insecticide drawable.
    PesticideSubcategory.ACARICIDE -> R.drawable.heji_pesticide_insecticide
}

// 按种子细分名称选择图标，未匹配时使用通用种子图标
private fun productListSeedIconRes(category: String): Int = when (category) {
    "棉花" -> R.drawable.heji_crop_cotton
    "玉米" -> R.drawable.heji_crop_corn
    "向日葵" -> R.drawable.heji_crop_sunflower
    "花种子" -> R.drawable.heji_seed_flower
    "菜种子" -> R.drawable.heji_seed_vegetable
    "葫芦瓜" -> R.drawable.heji_crop_seed_gourd
    "籽用葫芦瓜" -> R.drawable.heji_crop_seed_gourd
    "籽用西葫芦" -> R.drawable.heji_crop_seed_gourd
    else -> R.drawable.heji_order_seed
}

// 库存操作按钮：点开后选择入库或出库
@Composable
internal fun ProductStockActionButton(
    buttonSize: Dp,
    iconSize: Dp,
    onStockIn: () -> Unit,
    onStockOut: () -> Unit
) {
    // Local to each button instance. It is only set to true by the icon tap, and any menu item or
    // dismissal sets it back to false.
    var expanded by remember { mutableStateOf(false) }
    Box {
        IconButton(onClick = { expanded = true }, modifier = Modifier.size(buttonSize)) {
            // StockActionIconContent returns content that is invoked right away as the button
            // body, sized by iconSize.
            StockActionIconContent(iconSize)()
        }
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            // Each item closes the menu before calling its callback, so the menu is already
            // dismissed if the callback opens a dialog or moves to another screen.
            DropdownMenuItem(
                text = { Text(stringResource(R.string.stock_in)) },
                onClick = { expanded = false; onStockIn() }
            )
            DropdownMenuItem(
                text = { Text(stringResource(R.string.stock_out)) },
                onClick = { expanded = false; onStockOut() }
            )
        }
    }
}

// 库存摘要：实际库存，开启显示时加上可下单库存
@Composable
internal fun ProductInventorySummary(
    product: Product,
    modifier: Modifier = Modifier,
    compact: Boolean = false
) {
    val colors = AppTheme.colors
    // A setting state. When it changes, the summary recomposes and the second chip appears or
    // disappears.
    val showOrderableStock by rememberShowOrderableStock()
    // compact only changes the value font size here, and whether the first chip receives true as
    // its first argument.
    val valueFontSize = if (compact) 12.sp else 15.sp
    // The 8dp top padding is added after any caller modifier, so it always applies inside whatever
    // modifier is passed in.
    Row(modifier = modifier.padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Each chip has weight 1. With the setting off, the single chip fills the row. With it on,
        // the two chips split the row equally.
        BoxWithConstraints(modifier = Modifier.weight(1f)) {
            // The first chip's label switches to the "actual stock" resource only when the
            // orderable figure is also shown, so the two numbers can be told apart.
            with(
                ProductStockMetricChipContent(
                    !compact, colors.textPrimary,
                    stringResource(if (showOrderableStock) R.string.inventory_actual_stock else R.string.inventory_stock),
                    "${product.stock}${product.unit}", valueFontSize
                )
            ) { invoke() }
        }
        if (showOrderableStock) {
            BoxWithConstraints(modifier = Modifier.weight(1f)) {
                // The orderable chip always passes false as its first argument and uses the info
                // colour. Its value comes from effectiveOrderStock rather than stock.
                with(
                    ProductStockMetricChipContent(
                        false, colors.info,
                        stringResource(R.string.inventory_orderable_stock),
                        "${product.effectiveOrderStock}${product.unit}", valueFontSize
                    )
                ) { invoke() }
            }
        }
    }
}
