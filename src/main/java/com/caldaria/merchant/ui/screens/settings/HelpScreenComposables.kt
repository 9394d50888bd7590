/*
 * Exposes two internal composable lambdas: a bold 18sp title taken from the settings help string,
 * and a back arrow icon.
 */
package com.caldaria.merchant.ui.screens.settings

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.caldaria.merchant.R
import com.caldaria.merchant.utils.appString

internal val helpTitle: @Composable () -> Unit = {
    Text(
        appString(R.string.settings_help),
        fontWeight = FontWeight.Bold,
        fontSize = 18.sp,
    )
}

/**
 * The AutoMirrored arrow flips in right-to-left layouts, and the back string serves as its content
 * description.
 */
internal val helpBackIcon: @Composable () -> Unit = {
    Icon(
        Icons.AutoMirrored.Filled.ArrowBack,
        contentDescription = appString(R.string.back),
    )
}
