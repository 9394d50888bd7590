/*
 * Builds the rows of the category menu as a column-scoped lambda: one DropdownMenuItem per entry
 * of categoryOptions, in list order, each showing its icon and name. The row whose name equals
 * selectedCategory is marked with its category color, bold text and an 8% tinted background. An
 * empty list yields an empty menu, and repeated names yield repeated rows.
 */
package com.caldaria.merchant.ui.components.product

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.caldaria.merchant.data.model.ProductCategory
import com.caldaria.merchant.ui.theme.AppColors

import kotlin.Pair

// ProductSpecCard 的分类下拉菜单列 Composable。
internal fun CategoryMenuItemsContent(
    categoryOptions: List<String>,
    categoryIconMap: Map<String, Pair<String, Color>>,
    categoryMap: Map<String, ProductCategory>,
    onCategoryChange: (String) -> Unit,
    onExpandedCategoryChange: (Boolean) -> Unit,
    selectedCategory: String,
    colors: AppColors,
): @Composable ColumnScope.() -> Unit = {
        categoryOptions.forEach { category ->
            val (_, color) = categoryIconMap[category] ?: ("" to Color.Gray)
            // Same lookups as the anchor field: a name missing from categoryIconMap falls back to
            // gray, and a name missing from categoryMap passes null to categoryIconRes.
            val categoryResId = categoryIconRes(categoryMap[category])
            // A click first reports the chosen name and then closes the menu. Picking the category
            // that is already selected still calls onCategoryChange with the same value.
            DropdownMenuItem(
                text = {
                    androidx.compose.foundation.layout.Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        // Unlike the field's icon, this one carries the category name as its
                        // description and is drawn larger, 48 by 24 dp.
                        androidx.compose.foundation.Image(
                            painter =
                                androidx.compose.ui.res.painterResource(
                                    id = categoryResId,
                                ),
                            contentDescription = category,
                            contentScale = ContentScale.Fit,
                            modifier =
                                Modifier
                                    .height(24.dp)
                                    .width(48.dp),
                        )
                        // Selection is plain string equality. With options A and B and
                        // selectedCategory A, A is drawn bold in its category color and B is drawn
                        // medium in colors.textPrimary.
                        Text(
                            text = category,
                            color = if (selectedCategory == category) color else colors.textPrimary,
                            fontSize = 14.sp,
                            fontWeight = if (selectedCategory == category) FontWeight.Bold else FontWeight.Medium,
                        )
                    }
                },
                onClick = {
                    onCategoryChange(category)
                    onExpandedCategoryChange(false)
                },
                modifier =
                    Modifier
                        .background(
                            if (selectedCategory == category) color.copy(alpha = 0.08f) else Color.Transparent,
                        )
                        .padding(horizontal = 4.dp),
                contentPadding = PaddingValues(horizontal = 12.dp, vertical = 10.dp),
            )
        }
    }
