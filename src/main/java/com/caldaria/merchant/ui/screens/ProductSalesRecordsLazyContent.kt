package com.caldaria.merchant.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.ui.unit.dp
import com.caldaria.merchant.ui.theme.AppTheme
import java.text.SimpleDateFormat

/**
 * Content lambda for a lazy list: one card per record, in list order; an empty list adds no items.
 */
internal class ProductSalesRecordsLazyContent(
    private val visibleRecords: List<ProductSaleRecord>,
    private val dateFormatter: SimpleDateFormat
) : (LazyListScope) -> Unit {
    override fun invoke(scope: LazyListScope) {
        // Records go in as given, so any filtering or sorting happens before this point.
        scope.items(visibleRecords) { sale ->
            Surface(
                shape = RoundedCornerShape(18.dp),
                color = AppTheme.colors.cardBackground,
                border = BorderStroke(1.dp, AppTheme.colors.divider),
                tonalElevation = 0.dp,
                shadowElevation = 1.dp
            ) {
                ProductSalesRecordContent(sale, dateFormatter)
            }
        }
    }
}
