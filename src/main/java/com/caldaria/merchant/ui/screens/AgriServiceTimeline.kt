/*
 * Draws one agricultural service record as a timeline row, with a time axis on the left and a
 * detail card on the right. TimelineRecordCard works out a phase label and an accent color from
 * the record's type, nodeType and result. It passes them, with every callback unchanged, to
 * ServiceTimelineRecordPanel, and TimelineAxis draws the formatted service time and the dot. The
 * row uses an intrinsic height, so the axis line stretches to the card's height.
 * TimelineStagePanel is a simpler card built from prepared title, body and product strings, and
 * its image callback takes photo URLs, not photo objects.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.caldaria.merchant.R
import com.caldaria.merchant.data.model.AgriServicePhoto
import com.caldaria.merchant.data.model.AgriServiceRecord
import com.caldaria.merchant.ui.components.hejiPainter
import com.caldaria.merchant.utils.AgriServiceAddressFormatter
import com.caldaria.merchant.utils.appString
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Shared palette; the internal colors are visible across the module, while AgriBg stays private
 * and only rings the axis dot.
 */
internal val AgriGreen = Color(0xFF11A79D)
internal val AgriDeep = Color(0xFF075B57)
internal val AgriInk = Color(0xFF163D3A)
private val AgriBg = Color(0xFFF4FBF8)
internal val AgriAmber = Color(0xFF718522)

/**
 * Entry point for one record: it only classifies the record and lays out axis plus panel, and it
 * forwards every callback to the panel unchanged.
 */
@Composable
fun TimelineRecordCard(
    record: AgriServiceRecord,
    onImageClick: (List<AgriServicePhoto>, Int) -> Unit,
    onManagePhotos: () -> Unit = {},
    onEdit: () -> Unit = {},
    onDelete: () -> Unit = {},
    onCreateOutbound: () -> Unit = {}
) {
    // Either the type string or a DIAGNOSIS nodeType marks a diagnosis, and both `when` blocks
    // below test this first, so it wins over every other match.
    val isDiagnosis = record.type == "\u521d\u6b21\u670d\u52a1" || record.nodeType == "DIAGNOSIS"
    // The first matching branch wins. Most branches accept either the nodeType code or the type
    // string, but the plan-adjustment label is matched by type only. A record with an unmatched
    // nodeType and type, for example a nodeType of "FOLLOW_UP", falls through to the last label.
    val phase = when {
        isDiagnosis -> "\u73b0\u573a\u8bca\u65ad"
        record.nodeType == "PLAN" || record.type == "\u5236\u5b9a\u65b9\u6848" -> "\u670d\u52a1\u65b9\u6848"
        record.nodeType == "EXECUTION" || record.type == "\u5b9e\u9645\u6267\u884c" -> "\u73b0\u573a\u6267\u884c"
        record.type == "\u8c03\u6574\u65b9\u6848" -> "\u65b9\u6848\u8c03\u6574"
        record.nodeType == "CLOSURE" || record.type == "\u7ed3\u6848\u5f52\u6863" -> "\u7ed3\u6848\u8bc4\u4f30"
        else -> "\u56de\u8bbf\u590d\u67e5"
    }
    // The priority is diagnosis, then a poor result, then execution, then amber. So an execution
    // record with a poor result gets the reddish color, while a diagnosis keeps green whatever its
    // result.
    val accent = when {
        isDiagnosis -> AgriGreen
        record.result == "\u6548\u679c\u4e0d\u4f73" || record.result == "\u65e0\u6539\u5584" -> Color(0xFFD46850)
        record.nodeType == "EXECUTION" || record.type == "\u5b9e\u9645\u6267\u884c" -> Color(0xFF477D35)
        else -> AgriAmber
    }
    // IntrinsicSize.Min gives the row a definite height taken from its children, which lets the
    // axis's fillMaxHeight and weighted line span the full card height.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(IntrinsicSize.Min)
            .padding(bottom = 14.dp),
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.Start
    ) {
        TimelineAxis(record.serviceTime)
        Spacer(modifier = Modifier.width(6.dp))
        // weight(1f) gives the panel all width left after the 52dp axis and the 6dp spacer.
        ServiceTimelineRecordPanel(
            phase = phase,
            record = record,
            accent = accent,
            modifier = Modifier.weight(1f),
            onImageClick = onImageClick,
            onManagePhotos = onManagePhotos,
            onEdit = onEdit,
            onDelete = onDelete,
            onCreateOutbound = onCreateOutbound
        )
    }
}

