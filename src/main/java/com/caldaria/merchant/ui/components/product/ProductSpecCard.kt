/*
 * Renders the spec-and-stock card of a product form: every value arrives as a parameter and every
 * edit leaves through a callback, so the caller owns all state except the package-spec menu's open
 * flag. From top to bottom the card stacks the category picker, a stock display or stock input,
 * subcategory pickers, the two alert thresholds, NPK or seed growth fields, weight, spec, and the
 * package spec for pesticides. The subcategory and package pickers follow currentCategory, but the
 * NPK and seed-parameter blocks follow categoryMap[selectedCategory]. Private field composables
 * and internal icon lookups supply the repeated layouts and drawable ids.
 */
package com.caldaria.merchant.ui.components.product

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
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
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Divider
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.caldaria.merchant.R
import com.caldaria.merchant.data.model.PesticideSubcategory
import com.caldaria.merchant.data.model.ProductCategory
import com.caldaria.merchant.ui.components.hejiPainter
import com.caldaria.merchant.ui.theme.AppTheme
import com.caldaria.merchant.utils.appString

/**
 * 添加商品页面面板
 *
 * 显示商品的规格与库存信息，包括品类选择、库存、预警阈值、重量和规格选择
 * 支持品类联动：
 * - 农药：显示农药品类选择（杀虫剂、杀菌剂、除草剂等）和包装规格选择
 * - 种子：显示种子品类选择
 *
 * @param selectedCategory 当前选中的品类
 * @param onCategoryChange 品类变化回调
 * @param categoryOptions 品类选项列表
 * @param expandedCategory 品类下拉框展开状态
 * @param onExpandedCategoryChange 品类下拉框展开状态变化回调
 * @param categoryIconMap 品类图标映射
 * @param categoryMap 品类映射表
 * @param pesticideSubcategory 农药品类
 * @param onPesticideSubcategoryChange 农药品类变化回调
 * @param pesticideSubcategoryExpanded 农药品类下拉框展开状态
 * @param onPesticideSubcategoryExpandedChange 农药品类下拉框展开状态变化回调
 * @param seedSubcategory 种子品类
 * @param onSeedSubcategoryChange 种子品类变化回调
 * @param seedSubcategoryOptions 种子品类选项
 * @param seedSubcategoryExpanded 种子品类下拉框展开状态
 * @param onSeedSubcategoryExpandedChange 种子品类下拉框展开状态变化回调
 * @param onAddSeedSubcategory 添加种子品类回调
 * @param weight 产品重量/规格
 * @param onWeightChange 重量变化回调
 * @param selectedSpec 当前选中的规格
 * @param onSpecChange 规格变化回调
 * @param specOptions 规格选项列表
 * @param expandedSpec 规格下拉框展开状态
 * @param onExpandedSpecChange 规格下拉框展开状态变化回调
 * @param customSpecLabel 自定义规格标签
 * @param customSpecInput 自定义规格输入值
 * @param onShowCustomSpecDialog 显示自定义规格对话框回调
 * @param onManageSpecifications 管理规格回调
 * @param packageSpecification 农药包装规格
 * @param onPackageSpecificationChange 农药包装规格变化回调
 * @param packageSpecOptions 农药包装规格选项
 * @param onShowCustomPackageSpecDialog 显示自定义农药包装规格对话框回调
 * @param onManagePackageSpecifications 管理农药包装规格回调
 * @param cardBorderColor 卡片边框颜色
 * @param currentCategory 当前品类
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ProductSpecCard(
    // 品类参数
    selectedCategory: String,
    onCategoryChange: (String) -> Unit,
    categoryOptions: List<String>,
    expandedCategory: Boolean,
    onExpandedCategoryChange: (Boolean) -> Unit,
    categoryIconMap: Map<String, Pair<String, Color>>,
    categoryMap: Map<String, ProductCategory?>,
    pesticideSubcategory: com.caldaria.merchant.data.model.PesticideSubcategory?,
    onPesticideSubcategoryChange: (com.caldaria.merchant.data.model.PesticideSubcategory?) -> Unit,
    pesticideSubcategoryExpanded: Boolean,
    onPesticideSubcategoryExpandedChange: (Boolean) -> Unit,
    seedSubcategory: String?,
    onSeedSubcategoryChange: (String?) -> Unit,
    seedSubcategoryOptions: List<String>,
    seedSubcategoryExpanded: Boolean,
    onSeedSubcategoryExpandedChange: (Boolean) -> Unit,
    onAddSeedSubcategory: () -> Unit,
    // 库存与预警参数
    stock: String,
    onStockChange: (String) -> Unit,
    unit: String = "",
    lowStockThreshold: String,
    onLowStockThresholdChange: (String) -> Unit,
    criticalStockThreshold: String,
    onCriticalStockThresholdChange: (String) -> Unit,
    nutrientN: String,
    onNutrientNChange: (String) -> Unit,
    nutrientP: String,
    onNutrientPChange: (String) -> Unit,
    nutrientK: String,
    onNutrientKChange: (String) -> Unit,
    growthCycle: String,
    onGrowthCycleChange: (String) -> Unit,
    accumulatedTemperature: String,
    onAccumulatedTemperatureChange: (String) -> Unit,
    // 规格参数
    weight: String,
    onWeightChange: (String) -> Unit,
    selectedSpec: String,
    onSpecChange: (String) -> Unit,
    specOptions: List<String>,
    expandedSpec: Boolean,
    onExpandedSpecChange: (Boolean) -> Unit,
    customSpecLabel: String,
    customSpecInput: String,
    onShowCustomSpecDialog: () -> Unit,
    onManageSpecifications: () -> Unit,
    packageSpecification: String,
    onPackageSpecificationChange: (String?) -> Unit,
    packageSpecOptions: List<String>,
    onShowCustomPackageSpecDialog: () -> Unit,
    onManagePackageSpecifications: () -> Unit,
    // 样式参数
    cardBorderColor: Color,
    currentCategory: ProductCategory,
    // 入库相关参数
    productId: String? = null,
    onStockIn: (() -> Unit)? = null
) {
    // Colours are read once from AppTheme and reused by every block below.
    val colors = AppTheme.colors

    // The 1dp border colour comes from the caller's cardBorderColor. The fill stays the theme card
    // background.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(28.dp),
        color = colors.cardBackground,
        shadowElevation = 4.dp,
        border = BorderStroke(1.dp, cardBorderColor)
    ) {
        // All sections live in this one padded column. Vertical gaps between sections come from
        // explicit Spacers, not from an arrangement, so removing a Spacer closes that gap.
        Column(
            modifier = Modifier.padding(24.dp)
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The tile behind the header icon uses a fixed colour at 10% alpha, so it does not
                // follow the theme.
                Surface(
                    modifier = Modifier.size(40.dp),
                    shape = RoundedCornerShape(12.dp),
                    color = Color(0xFF8B5CF6).copy(alpha = 0.1f)
                ) {
                    Box(contentAlignment = Alignment.Center) {
                        // tint = Color.Unspecified keeps the drawable's own colours instead of
                        // recolouring it with the current content colour. Most icons on this card
                        // use the same setting.
                        Icon(
                            painter = hejiPainter(R.drawable.heji_order_all_products),
                            contentDescription = null,
                            modifier = Modifier.size(22.dp),
                            tint = Color.Unspecified
                        )
                    }
                }
                Spacer(Modifier.width(14.dp))
                // The title comes from a string resource. Several labels further down are fixed
                // Chinese literals instead.
                Text(
                    text = stringResource(R.string.add_product_spec_stock),
                    color = colors.textPrimary,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = 0.3.sp
                )
            }

            Spacer(Modifier.height(20.dp))

            // 品类选择
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // Any expand request is treated as a toggle. The Boolean the box passes is ignored
                // and the negation of expandedCategory is sent, so the open state shown is
                // whatever the caller writes back.
                ExposedDropdownMenuBox(
                    expanded = expandedCategory,
                    onExpandedChange = { onExpandedCategoryChange(!expandedCategory) },
                    modifier = Modifier.fillMaxWidth()
                ) {
                    // The field is read-only and onValueChange is a no-op, so a menu row is the
                    // only way to change the category. For the leading icon,
                    // categoryMap[selectedCategory] is null both when the name is missing from the
                    // map and when it maps to null. In either case the elvis falls back to the
                    // all-products drawable.
                    OutlinedTextField(
                        value = selectedCategory,
                        onValueChange = {},
                        readOnly = true,
                        modifier = Modifier
                            .menuAnchor()
                            .fillMaxWidth(),
                        leadingIcon = {
                            val iconRes = categoryMap[selectedCategory]?.let { categoryIconRes(it) }
                                ?: R.drawable.heji_order_all_products
                            Icon(
                                painter = hejiPainter(iconRes),
                                contentDescription = null,
                                modifier = Modifier.size(22.dp)
                            )
                        },
                        trailingIcon = {
                            ExposedDropdownMenuDefaults.TrailingIcon(expanded = expandedCategory)
                        },
                        keyboardOptions = KeyboardOptions(
                            keyboardType = KeyboardType.Text,
                            imeAction = ImeAction.Next
                        ),
                        shape = RoundedCornerShape(14.dp),
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedBorderColor = colors.primary,
                            unfocusedBorderColor = colors.divider
                        )
                    )

                    // Dismissing the menu only closes it through the callback. It never changes
                    // the selection.
                    ExposedDropdownMenu(
                        expanded = expandedCategory,
                        onDismissRequest = { onExpandedCategoryChange(false) }
                    ) {
                        // There is one row per name in categoryOptions, in list order. Picking a
                        // row reports the name first and then closes the menu. The row icon comes
                        // from categoryMap, so a name absent from the map shows the all-products
                        // drawable. Its accessibility text is the first element of the
                        // categoryIconMap pair, or none when the name has no entry there.
                        categoryOptions.forEach { category ->
                            DropdownMenuItem(
                                text = {
                                    Text(
                                        text = category,
                                        color = colors.textPrimary
                                    )
                                },
                                onClick = {
                                    onCategoryChange(category)
                                    onExpandedCategoryChange(false)
                                },
                                leadingIcon = {
                                    Icon(
                                        painter = hejiPainter(categoryIconRes(categoryMap[category])),
                                        contentDescription = categoryIconMap[category]?.first,
                                        tint = Color.Unspecified,
                                        modifier = Modifier.size(22.dp)
                                    )
                                }
                            )
                        }
                    }
                }

                // 当前库存 + 入库按钮（单一行）
                if (productId != null && onStockIn != null) {
                    // 编辑模式：显示当前库存和入库按钮
                    Surface(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(14.dp),
                        color = colors.surfaceBackground,
                        border = BorderStroke(1.dp, colors.divider)
                    ) {
                        // Edit mode is entered only when both productId and onStockIn are
                        // non-null. Stock is then shown as plain text, and the button beside it
                        // hands control to onStockIn. If either value is null, the else branch
                        // shows an editable stock field instead. That field sends raw text to
                        // onStockChange: its Number keyboard type is only a hint, and nothing here
                        // filters the text.
                        Row(
                            modifier = Modifier
                                .padding(12.dp)
                                .fillMaxWidth(),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.SpaceBetween
                        ) {
                            // The left group holds the icon and a label/value column. SpaceBetween
                            // in the parent row pushes the button to the right edge.
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Icon(
                                    painter = hejiPainter(R.drawable.heji_utility_stock_alert),
                                    contentDescription = null,
                                    modifier = Modifier.size(22.dp),
                                    tint = Color.Unspecified
                                )
                                Spacer(modifier = Modifier.width(6.dp))
                                Column {
                                    Text(
                                        text = stringResource(R.string.add_product_current_stock),
                                        color = colors.textSecondary,
                                        fontSize = 11.sp
                                    )
                                    // The unit is appended only when it is non-empty. For example,
                                    // stock "25" with unit "kg" shows "25 kg", while the default
                                    // empty unit shows just "25".
                                    Text(
                                        text = if (unit.isEmpty()) stock else "$stock $unit",
                                        color = colors.textPrimary,
                                        fontSize = 16.sp,
                                        fontWeight = FontWeight.Bold
                                    )
                                }
                            }
                            // The enclosing null check smart-casts onStockIn to non-null, so it
                            // can be passed straight in as the click handler.
                            Button(
                                onClick = onStockIn,
                                shape = RoundedCornerShape(10.dp),
                                colors = ButtonDefaults.buttonColors(
                                    containerColor = colors.primary,
                                    contentColor = Color.White
                                ),
                                modifier = Modifier
                                    .height(44.dp),
                                contentPadding = PaddingValues(horizontal = 16.dp, vertical = 10.dp)
                            ) {
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    // With tint Unspecified, the white contentColor from the
                                    // button colours does not recolour this icon, though it does
                                    // colour the text beside it.
                                    Icon(
                                        painter = hejiPainter(R.drawable.heji_pesticide_pallet),
                                        contentDescription = null,
                                        modifier = Modifier.size(14.dp),
                                        tint = Color.Unspecified
                                    )
                                    Spacer(modifier = Modifier.width(4.dp))
                                    Text(stringResource(R.string.btn_stock_in), fontSize = 12.sp)
                                }
                            }
                        }
                    }
                } else {
                    // 新增模式：显示库存输入框（可编辑）
                    OutlinedTextField(
                        value = stock,
                        onValueChange = onStockChange,
                        modifier = Modifier.fillMaxWidth(),
                        label = {
                            Text(
                                stringResource(R.string.add_product_current_stock),
                                color = colors.textSecondary
                            )
                        },
                        keyboardOptions = KeyboardOptions(
                            keyboardType = KeyboardType.Number,
                            imeAction = ImeAction.Next
                        ),
                        singleLine = true,
                        shape = RoundedCornerShape(12.dp),
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedContainerColor = Color.White,
                            unfocusedContainerColor = Color.White,
                            focusedBorderColor = colors.primary,
                            unfocusedBorderColor = colors.divider
                        )
                    )
                }
            }

            // 农药品类选择（当品类为农药时显示）
            if (currentCategory == ProductCategory.PESTICIDE) {
                // This block is keyed to currentCategory being PESTICIDE, not to the selected
                // category name. The 16dp gap sits inside the condition, so nothing is left behind
                // when the block is hidden.
                Spacer(Modifier.height(16.dp))

                // This box uses the same toggle pattern as the category box: the requested value
                // is ignored and the current flag is negated.
                ExposedDropdownMenuBox(
                    expanded = pesticideSubcategoryExpanded,
                    onExpandedChange = { onPesticideSubcategoryExpandedChange(!pesticideSubcategoryExpanded) }
                ) {
                    // The field shows the enum's displayName, or an empty string while no
                    // subcategory is chosen. When focused, the border takes the theme's warning
                    // colour instead of primary.
                    OutlinedTextField(
                        value = pesticideSubcategory?.displayName ?: "",
                        onValueChange = {},
                        readOnly = true,
                        modifier = Modifier
                            .menuAnchor()
                            .fillMaxWidth(),
                        label = {
                            Text(
                                stringResource(R.string.add_product_pesticide_subcategory),
                                color = colors.textSecondary
                            )
                        },
                        leadingIcon = {
                            pesticideSubcategory?.let {
                                // The leading icon exists only once a subcategory is set. No tint
                                // is passed here, so the field's leading-icon colour applies. The
                                // menu rows, by contrast, pass Color.Unspecified to keep the
                                // drawable's own colours.
                                val iconRes = pesticideSubcategoryIconRes(it)
                                Icon(
                                    painter = hejiPainter(iconRes),
                                    contentDescription = null,
                                    modifier = Modifier.size(22.dp)
                                )
                            }
                        },
                        trailingIcon = {
                            ExposedDropdownMenuDefaults.TrailingIcon(expanded = pesticideSubcategoryExpanded)
                        },
                        keyboardOptions = KeyboardOptions(
                            keyboardType = KeyboardType.Text,
                            imeAction = ImeAction.Next
                        ),
                        shape = RoundedCornerShape(12.dp),
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedBorderColor = colors.warning,
                            unfocusedBorderColor = colors.divider
                        )
                    )

                    // Dismissing the menu only closes it. The chosen subcategory is left as it is.
                    ExposedDropdownMenu(
                        expanded = pesticideSubcategoryExpanded,
                        onDismissRequest = { onPesticideSubcategoryExpandedChange(false) }
                    ) {
                        // values() lists every enum constant in declaration order, so a new
                        // constant appears in this menu without further edits.
                        // pesticideSubcategoryIconRes is an exhaustive when, so that constant also
                        // needs a branch there before the code compiles.
                        com.caldaria.merchant.data.model.PesticideSubcategory.values().forEach { subcategory ->
                            DropdownMenuItem(
                                text = {
                                    Text(
                                        subcategory.displayName,
                                        color = colors.textPrimary
                                    )
                                },
                                onClick = {
                                    onPesticideSubcategoryChange(subcategory)
                                    onPesticideSubcategoryExpandedChange(false)
                                },
                                leadingIcon = {
                                    val iconRes = pesticideSubcategoryIconRes(subcategory)
                                    Icon(
                                        painter = hejiPainter(iconRes),
                                        contentDescription = null,
                                        modifier = Modifier.size(22.dp),
                                        tint = Color.Unspecified
                                    )
                                }
                            )
                        }
                    }
                }
            }

            // 种子品类选择（当品类为种子时显示）
            if (currentCategory == ProductCategory.SEED) {
                // This block appears only while currentCategory is SEED. Its choices come from
                // seedSubcategoryOptions, a plain string list rather than an enum.
                Spacer(Modifier.height(16.dp))

                ExposedDropdownMenuBox(
                    expanded = seedSubcategoryExpanded,
                    onExpandedChange = { onSeedSubcategoryExpandedChange(!seedSubcategoryExpanded) }
                ) {
                    // A null subcategory shows as empty text. The field is read-only, so the menu
                    // is the only way to change it.
                    OutlinedTextField(
                        value = seedSubcategory ?: "",
                        onValueChange = {},
                        readOnly = true,
                        modifier = Modifier
                            .menuAnchor()
                            .fillMaxWidth(),
                        label = {
                            Text(
                                stringResource(R.string.add_product_seed_subcategory),
                                color = colors.textSecondary
                            )
                        },
                        leadingIcon = {
                            if (!seedSubcategory.isNullOrEmpty()) {
                                // This runs only for a non-empty name. An unlisted name still gets
                                // an icon: the generic seed drawable from the else branch of
                                // seedSubcategoryIconRes.
                                val iconRes = seedSubcategoryIconRes(seedSubcategory)
                                Icon(
                                    painter = hejiPainter(iconRes),
                                    contentDescription = null,
                                    modifier = Modifier.size(22.dp)
                                )
                            }
                        },
                        trailingIcon = {
                            ExposedDropdownMenuDefaults.TrailingIcon(expanded = seedSubcategoryExpanded)
                        },
                        keyboardOptions = KeyboardOptions(
                            keyboardType = KeyboardType.Text,
                            imeAction = ImeAction.Next
                        ),
                        shape = RoundedCornerShape(12.dp),
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedBorderColor = colors.primary,
                            unfocusedBorderColor = colors.divider
                        )
                    )

                    ExposedDropdownMenu(
                        expanded = seedSubcategoryExpanded,
                        onDismissRequest = { onSeedSubcategoryExpandedChange(false) }
                    ) {
                        // Rows follow the order of seedSubcategoryOptions. Clicking a row sends
                        // its string and then closes the menu.
                        seedSubcategoryOptions.forEach { subcategory ->
                            DropdownMenuItem(
                                text = {
                                    Text(
                                        subcategory,
                                        color = colors.textPrimary
                                    )
                                },
                                onClick = {
                                    onSeedSubcategoryChange(subcategory)
                                    onSeedSubcategoryExpandedChange(false)
                                },
                                leadingIcon = {
                                    val iconRes = seedSubcategoryIconRes(subcategory)
                                    Icon(
                                        painter = hejiPainter(iconRes),
                                        contentDescription = null,
                                        modifier = Modifier.size(22.dp),
                                        tint = Color.Unspecified
                                    )
                                }
                            )
                        }
                        // A fixed "+ 添加" row always ends the list, after a divider, even when the
                        // options list is empty. It calls onAddSeedSubcategory and closes the
                        // menu, but it does not change seedSubcategory itself.
                        Divider()
                        DropdownMenuItem(
                            text = {
                                Text(
                                    "+ 添加",
                                    color = colors.primary,
                                    fontWeight = FontWeight.Medium
                                )
                            },
                            onClick = {
                                onAddSeedSubcategory()
                                onSeedSubcategoryExpandedChange(false)
                            }
                        )
                    }
                }
            }

            // The alert-threshold header appears for every category. The icon here is the same
            // stock-alert drawable used in edit mode above.
            Spacer(Modifier.height(16.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                Icon(
                    painter = hejiPainter(R.drawable.heji_utility_stock_alert),
                    contentDescription = null,
                    modifier = Modifier.size(22.dp),
                    tint = Color.Unspecified
                )
                Spacer(modifier = Modifier.width(6.dp))
                Text(
                    text = stringResource(R.string.add_product_alert_threshold),
                    color = colors.textSecondary,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Medium
                )
            }

            Spacer(Modifier.height(8.dp))
            // The two threshold fields get equal width through weight(1f) each, with 12dp between
            // them. Top alignment keeps their titles level.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top
            ) {
                // The placeholder "10" is only hint text shown while the value is empty. It is
                // never sent to onLowStockThresholdChange.
                AlertThresholdField(
                    title = appString(R.string.auto_l10n_60eed57ebcc0),
                    value = lowStockThreshold,
                    placeholder = "10",
                    containerColor = Color(0xFFFFF3E0),
                    borderColor = Color(0xFFFF9800),
                    onValueChange = onLowStockThresholdChange,
                    modifier = Modifier.weight(1f)
                )
                // The critical threshold uses the same layout with its own colours and the hint
                // "3". Nothing in this card compares the two thresholds with each other.
                AlertThresholdField(
                    title = appString(R.string.auto_l10n_92d22b28cbc8),
                    value = criticalStockThreshold,
                    placeholder = "3",
                    containerColor = Color(0xFFFFEBEE),
                    borderColor = Color(0xFFFF5252),
                    onValueChange = onCriticalStockThresholdChange,
                    modifier = Modifier.weight(1f)
                )
            }

            // The NPK block appears only when the selected name maps to FERTILIZER in categoryMap.
            // A name missing from the map, or mapped to null, hides it together with its leading
            // gap.
            if (categoryMap[selectedCategory] == ProductCategory.FERTILIZER) {
                Spacer(Modifier.height(16.dp))
                Text(
                    text = stringResource(R.string.add_product_npk),
                    color = colors.textSecondary,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Medium
                )
                Spacer(Modifier.height(8.dp))
                // Three equal columns are aligned at the bottom, so the input boxes line up even
                // if the content above them differs in height.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Bottom
                ) {
                    // Each lambda only forwards the text. NutrientInputField does no filtering, so
                    // whatever the keyboard allows reaches onNutrientNChange, and likewise for P
                    // and K below.
                    NutrientInputField(
                        iconRes = R.drawable.heji_nutrient_nitrogen,
                        symbol = "N",
                        value = nutrientN,
                        onValueChange = { onNutrientNChange(it) },
                        accent = Color(0xFF35B96F),
                        modifier = Modifier.weight(1f)
                    )
                    NutrientInputField(
                        iconRes = R.drawable.heji_nutrient_phosphorus,
                        symbol = "P",
                        value = nutrientP,
                        onValueChange = { onNutrientPChange(it) },
                        accent = Color(0xFFFF8A3D),
                        modifier = Modifier.weight(1f)
                    )
                    NutrientInputField(
                        iconRes = R.drawable.heji_nutrient_potassium,
                        symbol = "K",
                        value = nutrientK,
                        onValueChange = { onNutrientKChange(it) },
                        accent = Color(0xFFF5B800),
                        modifier = Modifier.weight(1f)
                    )
                }
            }

            // The seed-parameter block is keyed to categoryMap[selectedCategory], like the NPK
            // block. The seed subcategory picker above keys off currentCategory instead.
            if (categoryMap[selectedCategory] == ProductCategory.SEED) {
                Spacer(Modifier.height(16.dp))
                Text(
                    text = stringResource(R.string.add_product_seed_params),
                    color = colors.textSecondary,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Medium
                )
                Spacer(Modifier.height(8.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The placeholder "天" hints at a count of days. No keyboard type or filter is
                    // set, so raw text goes to onGrowthCycleChange.
                    OutlinedTextField(
                        value = growthCycle,
                        onValueChange = onGrowthCycleChange,
                        modifier = Modifier.weight(1f),
                        label = {
                            Text(
                                "生长周期",
                                color = colors.textSecondary
                            )
                        },
                        placeholder = {
                            Text(
                                "天",
                                color = colors.textTertiary
                            )
                        },
                        singleLine = true,
                        shape = RoundedCornerShape(12.dp),
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedContainerColor = Color.White,
                            unfocusedContainerColor = Color.White,
                            focusedBorderColor = colors.primary,
                            unfocusedBorderColor = colors.divider
                        )
                    )
                    // The placeholder is "℃". This field has the same unfiltered handling as the
                    // growth cycle, with its text going to onAccumulatedTemperatureChange.
                    OutlinedTextField(
                        value = accumulatedTemperature,
                        onValueChange = onAccumulatedTemperatureChange,
                        modifier = Modifier.weight(1f),
                        label = {
                            Text(
                                "积温",
                                color = colors.textSecondary
                            )
                        },
                        placeholder = {
                            Text(
                                "℃",
                                color = colors.textTertiary
                            )
                        },
                        singleLine = true,
                        shape = RoundedCornerShape(12.dp),
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedContainerColor = Color.White,
                            unfocusedContainerColor = Color.White,
                            focusedBorderColor = colors.primary,
                            unfocusedBorderColor = colors.divider
                        )
                    )
                }
            }

            // 规格描述和重量配置
            Spacer(Modifier.height(16.dp))

            // The weight, spec and package-spec fields share this column. Here the 12dp gaps come
            // from the arrangement rather than from Spacers.
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // Filtering happens before the dot check. Typing "12kg" sends "12", and pasting
                // "abc" sends an empty string, which is accepted and clears the weight.
                OutlinedTextField(
                    value = weight,
                    onValueChange = { newWeight ->
                        // 过滤非数字字符：只允许数字和小数点
                        val filteredWeight = newWeight.filter { it.isDigit() || it == '.' }
                        // 防止输入多个小数点
                        if (filteredWeight.count { it == '.' } <= 1) {
                            // This is reached only with at most one dot. An edit to "1.2.5" keeps
                            // both dots after filtering and is dropped entirely. The field then
                            // keeps showing the caller's previous weight, because its value is the
                            // weight parameter.
                            onWeightChange(filteredWeight)
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    label = {
                        Text(
                            stringResource(R.string.add_product_weight),
                            color = colors.textSecondary
                        )
                    },
                    placeholder = {
                        Text(
                            text = if (currentCategory == ProductCategory.TOOL) {
                                // For TOOL the placeholder is a string resource instead of "0.0".
                                // The "kg" suffix is the same for every category.
                                stringResource(R.string.add_product_spec_model)
                            } else {
                                "0.0"
                            },
                            color = colors.textTertiary
                        )
                    },
                    suffix = {
                        Text(
                            "kg",
                            color = colors.textSecondary
                        )
                    },
                    // 农机额外显示提示文字
                    supportingText = if (currentCategory == ProductCategory.TOOL) {
                        {
                            // supportingText is a nullable slot, so passing null for other
                            // categories removes the helper line altogether.
                            Text(
                                "农机请填写整机重量",
                                color = colors.textTertiary,
                                fontSize = 12.sp
                            )
                        }
                    } else null,
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Decimal,  // 小数类型，允许输入数字和小数点
                        imeAction = ImeAction.Next
                    ),
                    singleLine = true,
                    shape = RoundedCornerShape(12.dp),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedContainerColor = Color.White,
                        unfocusedContainerColor = Color.White,
                        focusedBorderColor = colors.primary,
                        unfocusedBorderColor = colors.divider
                    )
                )

                // 规格与包装规格的强调色随品类变化
                val specAccentColor = when (currentCategory) {
                    // Each listed category gets its own accent, and any other category, such as
                    // FEED, falls to the else colour. The same value colours the spec field's
                    // focused border, its fixed menu rows, and the package-spec field and preset
                    // icons.
                    ProductCategory.FERTILIZER -> Color(0xFF4CAF50)
                    ProductCategory.SEED -> Color(0xFFFF9800)
                    ProductCategory.PESTICIDE -> Color(0xFF9C27B0)
                    ProductCategory.TOOL -> Color(0xFF2196F3)
                    else -> Color(0xFF607D8B)
                }

                // This box uses the same toggle-by-negation as the other caller-owned menus.
                ExposedDropdownMenuBox(
                    expanded = expandedSpec,
                    onExpandedChange = { onExpandedSpecChange(!expandedSpec) },
                    modifier = Modifier.fillMaxWidth()
                ) {
                    // 选中自定义规格时显示用户输入的值
                    val displaySpec = if (selectedSpec == customSpecLabel && customSpecInput.isNotEmpty()) {
                        // For example, when selectedSpec equals customSpecLabel and
                        // customSpecInput is "2L", the field shows "2L". If customSpecInput is
                        // empty, it shows selectedSpec, which is the label itself.
                        customSpecInput
                    } else {
                        selectedSpec
                    }

                    // The field is editable, so every keystroke goes through the branches below
                    // instead of being stored as typed. Their order matters: the exact words "添加"
                    // and "管理" open dialogs and never become a value, and text that already
                    // carries the "自定义: " prefix passes through unchanged. "无" clears the spec to
                    // an empty string, and any other non-empty text gets the prefix added. Typing
                    // "a" and then "b" sends "自定义: a" and then "自定义: ab": the field shows the
                    // prefixed value back, so the second edit lands in the prefix branch and the
                    // prefix is never doubled. An empty edit, or one that leaves only part of the
                    // prefix, clears the spec to an empty string.
                    OutlinedTextField(
                        value = displaySpec,
                        onValueChange = { newValue ->
                            when {
                                // 自定义选项：打开对话框
                                newValue == "添加" -> {
                                    // The menu's "添加" row calls the same onShowCustomSpecDialog,
                                    // so typing the word and clicking the row lead to the same
                                    // dialog. Neither path touches expandedSpec.
                                    onShowCustomSpecDialog()
                                }
                                newValue == "管理" -> {
                                    // This mirrors the fixed "管理" row at the bottom of the menu.
                                    onManageSpecifications()
                                }
                                // The second condition applies only while the field shows a
                                // prefixed value. From "自定义: ab", a backspace leaving "自定义:" is a
                                // prefix of "自定义: " and clears the spec. If the field shows a
                                // preset such as "500ml", editing it to "500m" skips this branch
                                // and reaches the last one, which sends "自定义: 500m".
                                newValue.isEmpty() ||
                                    (displaySpec.startsWith("自定义: ") && "自定义: ".startsWith(newValue)) -> {
                                    onSpecChange("")
                                }
                                // This pass-through also covers a complete "自定义: ..." value pasted
                                // in at once.
                                newValue.startsWith("自定义: ") -> {
                                    // 用户选择了之前输入的自定义值，直接使用
                                    onSpecChange(newValue)
                                }
                                // "无" 选项：清除规格
                                newValue == "无" -> {
                                    // Clearing sends an empty string here. The package-spec field
                                    // below clears with null instead.
                                    onSpecChange("")
                                }
                                // 直接输入：视为自定义规格，添加"自定义: "前缀
                                newValue.isNotEmpty() -> {
                                    // By this point isNotEmpty is always true, because the empty
                                    // case was taken earlier. This acts as the catch-all branch.
                                    onSpecChange("自定义: $newValue")
                                }
                            }
                        },
                        readOnly = false, // 允许直接编辑
                        modifier = Modifier
                            .menuAnchor()
                            .fillMaxWidth(),
                        label = {
                            Text(
                                "规格",
                                color = colors.textSecondary
                            )
                        },
                        trailingIcon = {
                            ExposedDropdownMenuDefaults.TrailingIcon(expanded = expandedSpec)
                        },
                        keyboardOptions = KeyboardOptions(
                            keyboardType = KeyboardType.Text,
                            imeAction = ImeAction.Next
                        ),
                        shape = RoundedCornerShape(12.dp),
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedBorderColor = specAccentColor,
                            unfocusedBorderColor = colors.divider
                        ),
                        singleLine = true,
                        placeholder = {
                            Text(
                                "选择或输入规格",
                                color = colors.textSecondary
                            )
                        }
                    )

                    // The menu lists every entry of specOptions, then a divider, then the fixed
                    // "管理" and "添加" rows.
                    ExposedDropdownMenu(
                        expanded = expandedSpec,
                        onDismissRequest = { onExpandedSpecChange(false) }
                    ) {
                        // The shown text drops the "自定义: " prefix, but a click sends the whole
                        // option. Choosing "自定义: 2L" displays "2L" in the menu and stores "自定义:
                        // 2L", which the field then shows with its prefix.
                        specOptions.forEach { option ->
                            DropdownMenuItem(
                                text = {
                                    // 显示时提取实际值
                                    val displayText = if (option.startsWith("自定义: ")) {
                                        option.removePrefix("自定义: ")
                                    } else {
                                        option
                                    }
                                    Text(
                                        text = displayText,
                                        color = colors.textPrimary
                                    )
                                },
                                onClick = {
                                    onSpecChange(option)
                                    onExpandedSpecChange(false)
                                },
                                leadingIcon = {
                                    when {
                                        // An option equal to "添加" gets only the Add icon; its
                                        // click still goes through onSpecChange like any other
                                        // option. All other options use the pesticide drawable,
                                        // whatever the category.
                                        option == "添加" -> Icon(
                                            imageVector = Icons.Default.Add,
                                            contentDescription = null,
                                            tint = colors.success
                                        )
                                        else -> {
                                            Icon(
                                                painter = hejiPainter(R.drawable.heji_order_pesticide),
                                                contentDescription = null,
                                                tint = Color.Unspecified
                                            )
                                        }
                                    }
                                }
                            )
                        }
                        Divider()
                        // The "管理" row only calls onManageSpecifications. The menu's open state is
                        // left to the caller.
                        DropdownMenuItem(
                            text = {
                                Text(
                                    text = "管理",
                                    color = specAccentColor,
                                    fontWeight = FontWeight.Medium
                                )
                            },
                            onClick = {
                                onManageSpecifications()
                            },
                            leadingIcon = {
                                Icon(
                                    imageVector = Icons.Default.Settings,
                                    contentDescription = "管理产品规格",
                                    tint = specAccentColor
                                )
                            }
                        )
                        // The "添加" row only calls onShowCustomSpecDialog. Like "管理", it does not
                        // change expandedSpec.
                        DropdownMenuItem(
                            text = {
                                Text(
                                    text = "添加",
                                    color = specAccentColor,
                                    fontWeight = FontWeight.Medium
                                )
                            },
                            onClick = {
                                onShowCustomSpecDialog()
                            },
                            leadingIcon = {
                                Icon(
                                    imageVector = Icons.Default.Add,
                                    contentDescription = "添加产品规格",
                                    tint = specAccentColor
                                )
                            }
                        )
                    }
                }

                // 农药品类：显示包装规格选择
                if (currentCategory == ProductCategory.PESTICIDE) {
                    // Unlike the other menus, this open flag is held here with remember. It is
                    // created inside the PESTICIDE branch, so it is forgotten when that branch
                    // leaves composition and starts closed the next time pesticide applies.
                    var expandedPackage by remember { mutableStateOf(false) }
                    // Here the box's requested value is stored directly instead of negating the
                    // current flag.
                    ExposedDropdownMenuBox(
                        expanded = expandedPackage,
                        onExpandedChange = { expandedPackage = it }
                    ) {
                        // This local shadows the outer colors with the same AppTheme lookup.
                        val colors = AppTheme.colors

                        // Unlike the spec field, typed text is stored as it is, with no prefix.
                        // Typing "200ml" sends "200ml".
                        OutlinedTextField(
                            value = packageSpecification,
                            onValueChange = { newValue ->
                                when {
                                    // Typing exactly "添加" or "管理" opens a dialog without storing
                                    // anything.
                                    newValue == "添加" -> {
                                        onShowCustomPackageSpecDialog()
                                    }
                                    newValue == "管理" -> {
                                        onManagePackageSpecifications()
                                    }
                                    // Typing exactly "无" clears the package spec with null, the
                                    // same as the "无" menu row.
                                    newValue == "无" -> {
                                        onPackageSpecificationChange(null)
                                    }
                                    // An empty edit matches no branch, so nothing is sent and the
                                    // field keeps showing packageSpecification. Clearing goes
                                    // through "无".
                                    newValue.isNotEmpty() -> {
                                        onPackageSpecificationChange(newValue)
                                    }
                                }
                            },
                            readOnly = false,
                            modifier = Modifier
                                .menuAnchor()
                                .fillMaxWidth(),
                            label = {
                                Text(
                                    "包装规格",
                                    color = colors.textSecondary
                                )
                            },
                            trailingIcon = {
                                ExposedDropdownMenuDefaults.TrailingIcon(expanded = expandedPackage)
                            },
                            keyboardOptions = KeyboardOptions(
                                keyboardType = KeyboardType.Text,
                                imeAction = ImeAction.Next
                            ),
                            shape = RoundedCornerShape(12.dp),
                            colors = OutlinedTextFieldDefaults.colors(
                                focusedBorderColor = specAccentColor,
                                unfocusedBorderColor = colors.divider
                            ),
                            singleLine = true,
                            placeholder = {
                                Text(
                                    "选择或输入包装规格",
                                    color = colors.textSecondary
                                )
                            }
                        )

                        // The menu order is the "无" row, a divider, the presets from
                        // packageSpecOptions, another divider, and then the fixed "管理" and "添加"
                        // rows.
                        ExposedDropdownMenu(
                            expanded = expandedPackage,
                            onDismissRequest = { expandedPackage = false }
                        ) {
                            // 显示"无"选项
                            DropdownMenuItem(
                                text = {
                                    Text(
                                        text = "无（不设置包装规格）",
                                        color = colors.textSecondary
                                    )
                                },
                                onClick = {
                                    onPackageSpecificationChange(null)
                                    expandedPackage = false
                                }
                            )
                            // Each preset is sent exactly as listed and closes the menu. An entry
                            // equal to "添加" only changes its icon; it is still stored like any
                            // other preset.
                            Divider()

                            // 显示预设包装规格选项
                            packageSpecOptions.forEach { option ->
                                DropdownMenuItem(
                                    text = {
                                        Text(
                                            text = option,
                                            color = colors.textPrimary
                                        )
                                    },
                                    onClick = {
                                        onPackageSpecificationChange(option)
                                        expandedPackage = false
                                    },
                                    leadingIcon = {
                                        when (option) {
                                            "添加" -> Icon(
                                                imageVector = Icons.Default.Add,
                                                contentDescription = null,
                                                tint = colors.success
                                            )
                                            else -> Icon(
                                                painter = hejiPainter(R.drawable.heji_pesticide_package),
                                                contentDescription = null,
                                                tint = specAccentColor,
                                                modifier = Modifier.size(16.dp)
                                            )
                                        }
                                    }
                                )
                            }
                            Divider()
                            // The fixed rows use colors.success rather than specAccentColor.
                            // Unlike the preset rows, they call their callback without changing
                            // expandedPackage.
                            DropdownMenuItem(
                                text = {
                                    Text(
                                        text = "管理",
                                        color = colors.success,
                                        fontWeight = FontWeight.Medium
                                    )
                                },
                                onClick = {
                                    onManagePackageSpecifications()
                                },
                                leadingIcon = {
                                    Icon(
                                        imageVector = Icons.Default.Settings,
                                        contentDescription = "管理包装规格",
                                        tint = colors.success
                                    )
                                }
                            )
                            // This row opens the custom package-spec dialog. The callback returns
                            // nothing, so any resulting value has to come back through
                            // packageSpecification.
                            DropdownMenuItem(
                                text = {
                                    Text(
                                        text = "添加",
                                        color = colors.success,
                                        fontWeight = FontWeight.Medium
                                    )
                                },
                                onClick = {
                                    onShowCustomPackageSpecDialog()
                                },
                                leadingIcon = {
                                    Icon(
                                        imageVector = Icons.Default.Add,
                                        contentDescription = "添加包装规格",
                                        tint = colors.success
                                    )
                                }
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Builds one nutrient column: a 58dp drawable, the symbol in the accent colour, and a centred
 * single-line field whose focused border also uses the accent. Text goes to onValueChange
 * unchanged; the Number keyboard type is a hint, not a filter.
 */
