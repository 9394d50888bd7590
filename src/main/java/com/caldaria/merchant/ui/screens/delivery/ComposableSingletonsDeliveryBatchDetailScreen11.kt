/*
 * Supplies a receiver-free composable that shows one heavy-weight label.
 */
package com.caldaria.merchant.ui.screens.delivery

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.caldaria.merchant.R
import com.caldaria.merchant.utils.appString

/**
 * FontWeight.Black is the heaviest standard weight, heavier than the Bold used by the back label.
 */
val lambda11: @Composable () -> Unit = { Text(appString(R.string.auto_l10n_eda54e717640), fontWeight = FontWeight.Black, letterSpacing = 1.sp) }
