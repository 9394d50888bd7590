/*
 * Turns the captured signature strokes into a PNG file and passes its file URI to a callback.
 * Called as a plain function, it scales each stroke from canvas coordinates onto a bitmap 1400px
 * wide and writes it to app-private storage. It then reports the URI, the trimmed signer name and
 * the signing time fixed at construction.
 */
package com.caldaria.merchant.ui.screens.delivery

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.net.Uri
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.geometry.Offset
import java.io.File
import java.io.FileOutputStream

class SaveSignatureAction(
    private val strokes: SnapshotStateList<SnapshotStateList<Offset>>,
    private val context: Context,
    private val onSigned: (Uri, String, Long) -> Unit,
    private val signedAt: Long,
    private val canvasHeight: MutableFloatState,
    private val canvasWidth: MutableFloatState,
    private val signerName: MutableState<String>
) : (() -> Unit) {
    override fun invoke() {
        // Output is 1400px wide; height keeps the canvas aspect ratio within 400..1800px
        val outH = (canvasHeight.floatValue * 1400f / canvasWidth.floatValue.coerceAtLeast(1f))
            .toInt().coerceIn(400, 1800)
        // For example, a 700x350 canvas gives 700. A 700x100 canvas gives 200, which is raised to
        // 400.
        val bitmap = Bitmap.createBitmap(1400, outH, Bitmap.Config.ARGB_8888)
        val cv = Canvas(bitmap)
        cv.drawColor(Color.TRANSPARENT)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.rgb(28, 25, 23)
            strokeWidth = 7f
            strokeCap = Paint.Cap.ROUND
            strokeJoin = Paint.Join.ROUND
            style = Paint.Style.STROKE
        }
        // The x and y scales are separate because clamping the height can change the aspect ratio.
        // In the 700x100 case, sx is 2 and sy is 4. Flooring the size at 1 prevents division by
        // zero.
        val sx = 1400f / canvasWidth.floatValue.coerceAtLeast(1f)
        val sy = outH.toFloat() / canvasHeight.floatValue.coerceAtLeast(1f)
        strokes.forEach { pts ->
            val path = Path()
            // An empty stroke leaves the path empty, so nothing is drawn for it.
            pts.firstOrNull()?.let { path.moveTo(it.x * sx, it.y * sy) }
            pts.drop(1).forEach { p -> path.lineTo(p.x * sx, p.y * sy) }
            cv.drawPath(path, paint)
        }
        val dir = File(context.filesDir, "customer_signatures").apply { mkdirs() }
        // The millisecond timestamp gives each save its own file name.
        val file = File(dir, "signature_${System.currentTimeMillis()}.png")
        FileOutputStream(file).use { out -> bitmap.compress(Bitmap.CompressFormat.PNG, 100, out) }
        // Releases the pixel memory once the PNG is written, before the callback runs.
        bitmap.recycle()
        onSigned(Uri.fromFile(file), signerName.value.trim(), signedAt)
    }
}