@Composable
private fun NutrientInputField(
    iconRes: Int,
    symbol: String,
    value: String,
    onValueChange: (String) -> Unit,
    accent: Color,
    modifier: Modifier = Modifier
) {
    val colors = AppTheme.colors
    Column(
        modifier = modifier,
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top
    ) {
        // The icon's contentDescription is the symbol, so "N", "P" or "K" is what accessibility
        // services read for it.
        Icon(
            painter = hejiPainter(iconRes),
            contentDescription = symbol,
            modifier = Modifier.size(58.dp),
            tint = Color.Unspecified
        )
        Text(
            text = symbol,
            color = accent,
            fontSize = 15.sp,
            fontWeight = FontWeight.Black
        )
        Spacer(Modifier.height(4.dp))
        // textAlign Center is copied onto the ambient text style, so the number sits centred in
        // the narrow third-width box.
        OutlinedTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier.fillMaxWidth(),
            textStyle = LocalTextStyle.current.copy(textAlign = TextAlign.Center),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            singleLine = true,
            shape = RoundedCornerShape(12.dp),
            colors = OutlinedTextFieldDefaults.colors(
                focusedContainerColor = Color.White,
                unfocusedContainerColor = Color.White,
                focusedBorderColor = accent,
                unfocusedBorderColor = colors.divider
            )
        )
    }
}

