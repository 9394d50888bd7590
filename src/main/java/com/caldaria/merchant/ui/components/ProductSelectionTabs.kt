/*
 * Emits one Material 3 Tab per title into the caller's layout and keeps the choice in an index
 * state that the caller owns. Each tab compares its own index with that state to pick its
 * background, colour and weight.
 */
package com.caldaria.merchant.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.caldaria.merchant.ui.theme.AppColors

/**
 * Tabs for the product categories in [tabOptions].
 *
 * The selected tab is marked by a tinted, rounded background; clicking a tab
 * stores its index in [selectedTabIndex].
 */
@Composable
internal fun ProductSelectionTabs(
    tabOptions: List<String>,
    colors: AppColors,
    selectedTabIndex: MutableState<Int>
) {
    tabOptions.forEachIndexed { index, title ->
        Tab(
            selected = selectedTabIndex.value == index,
            onClick = remember(index) { { selectedTabIndex.value = index } },
            modifier = Modifier
                .padding(horizontal = 6.dp, vertical = 8.dp)
                .background(
                    color = if (selectedTabIndex.value == index) colors.primary.copy(alpha = 0.1f) else Color.Transparent,
                    shape = RoundedCornerShape(16.dp)
                )
                .padding(horizontal = 12.dp, vertical = 4.dp),
            text = {
                Text(
                    text = title,
                    color = if (selectedTabIndex.value == index) colors.primary else colors.textTertiary,
                    fontSize = 14.sp,
                    fontWeight = if (selectedTabIndex.value == index) FontWeight.Bold else FontWeight.Medium,
                    letterSpacing = (-0.2).sp
                )
            }
        )
    }
}
