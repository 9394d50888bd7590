/*
 * Shows a modal that runs a product image through ProductImageOptimizer and lets the user compare
 * the source with the optimized copy before accepting it. Four pieces of state, all keyed to
 * sourceUri, drive the UI: a retry counter, a busy flag, an error message and the optimization
 * result. A LaunchedEffect fills them in, and a when block picks the spinner, the error text or
 * the preview from them, in that priority. Retry bumps the counter to relaunch the effect, cancel
 * calls onDismiss, and apply hands the optimized Uri to onApply.
 */
package com.caldaria.merchant.ui.components.product

import android.net.Uri
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.coerceIn
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import coil.compose.AsyncImage
import com.caldaria.merchant.ui.theme.AppTheme
import com.caldaria.merchant.utils.ProductImageOptimizer

/**
 * The dialog never hides itself: outside dismissal and the cancel button both call onDismiss, and
 * apply only reports the optimized Uri through onApply, so the caller must stop composing the
 * dialog in response.
 */
@Composable
fun ProductImageOptimizeDialog(
    sourceUri: Uri,
    onDismiss: () -> Unit,
    onApply: (Uri) -> Unit
) {
    val context = LocalContext.current
    val colors = AppTheme.colors
    // Keying every remember on sourceUri discards the counter, flags and old result when a
    // different image is passed in. This means a preview of the previous image cannot be applied
    // to the new one.
    val refreshKey = remember(sourceUri) { mutableIntStateOf(0) }
    // Starts true so the first frame shows the spinner rather than an empty else branch, because
    // the effect only runs after the first composition.
    val isOptimizing = remember(sourceUri) { mutableStateOf(true) }
    val errorMessage = remember(sourceUri) { mutableStateOf<String?>(null) }
    // Null means either that no run has finished yet or that the last run failed; isOptimizing and
    // errorMessage tell the two apart.
    val result = remember(sourceUri) {
        mutableStateOf<ProductImageOptimizer.ProductImageOptimizationResult?>(null)
    }

    // Re-run the optimization whenever the source changes or a retry is requested
    LaunchedEffect(sourceUri, refreshKey.intValue) {
        // Both flags are reset before the call so that a retry after a failure shows the spinner
        // again instead of the old error.
        isOptimizing.value = true
        errorMessage.value = null
        result.value = ProductImageOptimizer.createOptimizationPreview(context, sourceUri)
        // A null return is the only failure signal checked here, and it is turned into the fixed
        // message that the error branch displays.
        if (result.value == null) {
            errorMessage.value = "图片整理失败，请换一张更清晰的商品图再试"
        }
        // Cleared last, after result and errorMessage are settled, so the when block never sees a
        // finished run with its outcome still missing.
        isOptimizing.value = false
    }

    // Outside taps and the back gesture go straight to the caller's onDismiss, even while
    // optimization is still running.
    Dialog(onDismissRequest = onDismiss) {
        BoxWithConstraints(
            modifier = Modifier.fillMaxWidth(),
            contentAlignment = Alignment.Center
        ) {
            // Takes 78% of the available height, clamped to 430–560dp: for example, 800dp gives
            // 624dp, which is capped to 560dp, and 500dp gives 390dp, which is raised to 430dp.
            val dialogHeight = (maxHeight * 0.78f).coerceIn(430.dp, 560.dp)
            val contentScroll = rememberScrollState()

            // heightIn sets only a maximum, so a short state such as the spinner lets the card
            // shrink below dialogHeight.
            Surface(
                shape = RoundedCornerShape(32.dp),
                color = colors.cardBackground,
                tonalElevation = 6.dp,
                shadowElevation = 20.dp,
                border = BorderStroke(1.dp, colors.cardBorder),
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = dialogHeight)
                    .padding(horizontal = 2.dp, vertical = 8.dp)
            ) {
                // Vertical scrolling lets the stacked previews, which are 220dp each plus titles,
                // exceed the capped card height without pushing the buttons out of reach.
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .verticalScroll(contentScroll)
                        .padding(horizontal = 14.dp, vertical = 12.dp)
                ) {
                    Text(
                        text = "整理商品主图",
                        color = colors.textPrimary,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                    Spacer(modifier = Modifier.height(4.dp))
                    Text(
                        text = "我们会把图片整理成统一白底方图，减少压缩损失",
                        color = colors.textSecondary,
                        fontSize = 12.sp
                    )
                    Spacer(modifier = Modifier.height(10.dp))

                    // The order of the branches matters: busy wins over error and error wins over
                    // result, so a stale error or result is hidden while a retry runs.
                    when {
                        isOptimizing.value -> {
                            Column(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(vertical = 24.dp),
                                horizontalAlignment = Alignment.CenterHorizontally,
                                verticalArrangement = Arrangement.Center
                            ) {
                                CircularProgressIndicator(color = colors.primary, strokeWidth = 2.5.dp)
                                Spacer(modifier = Modifier.height(12.dp))
                                Text(
                                    text = "正在整理图片...",
                                    color = colors.textSecondary,
                                    fontSize = 13.sp
                                )
                            }
                        }

                        // Reached only when a run has finished with a null result, since the
                        // effect sets errorMessage in exactly that case.
                        errorMessage.value != null -> {
                            Column(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(vertical = 4.dp),
                                verticalArrangement = Arrangement.spacedBy(6.dp)
                            ) {
                                Text("整理失败", color = colors.error, fontSize = 15.sp, fontWeight = FontWeight.Medium)
                                Text(errorMessage.value.orEmpty(), color = colors.textSecondary, fontSize = 12.sp)
                            }
                        }

                        else -> {
                            // Copied into a local because a value read through State cannot be
                            // smart-cast to non-null.
                            val optimizedResult = result.value
                            if (optimizedResult != null) {
                                BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
                                    // Switches layout on the inner width. For example, a
                                    // 480dp-wide column places the previews side by side, while
                                    // 360dp stacks them.
                                    val useTwoColumns = maxWidth >= 460.dp
                                    if (useTwoColumns) {
                                        Row(
                                            modifier = Modifier.fillMaxWidth(),
                                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                                            verticalAlignment = Alignment.Top
                                        ) {
                                            // Equal weights split the row width evenly between the
                                            // two previews after the 10dp gap.
                                            ImagePreviewCard(
                                                title = "原图",
                                                uri = sourceUri,
                                                modifier = Modifier.weight(1f)
                                            )
                                            ImagePreviewCard(
                                                title = "整理后",
                                                uri = optimizedResult.optimizedUri,
                                                modifier = Modifier.weight(1f)
                                            )
                                        }
                                    } else {
                                        // When stacked, each card takes the full width and keeps
                                        // its fixed 220dp image height.
                                        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                                            ImagePreviewCard(
                                                title = "原图",
                                                uri = sourceUri
                                            )
                                            ImagePreviewCard(
                                                title = "整理后",
                                                uri = optimizedResult.optimizedUri
                                            )
                                        }
                                    }
                                }
                            }
                        }
                    }

                    Spacer(modifier = Modifier.height(12.dp))
                    HorizontalDivider(color = colors.divider)
                    Spacer(modifier = Modifier.height(10.dp))

                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(10.dp, Alignment.CenterHorizontally)
                    ) {
                        // Incrementing the counter changes a LaunchedEffect key, which restarts
                        // optimization for the same sourceUri. It is disabled while a run is in
                        // progress so runs cannot be queued.
                        TextButton(
                            onClick = { refreshKey.intValue += 1 },
                            enabled = !isOptimizing.value
                        ) {
                            Text(
                                text = "重新整理图片",
                                color = if (isOptimizing.value) colors.textTertiary else colors.primary
                            )
                        }

                        TextButton(onClick = onDismiss) {
                            Text(text = "取消修改", color = colors.primary)
                        }

                        // Enabled only once a run has finished with a result; the let in onClick
                        // guards against a null result as well.
                        Button(
                            onClick = { result.value?.let { onApply(it.optimizedUri) } },
                            enabled = result.value != null && !isOptimizing.value,
                            shape = RoundedCornerShape(20.dp),
                            colors = ButtonDefaults.buttonColors(containerColor = colors.primary)
                        ) {
                            Text(text = "使用整理后图片", color = colors.textOnPrimary)
                        }
                    }
                }
            }
        }
    }
}

/**
 * Shows a title above a fixed-size white frame that holds one image loaded from the given Uri. It
 * is used for both the source image and the optimized image.
 */
@Composable
private fun ImagePreviewCard(
    title: String,
    uri: Uri,
    modifier: Modifier = Modifier
) {
    val colors = AppTheme.colors
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(
            text = title,
            color = colors.textPrimary,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold
        )
        // The fixed height and white background keep both previews the same size regardless of the
        // images' aspect ratios.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(220.dp)
                .clip(RoundedCornerShape(22.dp))
                .background(Color.White),
            contentAlignment = Alignment.Center
        ) {
            // ContentScale.Fit shows the whole image inside the 8dp inset without cropping, so the
            // source and optimized versions can be compared edge to edge. The title doubles as the
            // accessibility description.
            AsyncImage(
                model = uri,
                contentDescription = title,
                modifier = Modifier
                    .fillMaxSize()
                    .padding(8.dp),
                contentScale = ContentScale.Fit
            )
        }
    }
}
