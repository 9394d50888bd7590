/*
 * Draws one entry of a lazy driver list as a clickable, bordered surface. The entry finds its
 * driver by index in the captured list and counts as selected when its id matches the current
 * selection. Selection switches both container and border colours. Both the surface click and the
 * inner body are handed the same onSelect callback.
 */
package com.caldaria.merchant.ui.screens.task

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambda
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp

import com.caldaria.merchant.data.model.ShopMember
import com.caldaria.merchant.ui.theme.Vue3Colors

@OptIn(ExperimentalMaterial3Api::class)
private class DriverItemContent(
    private val items: List<ShopMember>,
    private val selectedDriver: ShopMember?,
    private val onSelect: (ShopMember?) -> Unit,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    @Composable
    override fun invoke(
        itemScope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        // The index comes from the lazy list, which is built with count equal to this same list's
        // size, so it stays in range.
        val driver = items[index]
        // Matching is by id, so an equal member object still highlights. A null selection
        // highlights no entry.
        val isSelected = selectedDriver?.id == driver.id
        // Keyed on onSelect and driver, so the click handler is rebuilt only when one of them
        // changes.
        val onClick = remember(onSelect, driver) { SelectDriverAction(onSelect, driver) }
        val shape = RoundedCornerShape(4.dp)
        val containerColor = if (isSelected) Vue3Colors.primaryLight else Vue3Colors.bgWhite
        val borderColor = if (isSelected) Vue3Colors.primary else Vue3Colors.borderLight
        val content = composableLambda(
            composer, -124662892, true,
            DriverItemBody(isSelected, onSelect, driver),
        )
        Surface(
            onClick = onClick,
            shape = shape,
            color = containerColor,
            border = BorderStroke(1.dp, borderColor),
            content = content,
        )
    }
}
