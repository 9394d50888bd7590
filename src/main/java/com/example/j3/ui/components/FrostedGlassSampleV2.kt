/*
 * Draws a full-screen demo: a diagonal three-colour gradient, a grid of randomly coloured circles
 * over it, and a layer of frosted-glass components on top. The outer Box paints its children in
 * declaration order, so the glass components lie above the busy circles and gradient. The content
 * layer holds a bar at the top, a weighted middle column with a card and a tinted box, and a
 * second bar at the bottom. A preview function wraps the sample in the app theme.
 */
package com.example.j3.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp

import com.example.j3.ui.theme.J3Theme

/**
 * 示例 2：彩色方块背景上的磨砂玻璃组件
 */
@Composable
fun FrostedGlassSampleV2() {
    // Children of this Box overlap and are drawn in order, so moving the content Column earlier
    // would hide it under the gradient or the circles.
    Box(modifier = Modifier.fillMaxSize()) {
        // 1. 绘制背景渐变
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    Brush.linearGradient(
                        colors = listOf(
                            Color(0xFF4158D0),
                            Color(0xFFC850C0),
                            Color(0xFFFFCC70)
                        ),
                        start = Offset(0f, 0f),
                        end = Offset(Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY)
                    )
                )
        )
        // 2. 随机颜色的圆形方块
        Row(
            modifier = Modifier.fillMaxSize(),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.Top
        ) {
            // Five columns spread by SpaceEvenly across the width, each holding ten circles, give
            // 50 circles in all.
            repeat(5) { // 五列（方块）
                // fillMaxHeight lets SpaceEvenly spread the ten circles over the whole screen
                // height instead of packing them at the top.
                Column(
                    modifier = Modifier.fillMaxHeight(),
                    verticalArrangement = Arrangement.SpaceEvenly,
                    horizontalAlignment = Alignment.Start
                ) {
                    repeat(10) { // 每列 10 个方块
                        // A 20.dp corner on a 40.dp square is half the side, so each tile is a
                        // full circle. Each channel is Math.random() times 255 truncated, giving 0
                        // to 254, with alpha fixed at 255 (opaque). The values are not remembered,
                        // so every recomposition picks new colours.
                        Box(
                            modifier = Modifier
                                .size(40.dp)
                                .clip(RoundedCornerShape(20.dp))
                                .background(
                                    Color(
                                        (Math.random() * 255).toInt(),
                                        (Math.random() * 255).toInt(),
                                        (Math.random() * 255).toInt(),
                                        255,
                                    )
                                )
                        )
                    }
                }
            }
        }
        
        // 3. 内容层
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.SpaceBetween,
            horizontalAlignment = Alignment.Start
        ) {
            // SpaceBetween in the parent Column pins this bar to the top, and the weighted column
            // below takes the height that remains.
            FrostedGlassBar(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(64.dp),
                backgroundColor = Color.White,
                alpha = 0.3f,
                blurRadius = 30.dp
            ) {
            }
            // weight(1f) makes this column fill the height left after the two bars, so the card
            // and the tinted box are centred between them.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .padding(16.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                FrostedGlassCard(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(16.dp),
                    shape = RoundedCornerShape(24.dp),
                    elevation = 8.dp,
                    contentColor = Color.White,
                    alpha = 0.2f,
                    blurRadius = 20.dp
                ) {

                }
                
                // Keeps a fixed 24.dp gap between the card and the tinted box, since
                // Arrangement.Center packs the two together.
                Spacer(modifier = Modifier.height(24.dp))

                // 磨砂玻璃卡片 2：带有色调
                FrostedGlassBox(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(140.dp)
                        .clip(RoundedCornerShape(24.dp)),
                    color = Color.White,
                    alpha = 0.15f,
                    blurRadius = 25.dp,
                    tintColor = Color(0xFF2979FF),
                    tintAlpha = 0.05f,
                ) {

                }
            }
            // As the last child under SpaceBetween, this bar sits at the bottom edge. It is 8.dp
            // taller than the top bar and passes half its alpha.
            FrostedGlassBar(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(72.dp),
                backgroundColor = Color.White,
                alpha = 0.15f,
                blurRadius = 30.dp
            ) {

            }
        }
    }
}

/**
 * showBackground draws a plain backdrop in the IDE preview behind the full-screen content.
 */
@Preview(showBackground = true)
@Composable
fun FrostedGlassSampleV2Preview() {
    // Wrapping in J3Theme gives the sample the same theme values it would get inside the app.
    J3Theme {
        FrostedGlassSampleV2()
    }
}
