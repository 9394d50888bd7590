/*
 * Builds the content of a category dropdown as a lambda to run inside an ExposedDropdownMenuBox.
 * It holds a read-only outlined field that shows the selected category with its icon and arrow,
 * and the menu whose rows come from CategoryMenuItemsContent. The caller holds both the selection
 * and the open state. The field never edits its own text, so the shown value changes only when a
 * menu row calls onCategoryChange. The category's color comes from categoryIconMap, with gray as
 * the fallback for unknown names, and it tints the arrow, the focused border and a 5% focused
 * background. The receiver is kept as boxScope so the nested lambdas can still reach menuAnchor
 * and ExposedDropdownMenu.
 */
package com.caldaria.merchant.ui.components.product

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBoxScope
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.caldaria.merchant.data.model.ProductCategory
import com.caldaria.merchant.ui.theme.AppColors

import kotlin.Pair

// ProductSpecCard 的分类下拉框内容 Composable。
// 包含 OutlinedTextField 与 ExposedDropdownMenu，菜单项由 CategoryMenuItemsContent 提供。
@OptIn(ExperimentalMaterial3Api::class)
internal fun CategoryDropdownBoxContent(
    categoryIconMap: Map<String, Pair<String, Color>>,
    selectedCategory: String,
    categoryMap: Map<String, ProductCategory>,
    colors: AppColors,
    expandedCategory: Boolean,
    onExpandedCategoryChange: (Boolean) -> Unit,
    categoryOptions: List<String>,
    onCategoryChange: (String) -> Unit,
): @Composable ExposedDropdownMenuBoxScope.() -> Unit = {
    val boxScope = this

        val (_, color) = categoryIconMap[selectedCategory] ?: ("" to Color.Gray)
        val categoryResId = categoryIconRes(categoryMap[selectedCategory])
        OutlinedTextField(
            value = selectedCategory,
            onValueChange = {},
            readOnly = true,
            label = {
                Text(
                    text = "分类",
                    color = colors.textPrimary,
                )
            },
            trailingIcon = {
                androidx.compose.foundation.layout.Row(
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Icon for the selected category, resolved through categoryIconRes from its
                    // categoryMap entry, which is null when the name has no entry; painterResource
                    // needs the returned id to be a real drawable. It is drawn 40 by 20 dp with 4
                    // dp of space before the arrow, and has no content description because the
                    // name is already the field's text.
                    androidx.compose.foundation.Image(
                        painter =
                            androidx.compose.ui.res.painterResource(
                                id = categoryResId,
                            ),
                        contentDescription = null,
                        contentScale = ContentScale.Fit,
                        modifier =
                            Modifier
                                .height(20.dp)
                                .width(40.dp)
                                .padding(end = 4.dp),
                    )
                    // 下拉箭头使用分类主题色
                    CompositionLocalProvider(LocalContentColor provides color) {
                        // The arrow only reflects expandedCategory as passed in. Nothing in this
                        // lambda sets it to true, and dismissing the menu only reports false
                        // through onExpandedCategoryChange, so the caller must feed the new value
                        // back before the arrow and menu change. The same flag drives
                        // ExposedDropdownMenu below, which keeps the arrow direction and the menu
                        // visibility in step.
                        ExposedDropdownMenuDefaults.TrailingIcon(
                            expanded = expandedCategory,
                        )
                    }
                }
            },
            textStyle =
                TextStyle(
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Medium,
                ),
            singleLine = true,
            modifier =
                with(boxScope) { Modifier.menuAnchor() }
                    .fillMaxWidth(),
            shape = RoundedCornerShape(12.dp),
            colors =
                OutlinedTextFieldDefaults.colors(
                    focusedBorderColor = color,
                    unfocusedBorderColor = colors.divider,
                    focusedContainerColor = color.copy(alpha = 0.05f),
                    unfocusedContainerColor = Color.White,
                ),
        )
        boxScope.ExposedDropdownMenu(
            expanded = expandedCategory,
            onDismissRequest = { onExpandedCategoryChange(false) },
            modifier = Modifier.background(Color.White),
            content =
                CategoryMenuItemsContent(
                    categoryOptions,
                    categoryIconMap,
                    categoryMap,
                    onCategoryChange,
                    onExpandedCategoryChange,
                    selectedCategory,
                    colors,
                ),
        )
    }
