package com.caldaria.merchant.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.caldaria.merchant.R
import com.caldaria.merchant.ui.components.hejiPainter

/**
 * A top-level composable lambda that draws a 24 dp paper voucher icon in the drawable's own
 * colors. Unlike the null-described icons in the singleton objects, it carries a fixed content
 * description that accessibility services can announce.
 */
val ordersScreenComponents1: @Composable (() -> Unit) = { Icon(painter = hejiPainter(R.drawable.heji_order_paper_voucher), contentDescription = "票据年度设置", modifier = Modifier.size(24.dp), tint = Color.Unspecified) }
