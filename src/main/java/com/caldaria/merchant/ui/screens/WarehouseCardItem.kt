/*
 * Content of a lazy-list item that draws the warehouse card: a Surface with 12dp rounded corners,
 * the theme's card background and a 1dp card-border stroke. Its body comes from WarehouseCardBody,
 * which receives only the colors, the stockOutOnOrder state and the context. The item scope and
 * the composer arguments are not passed through to the body.
 */
package com.caldaria.merchant.ui.screens

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp
import com.caldaria.merchant.ui.theme.AppColors
import kotlin.jvm.internal.Lambda

private class WarehouseCardItem(
    private val colors: AppColors,
    private val stockOutOnOrder: MutableState<Boolean>,
    private val context: Context
) : Lambda<Unit>(3), Function3<LazyItemScope, Composer, Int, Unit> {
    override fun invoke(item: LazyItemScope, composer: Composer, changed: Int) {
        Surface(
            shape = RoundedCornerShape(12.dp),
            color = colors.cardBackground,
            border = BorderStroke(1.dp, colors.cardBorder),
            content = { WarehouseCardBody(colors, stockOutOnOrder, context) }
        )
    }
}
