/*
 * Builds the lazy-list rows for a print-category picker, one row per option. Each row shows a
 * checkbox, an icon, a label and a count of the products for which the option's matches returns
 * true. The class is itself a function over LazyListScope, so an instance can be passed wherever
 * list content is expected. Selection is held in two shared states, a key set and a select-all
 * flag. Each tap calls setSelectAll with false, rebuilds the key set, and writes it back through
 * setSelectedKeys.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.caldaria.merchant.R
import com.caldaria.merchant.data.model.Product
import com.caldaria.merchant.ui.components.hejiPainter
import com.caldaria.merchant.ui.theme.AppColors

private class ProductPrintCategoryListContent(
    private val options: List<ProductPrintCategoryOption>,
    private val colors: AppColors,
    private val selectedKeysState: MutableState<Set<String>>,
    private val selectAllState: MutableState<Boolean>,
    private val products: List<Product>
) : (LazyListScope) -> Unit {
    override fun invoke(listScope: LazyListScope) {
        with(listScope) {
            // Rows are keyed by option.key, so keys must be unique across options, because Compose
            // rejects duplicate keys in one lazy list.
            items(
                count = options.size,
                key = { options[it].key },
                contentType = { null }
            ) { index ->
                val option = options[index]
                // Children are the options whose parentKey equals this key. This filter runs for
                // every row, so building the list scans all options once per option.
                val children = options.filter { it.parentKey == option.key }
                // A parent's key in the set stands for all of its children, so a child counts as
                // selected even when its own key is absent.
                val inherited = option.parentKey != null &&
                    selectedKeysOf(selectedKeysState).contains(option.parentKey)
                // While the select-all flag is true, no row shows as selected, whatever the key
                // set holds.
                val selected = !selectAllOf(selectAllState) &&
                    (selectedKeysOf(selectedKeysState).contains(option.key) || inherited)
                Surface(
                    onClick = {
                        setSelectAll(selectAllState, false)
                        val next = selectedKeysOf(selectedKeysState).toMutableSet()
                        when {
                            // Unticking a child selected through its parent keeps its siblings selected
                            option.secondary && inherited -> {
                                // Example: parent P has children A, B and C, and the set is {P}.
                                // Tapping A drops P and adds B and C, which leaves {B, C}.
                                next.remove(option.parentKey)
                                options.filter {
                                    it.parentKey == option.parentKey && it.key != option.key
                                }.forEach { next.add(it.key) }
                            }
                            // A child not covered by its parent simply toggles its own key.
                            option.secondary -> if (selected) next.remove(option.key) else next.add(option.key)
                            // Unselecting a top-level option also drops any child keys, so none of
                            // its children stays ticked.
                            selected -> {
                                next.remove(option.key)
                                children.forEach { next.remove(it.key) }
                            }
                            else -> {
                                // Ticking a parent replaces its children's keys with its own.
                                // Example: {A} becomes {P}, because P now covers A.
                                next.add(option.key)
                                children.forEach { next.remove(it.key) }
                            }
                        }
                        setSelectedKeys(selectedKeysState, next)
                    },
                    shape = RoundedCornerShape(13.dp),
                    color = if (selected) colors.primary.copy(alpha = 0.07f) else Color.Transparent
                ) {
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .padding(start = if (option.secondary) 30.dp else 8.dp, top = 7.dp, end = 8.dp, bottom = 7.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // onCheckedChange is null, so taps reach the Surface's onClick and run its
                        // selection logic.
                        Checkbox(
                            checked = selected,
                            onCheckedChange = null,
                            colors = CheckboxDefaults.colors(checkedColor = colors.primary)
                        )

                        Icon(
                            painter = hejiPainter(option.iconRes),
                            contentDescription = null,
                            modifier = Modifier.size(if (option.secondary) 25.dp else 30.dp),
                            tint = Color.Unspecified
                        )

                        Spacer(Modifier.width(8.dp))

                        Text(
                            option.label,
                            modifier = Modifier.weight(1f),
                            color = colors.textPrimary,
                            fontWeight = if (option.secondary) FontWeight.Medium else FontWeight.Bold
                        )

                        // The count is recomputed on every recomposition by scanning all products
                        // against this option.
                        Text(
                            stringResource(R.string.product_print_category_count, products.count { option.matches(it) }),
                            color = colors.textSecondary,
                            fontSize = 11.sp
                        )

                    }
                }
            }
        }
    }
}