/**
 * The opt-in is needed for combinedClickable, which adds long-press support to the operator line.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun ServiceTimelineRecordPanel(
    phase: String,
    record: AgriServiceRecord,
    accent: Color,
    modifier: Modifier,
    onImageClick: (List<AgriServicePhoto>, Int) -> Unit,
    onManagePhotos: () -> Unit,
    onEdit: () -> Unit,
    onDelete: () -> Unit,
    onCreateOutbound: () -> Unit
) {
    Surface(modifier = modifier, shape = RoundedCornerShape(15.dp), color = Color.White, border = BorderStroke(1.dp, accent.copy(alpha = 0.28f))) {
        Column(modifier = Modifier.padding(11.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(phase, modifier = Modifier.weight(1f), color = accent, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                // Color.Unspecified as tint keeps the drawable's own colors instead of recoloring
                // it.
                IconButton(onClick = onEdit, modifier = Modifier.size(26.dp)) { Icon(hejiPainter(R.drawable.heji_utility_edit), "编辑服务记录", tint = Color.Unspecified, modifier = Modifier.size(18.dp)) }
            }
            // Deletion is reached only by long-pressing this operator line. The empty onClick
            // means a short tap does nothing.
            Text(
                text = record.operatorName.ifBlank { appString(R.string.auto_l10n_3f4d33826ad0) },
                color = Color(0xFF77817D),
                fontSize = 9.sp,
                modifier = Modifier.combinedClickable(onClick = {}, onLongClick = onDelete)
            )
            Text(record.type, color = Color(0xFF77817D), fontSize = 10.sp)
            Text(record.description.ifBlank { appString(R.string.auto_l10n_d4a449e59fdf) }, color = Color(0xFF344540), fontSize = 12.sp, maxLines = 4, overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(top = 7.dp))
            if (record.solution.isNotBlank()) {
                Text(appString(R.string.auto_l10n_f293cea6c9d8), color = Color(0xFF77817D), fontSize = 10.sp, modifier = Modifier.padding(top = 8.dp))
                Text(record.solution, color = accent, fontSize = 12.sp, maxLines = 3, overflow = TextOverflow.Ellipsis)
            }
            if (record.feedback.isNotBlank()) {
                Text(appString(R.string.auto_l10n_b2fabc658c96, record.feedback), color = Color(0xFF5A6A65), fontSize = 11.sp, modifier = Modifier.padding(top = 7.dp))
            }
            if (record.productNames.isNotEmpty()) {
                Text(record.productNames.joinToString(" · "), color = accent, fontSize = 10.sp, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(top = 7.dp))
            }
            // Each usage item gets one line built from product name, quantity text and batch text,
            // and the confirmation or outbound button follows the whole list.
            if (record.actualUsageItems.isNotEmpty()) {
                record.actualUsageItems.forEach { usage ->
                    val quantity = usage.quantity?.let { "$it${usage.unit}" } ?: appString(R.string.auto_l10n_63bfe2f5db82)
                    // A blank batch number becomes an empty string, so the format still gets three
                    // arguments and the batch part simply disappears.
                    val batch = usage.batchNumber.takeIf { it.isNotBlank() }?.let { appString(R.string.auto_l10n_4c53409adfc1, it) }.orEmpty()
                    Text(appString(R.string.auto_l10n_d243c8f8b867, usage.productName, quantity, batch), color = AgriInk, fontSize = 10.sp, modifier = Modifier.padding(top = 4.dp))
                }
                // A single item with a null or blank stockRecordId is enough to show the outbound
                // button. For example, three items where one is unlinked still show it, and only
                // when all are linked does the confirmation text appear.
                if (record.actualUsageItems.any { it.stockRecordId.isNullOrBlank() }) {
                    OutlinedButton(
                        onClick = onCreateOutbound,
                        modifier = Modifier.fillMaxWidth().padding(top = 8.dp).height(34.dp),
                        shape = RoundedCornerShape(10.dp),
                        border = BorderStroke(1.dp, AgriGreen)
                    ) {
                        Icon(hejiPainter(R.drawable.heji_utility_lock), null, tint = Color.Unspecified, modifier = Modifier.size(14.dp))
                        Spacer(Modifier.width(5.dp))
                        Text("创建出库并扣减库存", color = AgriGreen, fontSize = 10.sp, fontWeight = FontWeight.Bold)
                    }
                } else {
                    Text(appString(R.string.auto_l10n_1dbfe48b6a2c), color = AgriGreen, fontSize = 10.sp, modifier = Modifier.padding(top = 7.dp))
                }
            }
            // Prefer the newest photo with a map-picked address, else the newest photo overall
            val displayPhoto = record.stagedPhotos
                .filter { it.addressSource in listOf("BAIDU_MAP", "BAIDU_MAP_PICKER", "SYSTEM_MAP_ADDRESS", "MAP_ADDRESS") }
                .maxByOrNull { it.capturedAtDevice }
                ?: record.stagedPhotos.maxByOrNull { it.capturedAtDevice }
            // displayPhoto is null only when stagedPhotos is empty, since the fallback picks from
            // the whole list.
            if (displayPhoto != null) {
                // The index points into the full stagedPhotos list, so the viewer opens on the
                // photo shown here. coerceAtLeast(0) turns a not-found -1 into 0, and duplicate
                // ids resolve to the first match.
                val displayIndex = record.stagedPhotos.indexOfFirst { it.id == displayPhoto.id }.coerceAtLeast(0)
                // The 8dp top padding comes before clip and clickable, so it sits inside the 96dp
                // height. That leaves an 88dp rounded, tappable image area below a blank gap.
                Box(modifier = Modifier.fillMaxWidth().height(96.dp).padding(top = 8.dp).clip(RoundedCornerShape(9.dp)).clickable { onImageClick(record.stagedPhotos, displayIndex) }, contentAlignment = Alignment.TopStart) {
                    AsyncImage(model = displayPhoto.displayUrl, contentDescription = phase, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                    Text(appString(R.string.auto_l10n_51cf51cad005), color = Color.White, fontSize = 8.sp, modifier = Modifier.align(Alignment.BottomEnd).padding(5.dp).background(Color.Black.copy(alpha = 0.52f), RoundedCornerShape(5.dp)).padding(horizontal = 5.dp, vertical = 2.dp))
                }
                Row(verticalAlignment = Alignment.Top, modifier = Modifier.fillMaxWidth().padding(top = 6.dp)) {
                    Icon(hejiPainter(R.drawable.heji_utility_location), null, tint = Color.Unspecified, modifier = Modifier.size(18.dp))
                    Spacer(Modifier.width(4.dp))
                    Column(modifier = Modifier.weight(1f)) {
                        // Map-picked sources and coordinate sources get different headings. Any
                        // other code falls to the generic service-address label, and so does a
                        // null source if the field allows it.
                        val sourceTitle = when (displayPhoto.addressSource) {
                            "MAP_ADDRESS", "SYSTEM_MAP_ADDRESS" -> appString(R.string.auto_l10n_962bedd66694)
                            "BAIDU_MAP", "BAIDU_MAP_PICKER" -> appString(R.string.auto_l10n_85a209d8a112)
                            "BAIDU_COORDINATE", "GPS", "LOCATION_COORDINATE" -> "\u73b0\u573a\u5750\u6807\u4f4d\u7f6e"
                            else -> "\u670d\u52a1\u5730\u5740"
                        }
                        Text(sourceTitle, color = accent, fontSize = 9.sp, fontWeight = FontWeight.SemiBold)
                        // When the formatter returns a blank string, for example for an empty
                        // address, the fallback text is shown instead.
                        Text(
                            AgriServiceAddressFormatter.format(displayPhoto.address).ifBlank { appString(R.string.auto_l10n_d74392e10e5f) },
                            color = Color(0xFF5F6F69),
                            fontSize = 10.sp,
                            lineHeight = 14.sp,
                            maxLines = 5,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
                }
            }
            // The strip appears only with two or more photos, because a single photo is already
            // shown as the large image above.
            if (record.stagedPhotos.size > 1) {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(top = 7.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Only the first four photos get thumbnails. Each one opens the viewer at its
                    // own index in the full list.
                    record.stagedPhotos.take(4).forEachIndexed { index, photo ->
                        AsyncImage(
                            model = photo.displayUrl,
                            contentDescription = appString(R.string.auto_l10n_73079037496f, phase, index + 1),
                            modifier = Modifier.size(48.dp).clip(RoundedCornerShape(8.dp)).border(1.dp, accent.copy(alpha = 0.45f), RoundedCornerShape(8.dp)).clickable { onImageClick(record.stagedPhotos, index) },
                            contentScale = ContentScale.Crop
                        )
                    }
                    // With 7 photos the strip shows four thumbnails plus a "+3" tile. Tapping the
                    // tile opens the viewer at index 0, not at the first hidden photo.
                    if (record.stagedPhotos.size > 4) {
                        Surface(modifier = Modifier.size(48.dp).clickable { onImageClick(record.stagedPhotos, 0) }, shape = RoundedCornerShape(8.dp), color = accent.copy(alpha = 0.12f)) {
                            Box(contentAlignment = Alignment.Center) {
                                Text("+${record.stagedPhotos.size - 4}", color = accent, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                            }
                        }
                    }
                }
            }
            // Zero content padding keeps the text button within its 30dp height.
            TextButton(onClick = onManagePhotos, modifier = Modifier.height(30.dp), contentPadding = PaddingValues(0.dp)) {
                Icon(hejiPainter(R.drawable.heji_utility_camera), null, tint = Color.Unspecified, modifier = Modifier.size(14.dp))
                Spacer(Modifier.width(4.dp))
                // The label reads as an add prompt when the list is empty, and otherwise shows the
                // current photo count.
                Text(if (record.stagedPhotos.isEmpty()) "添加照片" else "照片 ${record.stagedPhotos.size} 张", color = accent, fontSize = 10.sp, fontWeight = FontWeight.Bold)
            }
            // The result is drawn even when blank, so the top padding still adds space at the
            // card's end.
            Text(record.result, color = accent, fontSize = 10.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 8.dp))
        }
    }
}

/**
 * Draws the left column: a short stub, the two-line time label, a ringed dot, then a line that
 * fills the rest of the row height.
 */
