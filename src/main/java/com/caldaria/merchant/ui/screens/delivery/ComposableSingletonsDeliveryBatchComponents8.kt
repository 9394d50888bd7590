/*
 * Supplies a small composable that draws a white check-mark icon.
 */
package com.caldaria.merchant.ui.screens.delivery

import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.caldaria.merchant.R
import com.caldaria.merchant.utils.appString

/**
 * The icon gets 4 dp of padding on every side and an accessible description read through appString
 * from a string resource.
 */
val ComposableSingletonsDeliveryBatchComponents8: @Composable () -> Unit = { Icon(Icons.Default.Check, contentDescription = appString(R.string.auto_l10n_0a3020158512), modifier = Modifier.padding(4.dp), tint = Color.White) }
