/*
 * Shared animation timing: two durations in milliseconds and one ease-out curve.
 */
package com.caldaria.merchant.ui.theme

import androidx.compose.animation.core.CubicBezierEasing

const val HejiFastMotionMillis = 140
const val HejiStandardMotionMillis = 220

/**
 * Both y control points are 1, so motion moves fast early and settles gently.
 */
val hejiEaseOut = CubicBezierEasing(0.23f, 1f, 0.32f, 1f)
