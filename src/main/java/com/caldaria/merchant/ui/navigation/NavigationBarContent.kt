/*
 * Draws one NavigationBarItem for each Screen in items, and selection is decided by index, not by
 * the current route. A click on an unselected item first reports the new index, then runs
 * onNavigate, then navigates with one of two option builders, chosen by comparing the item's route
 * with Home's. Colours come from the passed AppColors, with the indicator made transparent so
 * colour and icon scale are the only selection cues.
 */
package com.caldaria.merchant.ui.navigation

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.navigation.NavHostController
import com.caldaria.merchant.ui.theme.AppColors
import com.caldaria.merchant.ui.theme.HejiFastMotionMillis
import com.caldaria.merchant.ui.theme.hejiEaseOut
import com.caldaria.merchant.ui.utils.FoldableLayoutInfo

/**
 * The bottom tabs; the selected icon grows slightly. Tapping the selected tab does nothing.
 * Another tab is selected, onNavigate runs (the data sync), then Home clears the back stack while
 * the other tabs save and restore their state.
 */
@Composable
internal fun RowScope.NavigationBarContent(
    items: List<Screen>,
    foldableInfo: FoldableLayoutInfo,
    colors: AppColors,
    selectedItem: Int,
    onSelectedItemChange: (Int) -> Unit,
    navController: NavHostController,
    onNavigate: () -> Unit,
    isNarrowPhone: Boolean
) {
    items.forEachIndexed { index, item ->
        val isSelected = selectedItem == index
        // One animated state per item; the scale eases between 1 and 1.12 over the fast duration,
        // so on a switch the new tab's icon grows while the old one shrinks back to 1.
        val iconScale = animateFloatAsState(
            targetValue = if (isSelected) 1.12f else 1f,
            animationSpec = tween(HejiFastMotionMillis, easing = hejiEaseOut),
            label = "tabIconScale"
        )
        NavigationBarItem(
            selected = isSelected,
            onClick = {
                if (!isSelected) {
                    // The order matters: the selection is updated and onNavigate runs before
                    // navigate is called.
                    onSelectedItemChange(index)
                    onNavigate()
                    // Routes are compared as strings, so any item whose route equals "home" takes
                    // the home options.
                    if (item.route == Screen.Home.route) {
                        navController.navigate(item.route, NavigateHomeOptions(navController))
                    } else {
                        navController.navigate(item.route, NavigateTabOptions(navController))
                    }
                }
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
