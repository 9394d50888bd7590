/*
 * Shows a full-screen dialog where the signer's name is confirmed and a handwritten signature is
 * drawn over a writing grid, then rasterizes it to a PNG file. The signer name decides the number
 * of grid cells, and the cell count decides the column and row counts that both the grid drawing
 * and the gesture handler use. Drag gestures add points to a list of strokes, and the same strokes
 * are drawn on screen and replayed onto an offscreen bitmap when the dialog is submitted. The
 * saved file's Uri, the trimmed name and the timestamp taken when the dialog opened are passed to
 * onSigned.
 */
package com.caldaria.merchant.ui.screens.delivery

import android.graphics.Paint
import android.net.Uri
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.graphics.applyCanvas
import androidx.core.graphics.createBitmap
import com.caldaria.merchant.R
import com.caldaria.merchant.ui.components.hejiPainter
import com.caldaria.merchant.ui.theme.AppTheme
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.roundToInt

/**
 * Bounds for the cell count. Any name, even a very long one, gets between one and six cells.
 */
private const val MIN_TIAN_CELLS = 1
private const val DEFAULT_TIAN_CELLS = 3
private const val MAX_TIAN_CELLS = 6

// One grid cell per CJK character; names without CJK characters use up to four cells.
fun signerTianCellCount(name: String): Int {
    // All whitespace is removed before counting, so "张 三" counts as two cells, the same as "张三".
    val compact = name.trim().filterNot { it.isWhitespace() }
    // A blank name still gets a three-cell grid, so the canvas is never empty of cells.
    if (compact.isEmpty()) return DEFAULT_TIAN_CELLS
    val cjkCount = compact.count { it.isCjkChar() }
    // Examples: "张三" gives 2, and "Alexander" gives 9 letters capped to 4.
    val baseCount = if (cjkCount > 0) cjkCount else compact.length.coerceAtMost(4)
    // Seven matching characters are clamped down to 6 here, so the maximum also caps the first
    // branch.
    return baseCount.coerceIn(MIN_TIAN_CELLS, MAX_TIAN_CELLS)
}

/**
 * One cell uses one column and two cells use two, and every larger count wraps into two columns. A
 * zero or negative input falls back to one column, so later divisions by the column count never
 * divide by zero.
 */
private fun tianColumnCount(cellCount: Int): Int = when {
    cellCount <= 2 -> cellCount.coerceAtLeast(1)
    else -> 2
}

/**
 * Holds the name, strokes, canvas size and timestamp in remembered state for the dialog's
 * lifetime. Submit is enabled only when the trimmed name is non-blank and at least one stroke has
 * two or more points.
 */