@Composable
private fun TimelineAxis(serviceTime: Long) {
    // remember keeps one formatter across recompositions. The pattern puts date and time on
    // separate lines, for example "03-05\n14:30", in the formatter's default time zone.
    val dateFormat = remember { SimpleDateFormat("MM-dd\nHH:mm", Locale.CHINA) }
    Column(modifier = Modifier.width(52.dp).fillMaxHeight(), horizontalAlignment = Alignment.CenterHorizontally) {
        // The 10dp stub lines up with the line below the dot in the previous row, so the timeline
        // looks continuous.
        Box(modifier = Modifier.width(1.dp).height(10.dp).background(Color(0xFFC9D7D1)))
        Text(dateFormat.format(Date(serviceTime)), color = AgriInk, fontSize = 9.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center, lineHeight = 12.sp)
        Spacer(Modifier.height(5.dp))
        // The 3dp ring in the background color makes the 13dp dot look set apart from the line.
        Box(Modifier.size(13.dp).background(AgriDeep, CircleShape).border(3.dp, AgriBg, CircleShape))
        // weight(1f) takes whatever height is left. This works only because the parent row gives
        // the column a bounded intrinsic height.
        Box(Modifier.width(1.dp).weight(1f).background(Color(0xFFC9D7D1)))
    }
}

