/*
 * Shows one localized line of text, centered on a screen that fills all available space.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.caldaria.merchant.R
import com.caldaria.merchant.utils.appString

@Composable
@Suppress("unused")
fun TestCompileScreen() {
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Text(appString(R.string.mn_test_compile))
    }
}