@Composable
fun ElectronicSignatureDialog(
    defaultSignerName: String,
    onDismiss: () -> Unit,
    onSigned: (Uri, String, Long) -> Unit
) {
    val context = LocalContext.current
    val colors = AppTheme.colors
    // Seeded once from defaultSignerName. If the caller later passes a different value, this field
    // is not reset.
    val signerName = remember { mutableStateOf(defaultSignerName) }
    // Each inner list is one drag gesture's points, in canvas pixel coordinates. Because both
    // levels are snapshot lists, adding a point redraws the Canvas.
    val strokes = remember { mutableStateListOf<SnapshotStateList<Offset>>() }
    // Starts at 1 so the bitmap size is valid before the Canvas first draws, and the Canvas
    // updates it on each draw.
    var canvasWidthPx by remember { mutableFloatStateOf(1f) }
    var canvasHeightPx by remember { mutableFloatStateOf(1f) }
    // Captured when the dialog is first composed, not when Submit is pressed. The shown date and
    // the value passed to onSigned therefore agree.
    val signedAt = remember { System.currentTimeMillis() }
    val signedDate = remember {
        SimpleDateFormat("yyyy年M月d日", Locale.CHINA).format(Date(signedAt))
    }
    // A single tap makes a one-point stroke, which draws no segment and does not count toward
    // enabling Submit.
    val canSubmit = strokes.any { it.size > 1 }
    val tianCellCount = signerTianCellCount(signerName.value)
    val tianColumnCount = tianColumnCount(tianCellCount)
    // Ceiling division, so 3 cells in 2 columns gives (3+1)/2 = 2 rows, and 6 cells give 3 rows.
    val tianRowCount = (tianCellCount + tianColumnCount - 1) / tianColumnCount
    // In dark theme a fixed light background replaces the card color, so the fixed dark ink and
    // grid line colors stay readable.
    val formBg = if (colors.isDark) Color(0xFFF7F4EC) else colors.cardBackground
    val tianInk = Color(0xFF1C1917)
    val tianLine = Color(0xFF8B7355)
    val formBorder = colors.cardBorder

    // The grid layout depends on the cell count, so earlier strokes no longer fit.
    LaunchedEffect(tianCellCount) {
        // Also runs on first composition, and again whenever editing the name changes the cell
        // count, for example from 2 cells to 3.
        strokes.clear()
    }

    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(8.dp),
            contentAlignment = Alignment.Center
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .fillMaxHeight()
                    .background(formBg, RoundedCornerShape(12.dp))
                    .border(1.dp, formBorder, RoundedCornerShape(12.dp))
                    .padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(
                        hejiPainter(R.drawable.heji_order_paper_voucher),
                        null,
                        Modifier.size(28.dp),
                        tint = Color.Unspecified
                    )
                    Spacer(Modifier.width(8.dp))
                    Column(Modifier.weight(1f)) {
                        Text(
                            text = stringResource(R.string.esign_form_title),
                            color = colors.textPrimary,
                            fontSize = 18.sp,
                            fontWeight = FontWeight.Bold
                        )
                        Text(
                            text = stringResource(R.string.esign_grid_hint),
                            color = colors.textSecondary,
                            fontSize = 12.sp
                        )
                    }
                }

                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .border(1.dp, formBorder, RoundedCornerShape(8.dp))
                ) {
                    SignFormRow(
                        label = stringResource(R.string.esign_signer_name),
                        borderColor = formBorder,
                        labelColor = colors.textSecondary,
                        labelBackground = colors.surfaceBackground
                    ) {
                        BasicTextField(
                            value = signerName.value,
                            onValueChange = { signerName.value = it },
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(horizontal = 10.dp, vertical = 12.dp),
                            singleLine = true,
                            textStyle = TextStyle(color = colors.textPrimary, fontSize = 14.sp)
                        )
                    }
                    SignFormRow(
                        label = stringResource(R.string.esign_date),
                        borderColor = formBorder,
                        labelColor = colors.textSecondary,
                        labelBackground = colors.surfaceBackground,
                        showDivider = false
                    ) {
                        Text(
                            text = signedDate,
                            color = colors.textSecondary,
                            fontSize = 14.sp,
                            modifier = Modifier.padding(horizontal = 10.dp, vertical = 12.dp)
                        )
                    }
                }

                Text(
                    text = stringResource(R.string.esign_draw_hint),
                    color = colors.textSecondary,
                    fontSize = 12.sp
                )

                // weight(1f) gives the drawing area all the height the other rows leave over.
                BoxWithConstraints(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f)
                        .border(1.5.dp, tianLine, RoundedCornerShape(8.dp))
                        .background(Color(0xFFFFFDF8), RoundedCornerShape(8.dp))
                ) {
                    Canvas(
                        modifier = Modifier
                            .fillMaxSize()
                            .pointerInput(tianColumnCount, tianRowCount) {
                                // The pointerInput keys restart this detector when the grid's
                                // shape changes. A new stroke begins at the touch-down position,
                                // and each drag event appends to the most recent stroke.
                                detectDragGestures(
                                    onDragStart = { start ->
                                        strokes.add(mutableStateListOf(start))
                                    },
                                    onDrag = { change, _ ->
                                        val current = strokes.lastOrNull() ?: return@detectDragGestures
                                        current.add(change.position)
                                        change.consume()
                                    }
                                )
                            }
                    ) {
                        // The last drawn size is recorded so the exported bitmap matches the
                        // canvas in pixels, which lets stroke coordinates be reused without
                        // scaling.
                        canvasWidthPx = size.width
                        canvasHeightPx = size.height
                        drawTianGe(
                            gridLine = tianLine,
                            cellCount = tianCellCount,
                            columns = tianColumnCount
                        )

                        // Each stroke is drawn as consecutive segments. A stroke with n points
                        // yields n-1 lines.
                        strokes.forEach { stroke ->
                            for (i in 0 until stroke.lastIndex) {
                                drawLine(
                                    color = tianInk,
                                    start = stroke[i],
                                    end = stroke[i + 1],
                                    strokeWidth = 5f,
                                    cap = StrokeCap.Round
                                )
                            }
                        }
                    }
                }

                TextButton(
                    onClick = { strokes.clear() },
                    modifier = Modifier.align(Alignment.End)
                ) {
                    Text(
                        text = stringResource(R.string.esign_clear),
                        color = colors.primary,
                        fontSize = 13.sp
                    )
                }

                Text(
                    text = stringResource(R.string.esign_consent),
                    color = colors.textSecondary,
                    fontSize = 12.sp,
                    lineHeight = 18.sp
                )

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    TextButton(
                        onClick = onDismiss,
                        modifier = Modifier
                            .weight(1f)
                            .height(44.dp)
                    ) { Text(text = stringResource(R.string.action_cancel)) }
                    // Builds a white bitmap of the last canvas size and replays the strokes in
                    // black. The grid lines are not copied into it, so the file holds only the
                    // handwriting.
                    Button(
                        onClick = {
                            val width = canvasWidthPx.roundToInt().coerceAtLeast(1)
                            val height = canvasHeightPx.roundToInt().coerceAtLeast(1)
                            val bitmap = createBitmap(width, height).applyCanvas {
                                drawColor(android.graphics.Color.WHITE)
                                val paint = Paint().apply {
                                    color = android.graphics.Color.BLACK
                                    style = Paint.Style.STROKE
                                    // This is slightly thicker than the 5px on-screen stroke.
                                    // Round caps and joins smooth the segment ends.
                                    strokeWidth = 6f
                                    strokeCap = Paint.Cap.ROUND
                                    strokeJoin = Paint.Join.ROUND
                                    isAntiAlias = true
                                }
                                // Points were recorded in the same pixel space, so no scaling is
                                // needed here.
                                strokes.forEach { stroke ->
                                    for (i in 0 until stroke.lastIndex) {
                                        drawLine(
                                            stroke[i].x,
                                            stroke[i].y,
                                            stroke[i + 1].x,
                                            stroke[i + 1].y,
                                            paint
                                        )
                                    }
                                }
                            }
                            onSigned(
                                saveSignatureBitmap(context, bitmap),
                                signerName.value.trim(),
                                signedAt
                            )
                        },
                        modifier = Modifier
                            .weight(1.4f)
                            .height(44.dp),
                        enabled = signerName.value.isNotBlank() && canSubmit,
                        shape = RoundedCornerShape(8.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = colors.primary,
                            disabledContainerColor = colors.divider
                        )
                    ) { Text(text = stringResource(R.string.esign_submit), fontSize = 15.sp) }
                }
            }
        }
    }
}

