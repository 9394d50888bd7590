/*
 * Renders a signature pad as a centered canvas sized to whole square grid cells, painting the grid
 * through drawTianGe and then the user's strokes on top. Drag gestures write into the shared
 * strokes list: each drag start opens a new stroke and each move appends a point to the newest
 * one. Because strokes is snapshot state, those additions trigger a redraw. Every draw pass also
 * stores the canvas size in pixels into canvasWidth and canvasHeight.
 */
package com.caldaria.merchant.ui.screens.delivery

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp

@Composable
internal fun androidx.compose.foundation.layout.BoxWithConstraintsScope.SignatureCanvasBox(columns: Int, rows: Int, cellCount: Int, strokes: androidx.compose.runtime.snapshots.SnapshotStateList<androidx.compose.runtime.snapshots.SnapshotStateList<androidx.compose.ui.geometry.Offset>>, gridLine: androidx.compose.ui.graphics.Color, canvasWidth: androidx.compose.runtime.MutableFloatState, canvasHeight: androidx.compose.runtime.MutableFloatState, ink: androidx.compose.ui.graphics.Color) {
    // Largest square cell that fits the grid into the available space
    val cellUnit = minOf(maxWidth / columns, maxHeight / rows)
    // For example, with maxWidth 320dp, maxHeight 200dp, 4 columns and 2 rows, cellUnit is
    // min(80dp, 100dp) = 80dp, giving a 320dp by 160dp canvas.
    val squareWidth = cellUnit * columns
    val squareHeight = cellUnit * rows

    androidx.compose.foundation.Canvas(
        modifier = Modifier
            .align(Alignment.Center)
            .size(width = squareWidth, height = squareHeight)
            .pointerInput(cellCount) {
                detectDragGestures(
                    onDragStart = { offset ->
                        strokes.add(mutableStateListOf(offset))
                    },
                    onDrag = { change, _ ->
                        change.consume()
                        strokes.lastOrNull()?.add(change.position)
                    }
                )
            }
    ) {
        // Sizes are written on every draw, so they follow any resize of the canvas.
        canvasWidth.floatValue = size.width
        canvasHeight.floatValue = size.height
        drawTianGe(gridLine, cellCount, columns)
        strokes.forEach { stroke ->
            for (i in 1 until stroke.size) {
                drawLine(
                    color = ink,
                    start = stroke[i - 1],
                    end = stroke[i],
                    strokeWidth = 4.dp.toPx()
                )
            }
            // Each stroke's first point gets a small ring, so a stroke with only one point still
            // leaves a visible mark.
            stroke.firstOrNull()?.let { start ->
                drawCircle(
                    color = ink,
                    radius = 2.dp.toPx(),
                    center = start,
                    style = androidx.compose.ui.graphics.drawscope.Stroke(width = 2.dp.toPx())
                )
            }
        }
    }
}