/**
 * Builds a titled field for one stock alert threshold. An edit passes only when every character is
 * a digit, and the focused border colour comes from the caller.
 */
@Composable
private fun AlertThresholdField(
    title: String,
    value: String,
    placeholder: String,
    containerColor: Color,
    borderColor: Color,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier
) {
    val colors = AppTheme.colors

    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // maxLines = 1 keeps a long title on one line, so the two fields in the row stay level.
        Text(
            text = title,
            color = colors.textSecondary,
            fontSize = 12.sp,
            fontWeight = FontWeight.Medium,
            maxLines = 1
        )
        Spacer(Modifier.height(6.dp))
        // all() on an empty string is true, so clearing the field passes through. "12" passes,
        // while "1.5", "-3" or a pasted "12a" are dropped whole, and the field keeps the caller's
        // last value.
        OutlinedTextField(
            value = value,
            onValueChange = { if (it.all { c -> c.isDigit() }) onValueChange(it) },
            modifier = Modifier.fillMaxWidth(),
            placeholder = {
                Text(
                    text = placeholder,
                    color = colors.textTertiary
                )
            },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            singleLine = true,
            shape = RoundedCornerShape(12.dp),
            colors = OutlinedTextFieldDefaults.colors(
                focusedContainerColor = Color.White,
                unfocusedContainerColor = Color.White,
                focusedBorderColor = borderColor,
                unfocusedBorderColor = colors.divider
            )
        )
    }
}