/**
 * Lays out a form row as a fixed 92dp label cell, a 1dp vertical rule and the content filling the
 * rest. An optional 1dp bottom rule follows.
 */
@Composable
private fun SignFormRow(
    label: String,
    borderColor: Color,
    labelColor: Color,
    labelBackground: Color,
    showDivider: Boolean = true,
    content: @Composable () -> Unit
) {
    Column {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Box(
                modifier = Modifier
                    .width(92.dp)
                    .background(labelBackground)
                    .padding(horizontal = 8.dp, vertical = 12.dp),
                contentAlignment = Alignment.CenterStart
            ) {
                Text(
                    text = label,
                    color = labelColor,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Medium
                )
            }
            // The rule's 44dp height is fixed and does not follow the content's height.
            Box(
                Modifier
                    .width(1.dp)
                    .height(44.dp)
                    .background(borderColor)
            )
            Box(Modifier.weight(1f)) {
                content()
            }
        }
        // The last row passes false because the enclosing bordered Column already draws the bottom
        // edge.
        if (showDivider) {
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(1.dp)
                    .background(borderColor)
            )
        }
    }
}

// Draws the writing grid: a solid border per cell plus dashed vertical and horizontal center guides.
internal fun DrawScope.drawTianGe(gridLine: Color, cellCount: Int, columns: Int) {
    // Uses the same ceiling division as the dialog, so the row count here matches the one passed
    // to pointerInput.
    val rows = (cellCount + columns - 1) / columns
    val borderWidth = 1.6.dp.toPx()
    val guideWidth = 1.1.dp.toPx()
    val dash = PathEffect.dashPathEffect(floatArrayOf(12f, 10f), 0f)
    // Cells split the whole canvas evenly. With 3 cells in 2 columns, the second row holds one
    // left cell and its right half stays blank.
    val cellWidth = size.width / columns
    val cellHeight = size.height / rows
    // Cells are placed row by row. With 2 columns, index 4 lands at column 0, row 2.
    for (index in 0 until cellCount) {
        val column = index % columns
        val row = index / columns
        val left = column * cellWidth
        val top = row * cellHeight
        // The stroke is centered on the cell edge, so neighboring cells' borders overlap on the
        // shared line.
        drawRect(
            color = gridLine,
            topLeft = Offset(left, top),
            size = Size(cellWidth, cellHeight),
            style = Stroke(width = borderWidth)
        )
        // The guides use 45% of the line color's alpha, with 12px dashes and 10px gaps, so they
        // read lighter than the borders.
        val centerX = left + cellWidth / 2f
        drawLine(
            color = gridLine.copy(alpha = 0.45f),
            start = Offset(centerX, top),
            end = Offset(centerX, top + cellHeight),
            strokeWidth = guideWidth,
            pathEffect = dash
        )
        val centerY = top + cellHeight / 2f
        drawLine(
            color = gridLine.copy(alpha = 0.45f),
            start = Offset(left, centerY),
            end = Offset(left + cellWidth, centerY),
            strokeWidth = guideWidth,
            pathEffect = dash
        )
    }
}

/**
 * Each range excludes its upper bound. The first two ranges compare UTF-16 chars directly.
 */
private fun Char.isCjkChar(): Boolean =
    this in '\u3400' until '\uA000' ||
        this in '\uF900' until '\uFB00' ||
        code in 0x20000 until 0x2A6E0

/** Saves the signature as a PNG under filesDir/customer_signatures and returns its file Uri. */
private fun saveSignatureBitmap(context: android.content.Context, bitmap: android.graphics.Bitmap): Uri {
    // mkdirs creates the folder on the first save and leaves an existing one alone.
    val dir = java.io.File(context.filesDir, "customer_signatures").apply { mkdirs() }
    val file = java.io.File(dir, "signature_${System.currentTimeMillis()}.png")
    // PNG is lossless, so the quality argument of 100 does not affect the output. The stream is
    // closed by use even if compress throws.
    java.io.FileOutputStream(file).use { out -> bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out) }
    // The bitmap is recycled right after writing, so callers only get the file Uri, not the
    // bitmap.
    bitmap.recycle()
    // The result is a file-scheme Uri pointing into the app's private files directory.
    return Uri.fromFile(file)
}
