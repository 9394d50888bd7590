/*
 * Draws translucent "frosted" containers in three forms (a layered box, a card and a bar), each
 * putting one or more semi-transparent layers under the caller's content. A blur modifier is added
 * to the backing layer only on API 31 (S) and later; older versions get the plain translucent
 * layer. Content is composed last in each, so it draws on top and is not blurred.
 */
package com.example.j3.ui.components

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
 * 毛玻璃效果组件，使用透明背景和模糊效果实现毛玻璃效果
 * @param modifier 修饰符
 * @param shape 形状
 * @param color 基础颜色（通常是白色或其他透明色）
 * @param alpha 透明度（0.0-1.0）
 * @param blurRadius 模糊半径
 * @param tintColor 色调颜色（通常是白色或其他半透明色）
 * @param tintAlpha 色调透明度（0.0-1.0）
 * @param content 内容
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
    // 确保模糊效果兼容不同的Android版本
    val supportsBlur = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
    
    // The transparent Surface only clips to shape; the two Boxes below supply all visible color,
    // for example white at 0.5 under white at 0.15.
    Surface(
        modifier = modifier,
        shape = shape,
        color = Color.Transparent // 使用透明背景实现毛玻璃效果
    ) {
        // 1. 底层：半透明背景 + 模糊效果（仅在支持模糊的版本应用）
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(color.copy(alpha = alpha))
                .then(if (supportsBlur) Modifier.blur(blurRadius) else Modifier) // 添加模糊效果
        )
        
        // 2. 中层：色调叠加层（淡化背景）
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(tintColor.copy(alpha = tintAlpha))
        )
        
        // 3. 顶层：内容
        content()
    }
}

/**
 * 模拟毛玻璃效果的Card组件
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
    // Card color is backgroundColor at alpha, 0.7 by default, so what lies beneath shows through.
    Surface(
        modifier = modifier
            .graphicsLayer {
                // Converts the Dp elevation to pixels for the layer's shadow, e.g. 2.dp at density
                // 2.0 gives 4px.
                shadowElevation = elevation.toPx()
                // Makes the whole card, content included, slightly see-through.
                this.alpha = 0.97f
            },
        shape = shape,
        color = backgroundColor.copy(alpha = alpha), // 使用透明度实现毛玻璃效果
        contentColor = contentColor
    ) {
        Box(
            modifier = Modifier
                .fillMaxSize()
        ) {
            // matchParentSize sizes this layer to the content without adding to the Box's measured
            // size.
            Box(
                modifier = Modifier
                    .matchParentSize()
                    .then(if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) Modifier.blur(blurRadius) else Modifier)
            )
            // Drawn after the blurred layer, so it sits above it.
            content()
        }
    }
}

/**
 * 模拟毛玻璃效果的TopBar或BottomBar
 */
@Composable
fun FrostedGlassBar(
    modifier: Modifier = Modifier,
    backgroundColor: Color = Color.White,
    alpha: Float = 0.85f,
    blurRadius: Dp = 15.dp,
    content: @Composable () -> Unit
) {
    // The outer size comes from modifier and content alone.
    Box(
        modifier = modifier
    ) {
        // The background takes the content's size through matchParentSize.
        Box(
            modifier = Modifier
                .matchParentSize()
                .background(backgroundColor.copy(alpha = alpha))
                .then(if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) Modifier.blur(blurRadius) else Modifier)
        )
        // Drawn last, so it stays sharp above the background.
        content()
    }
}
