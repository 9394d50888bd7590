/*
 * Composables that layer a translucent colour fill under caller content for a frosted-glass look,
 * in three variants: a surface with an extra tint layer, an elevated card and a bar sized to its
 * content. Each checks the API level while composing and adds Modifier.blur only on API 31 (S) and
 * above, so older devices get the same layers without blur. Background layers are declared before
 * content, so content draws on top of them.
 */
package com.caldaria.merchant.ui.components

import android.os.Build
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * A surface with a translucent, blurred background layer and a tint overlay beneath its content.
 * The blur is only applied on API 31 and above.
 */
@Composable
fun FrostedGlassBox(
    modifier: Modifier = Modifier,
    shape: Shape = RectangleShape,
    color: Color = Color.White,
    alpha: Float = 0.5f,
    blurRadius: Dp = 10.dp,
    tintColor: Color = Color.White,
    tintAlpha: Float = 0.15f,
    content: @Composable () -> Unit
) {
    // Read on each composition; on API 30 and below this is false and the background layer gets a
    // plain Modifier instead of blur.
    val isRenderEffectSupported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
    
    Surface(
        modifier = modifier,
        shape = shape,
        color = Color.Transparent
    ) {
        // Fills the surface's bounds, and its opacity comes from the colour copy, so with the
        // defaults white is drawn at 0.5 alpha.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(color.copy(alpha = alpha))
                .then(
                    if (isRenderEffectSupported) {
                        Modifier.blur(blurRadius)
                    } else {
                        Modifier
                    }
                )
        )

        // Tint overlay above the blurred background
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(tintColor.copy(alpha = tintAlpha))
        )
        
        // The content that needs to be on top of the frosted glass
        content()
    }
}

/**
 * A composable that creates a card with a frosted glass effect.
 */
@Composable
fun FrostedGlassCard(
    modifier: Modifier = Modifier,
    shape: Shape = RectangleShape,
    elevation: Dp = 2.dp,
    backgroundColor: Color = Color.White,
    contentColor: Color = Color.Black,
    alpha: Float = 0.7f,
    blurRadius: Dp = 5.dp,
    content: @Composable () -> Unit
) {
    Surface(
        modifier = modifier.graphicsLayer {
            // The graphicsLayer block runs with density in scope, which is what lets toPx turn the
            // Dp elevation into pixels.
            shadowElevation = elevation.toPx()
            // Layer alpha multiplies everything drawn inside, so with the default alpha 0.7 the
            // background shows at about 0.7 × 0.97 ≈ 0.68 and the content at 0.97.
            this.alpha = 0.97f // Slightly transparent
        },
        shape = shape,
        color = backgroundColor.copy(alpha = alpha),
        contentColor = contentColor
    ) {
        // A layer with no fill of its own, sized to the card's bounds.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .then(
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        Modifier.blur(blurRadius)
                    } else {
                        Modifier
                    }
                )
        )
        content()
    }
}

/**
 * A box with a translucent background, blurred on API 31 and above.
 */
@Composable
fun FrostedGlassBar(
    modifier: Modifier = Modifier,
    backgroundColor: Color = Color.White,
    alpha: Float = 0.85f,
    blurRadius: Dp = 15.dp,
    content: @Composable () -> Unit
) {
    Box(
        modifier = modifier
    ) {
        // matchParentSize takes the outer Box's size after its content is measured, so the bar
        // keeps the size of its content and modifier instead of growing as fillMaxSize would.
        Box(
            modifier = Modifier
                .matchParentSize()
                .background(backgroundColor.copy(alpha = alpha))
                .then(
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        Modifier.blur(blurRadius)
                    } else {
                        Modifier
                    }
                )
        )
        // Blur sits only on the sibling layer, so this content stays sharp on every API level.
        content()
    }
}
