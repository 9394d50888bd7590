package com.caldaria.merchant.ui.navigation

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.navigation.NavHostController
import com.caldaria.merchant.ui.theme.AppColors
import com.caldaria.merchant.ui.theme.HejiFastMotionMillis
import com.caldaria.merchant.ui.theme.hejiEaseOut
import com.caldaria.merchant.ui.utils.FoldableLayoutInfo
import kotlinx.coroutines.CoroutineScope

/**
 * The bottom tabs. A tap on another tab selects it, syncs and navigates (TabClickAction); the
 * selected icon grows slightly.
 */
@Composable
internal fun RowScope.NavigationBarContent(
    items: List<Screen>,
    foldableInfo: FoldableLayoutInfo,
    colors: AppColors,
    selectedItem: MutableState<Int>,
    navController: NavHostController,
    syncScope: CoroutineScope,
    isNarrowPhone: Boolean
) {
    items.forEachIndexed { index, item ->
        val isSelected = selectedItem.value == index
        val iconScale = animateFloatAsState(
            targetValue = if (isSelected) 1.12f else 1f,
            animationSpec = tween(HejiFastMotionMillis, easing = hejiEaseOut),
            label = "tabIconScale"
        )
        NavigationBarItem(
            selected = isSelected,
            onClick = remember(isSelected, index, item, navController) {
                TabClickAction(isSelected, index, item, navController, selectedItem, syncScope)
            },
            icon = { TabIconContent(item, isNarrowPhone, iconScale) },
            label = { TabLabelContent(item, isNarrowPhone, isSelected) },
            colors = NavigationBarItemDefaults.colors(
                selectedIconColor = colors.navBarSelected,
                selectedTextColor = colors.navBarSelected,
                unselectedIconColor = colors.navBarUnselected,
                unselectedTextColor = colors.navBarUnselected,
                indicatorColor = Color.Transparent
            )
        )
    }
}
