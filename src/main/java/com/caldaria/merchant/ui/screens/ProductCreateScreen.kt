package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.Composable
import androidx.navigation.NavController

// 新增商品：与编辑共用表单，不带商品 ID
@Composable
fun ProductCreateScreen(navController: NavController) {
    ProductEditScreen(
        productId = null,
        onBackClick = { navController.popBackStack() },
        onSaved = { navController.popBackStack() }
    )
}
