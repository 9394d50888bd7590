/*
 * Defines Material3 corner shapes and matching plain corner radii for shapes built by hand.
 */
package com.caldaria.merchant.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Shapes
import androidx.compose.ui.unit.dp

val Shapes = Shapes(
    small = RoundedCornerShape(8.dp),
    medium = RoundedCornerShape(12.dp),
    large = RoundedCornerShape(20.dp)
)

val iOSCornerSmall = 8.dp
val iOSCornerMedium = 12.dp
val iOSCornerLarge = 20.dp
val iOSCornerExtraLarge = 30.dp

/**
 * A 50 percent corner uses half the shorter side, so it draws a pill at any size.
 */
val iOSCapsuleShape = RoundedCornerShape(50)
