package com.example.j3.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

/**
 * The theme the frosted-glass samples preview in.
 */
@Composable
fun J3Theme(content: @Composable () -> Unit) {
    MaterialTheme(content = content)
}