/**
 * Maps a category to its list icon. The else branch catches null and every constant not listed,
 * which all show the all-products drawable. This lookup feeds both the category field's leading
 * icon and each category menu row.
 */
internal fun categoryIconRes(category: ProductCategory?): Int {
    return when (category) {
        ProductCategory.FERTILIZER -> R.drawable.heji_order_fertilizer
        ProductCategory.SEED -> R.drawable.heji_order_seed
        ProductCategory.PESTICIDE -> R.drawable.heji_order_pesticide
        ProductCategory.TOOL -> R.drawable.heji_order_farm_tools
        ProductCategory.FEED -> R.drawable.heji_order_feed
        else -> R.drawable.heji_order_all_products
    }
}

/**
 * This when is exhaustive over the enum plus null, so a new PesticideSubcategory constant breaks
 * compilation until it gets a branch here. ACARICIDE shares the insecticide drawable, and null
 * gets the general pesticide drawable.
 */
internal fun pesticideSubcategoryIconRes(subcategory: com.caldaria.merchant.data.model.PesticideSubcategory?): Int {
    return when (subcategory) {
        com.caldaria.merchant.data.model.PesticideSubcategory.ACARICIDE -> R.drawable.heji_pesticide_insecticide
        com.caldaria.merchant.data.model.PesticideSubcategory.INSECTICIDE -> R.drawable.heji_pesticide_insecticide
        com.caldaria.merchant.data.model.PesticideSubcategory.FUNGICIDE -> R.drawable.heji_pesticide_fungicide
        com.caldaria.merchant.data.model.PesticideSubcategory.HERBICIDE -> R.drawable.heji_pesticide_herbicide
        com.caldaria.merchant.data.model.PesticideSubcategory.PLANT_GROWTH_REGULATOR -> R.drawable.heji_pesticide_growth_regulator
        com.caldaria.merchant.data.model.PesticideSubcategory.NUTRIENT -> R.drawable.heji_pesticide_nutrient
        null -> R.drawable.heji_order_pesticide
    }
}

/**
 * Matches the seed name exactly, with no trimming or case folding. The three gourd names share one
 * drawable. Null and any unlisted name get the generic seed icon.
 */
internal fun seedSubcategoryIconRes(subcategory: String?): Int {
    return when (subcategory) {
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
}
