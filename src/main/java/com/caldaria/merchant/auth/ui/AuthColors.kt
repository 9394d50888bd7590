package com.caldaria.merchant.auth.ui

import androidx.compose.ui.graphics.Color

/**
 * Accent colours of the sign-in screens.
 */
internal val TealPrimary = Color(0xFF009688)
internal val TealLight = Color(0xFF4DB6AC)
internal val GoldAccent = Color(0xFFFFC107)
