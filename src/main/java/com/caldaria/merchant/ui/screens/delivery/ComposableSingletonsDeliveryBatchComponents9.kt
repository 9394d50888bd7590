/*
 * Supplies row content that shows a camera icon followed by a bold take-photo label.
 */
package com.caldaria.merchant.ui.screens.delivery

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.caldaria.merchant.R
import com.caldaria.merchant.ui.components.hejiPainter
import com.caldaria.merchant.utils.appString

/**
 * Runs with a RowScope receiver, so the 20 dp icon, a 12 dp spacer and the text sit side by side
 * in that order. The icon has a null content description, and the label beside it carries the
 * text.
 */
val ComposableSingletonsDeliveryBatchComponents9: @Composable RowScope.() -> Unit = { Icon(hejiPainter(R.drawable.heji_utility_camera), contentDescription = null, modifier = Modifier.size(20.dp)); Spacer(Modifier.width(12.dp)); Text(appString(R.string.db_take_photo), fontWeight = FontWeight.Bold, letterSpacing = 1.sp) }