/**
 * Draws a card from prepared title, subtitle and body strings. Unlike the record panel, it passes
 * photo URLs rather than AgriServicePhoto objects to its click callback.
 */
@Composable
private fun TimelineStagePanel(
    title: String,
    subtitle: String,
    body: String,
    photos: List<AgriServicePhoto>,
    accent: Color,
    modifier: Modifier,
    onImageClick: (List<String>, Int) -> Unit,
    onManagePhotos: (() -> Unit)? = null,
    products: List<String> = emptyList()
) {
    Surface(modifier = modifier, shape = RoundedCornerShape(15.dp), color = Color.White, border = BorderStroke(1.dp, accent.copy(alpha = 0.28f))) {
        Column(modifier = Modifier.padding(10.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(title, modifier = Modifier.weight(1f), color = accent, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                // The camera button is drawn only when a manage-photos callback is supplied, and
                // the default is null.
                onManagePhotos?.let {
                    IconButton(onClick = it, modifier = Modifier.size(26.dp)) { Icon(hejiPainter(R.drawable.heji_utility_camera), "照片", tint = Color.Unspecified, modifier = Modifier.size(18.dp)) }
                }
            }
            Text(subtitle, color = Color(0xFF77817D), fontSize = 10.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(body, color = Color(0xFF344540), fontSize = 12.sp, maxLines = 4, overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(top = 7.dp))
            // Only the first photo is shown. Tapping it sends every photo's URL with start index
            // 0, and an empty list draws no image box at all.
            photos.firstOrNull()?.let { photo ->
                Box(modifier = Modifier.fillMaxWidth().height(88.dp).padding(top = 8.dp).clip(RoundedCornerShape(9.dp)).background(accent.copy(alpha = 0.10f)).clickable { onImageClick(photos.map { it.displayUrl }, 0) }, contentAlignment = Alignment.TopStart) {
                    AsyncImage(model = photo.displayUrl, contentDescription = title, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                    Text(appString(R.string.auto_l10n_51cf51cad005), color = Color.White, fontSize = 8.sp, modifier = Modifier.align(Alignment.BottomEnd).padding(5.dp).background(Color.Black.copy(alpha = 0.52f), RoundedCornerShape(5.dp)).padding(horizontal = 5.dp, vertical = 2.dp))
                }
            }
            // Products are joined on a single line and cut off with an ellipsis, so a long list
            // shows only its beginning.
            if (products.isNotEmpty()) {
                Text(products.joinToString(" · "), color = accent, fontSize = 9.sp, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(top = 7.dp))
            }
        }
    }
}
