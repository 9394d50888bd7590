package com.caldaria.merchant.ui.screens

import androidx.compose.material3.Text
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.caldaria.merchant.ui.navigation.Screen
import com.caldaria.merchant.ui.theme.CaldaRiaTheme
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

// MerchantApplication joins the build with the start chain; until then the plain Application hosts this.
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class HomeScreenTest {
    @get:Rule
    val compose = createComposeRule()

    @Test
    fun homesQuickActionsOpenTheirScreens() {
        val targets = listOf(
            "开单" to "create_order", "拍照开单" to "receipt_order", "库存" to Screen.Products.route,
            "盘点" to "inventory", "客户" to "customer_list", "配送任务" to "delivery_tasks",
            "利润" to Screen.Profit.route, "记事本" to "notepad"
        )
        lateinit var navController: NavHostController
        compose.setContent {
            CaldaRiaTheme {
                navController = rememberNavController()
                NavHost(navController, Screen.Home.route) {
                    composable(Screen.Home.route) { HomeScreen(navController) }
                    targets.forEach { (_, route) -> composable(route) { Text("page:$route") } }
                }
            }
        }
        targets.forEach { (label, route) ->
            compose.onNodeWithText(label).performClick()
            compose.runOnIdle {
                assertEquals(route, navController.currentDestination?.route)
                navController.popBackStack()
            }
        }
    }
}
