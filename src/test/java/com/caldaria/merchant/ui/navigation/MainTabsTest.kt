package com.caldaria.merchant.ui.navigation

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.Text
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.caldaria.merchant.ui.theme.AppTheme
import com.caldaria.merchant.ui.theme.CaldaRiaTheme
import com.caldaria.merchant.ui.utils.FoldableLayoutInfo
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

// MerchantApplication joins the build with the start chain; until then the plain Application hosts this.
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class MainTabsTest {
    @get:Rule
    val compose = createComposeRule()

    @Test
    fun theBottomTabsSwitchBetweenHomeOrdersStockCustomersAndSettings() {
        val tabs = listOf(Screen.Home, Screen.Orders, Screen.Products, Screen.Customers, Screen.Settings)
        lateinit var navController: NavHostController
        compose.setContent {
            CaldaRiaTheme {
                navController = rememberNavController()
                var selectedItem by remember { mutableStateOf(0) }
                Column {
                    NavHost(navController, Screen.Home.route, Modifier.weight(1f)) {
                        tabs.forEach { tab -> composable(tab.route) { Text("page:" + tab.route) } }
                    }
                    NavigationBar {
                        NavigationBarContent(
                            items = tabs,
                            foldableInfo = FoldableLayoutInfo(),
                            colors = AppTheme.colors,
                            selectedItem = selectedItem,
                            onSelectedItemChange = { selectedItem = it },
                            navController = navController,
                            onNavigate = {},
                            isNarrowPhone = false
                        )
                    }
                }
            }
        }
        listOf("订单" to "orders", "库存" to "stock_management", "客户" to "customers", "设置" to "settings", "首页" to "home")
            .forEach { (label, route) ->
                compose.onNodeWithText(label).performClick()
                compose.onNodeWithText("page:$route").assertExists()
                compose.runOnIdle { assertEquals(route, navController.currentDestination?.route) }
            }
    }
}
