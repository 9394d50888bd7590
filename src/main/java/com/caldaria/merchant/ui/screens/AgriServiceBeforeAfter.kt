/*
 * Renders a before/after photo comparison card for an agricultural service case. The top-level
 * composable picks a starting stage and pair index, builds a description and a product list from
 * the case's active records, and passes them to private pieces for the header, stage tabs, photo
 * viewer, pair chips and summary. Stage and pair index are local remembered state. The tabs, the
 * tap on the image and the chips all write back into that state through callbacks, so each stage
 * shows the photo at the shared pair index in its own list. A case with no photos in either list
 * shows only the empty card.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.caldaria.merchant.R
import com.caldaria.merchant.data.model.AgriServiceCase
import com.caldaria.merchant.data.model.AgriServicePhoto
import com.caldaria.merchant.ui.components.hejiPainter
import com.caldaria.merchant.utils.AgriServiceAddressFormatter
import com.caldaria.merchant.utils.appString
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Accent for the before stage. It is internal rather than private, so it can be used across the
 * module, and the status chips use it too.
 */
internal val CompareGreen = Color(0xFF11A79D)
private val CompareDeep = Color(0xFF075B57)
private val CompareInk = Color(0xFF163D3A)
private val CompareBackground = Color(0xFFF4FBF8)
private val CompareLine = Color(0xFFD8EBE6)
/**
 * Accent for the after stage. It colours that tab's dot and label, the image border and progress
 * text, and the products line of the summary.
 */
private val CompareAfter = Color(0xFF718522)

/**
 * onImageClick receives the full photo list of the displayed stage plus the current pair index, so
 * the caller can open that list at the same position.
 */
@Composable
fun AgriBeforeAfterComparisonCard(
    serviceCase: AgriServiceCase,
    onImageClick: (List<AgriServicePhoto>, Int) -> Unit
) {
    val beforePhotos = serviceCase.beforePhotos
    val afterPhotos = serviceCase.afterPhotos
    // The return happens before any state is remembered, so an empty case creates no stage or pair
    // state.
    if (beforePhotos.isEmpty() && afterPhotos.isEmpty()) { EmptyComparisonCard(serviceCase.status); return }
    // Starts on BEFORE when there are before photos, else AFTER, so the first stage shown has a
    // photo. It is remembered without keys, so it is not reset when the photo lists change.
    var stage by remember { mutableStateOf(if (beforePhotos.isNotEmpty()) CompareStage.BEFORE else CompareStage.AFTER) }
    var pairIndex by remember { mutableIntStateOf(0) }
    // Pairs are matched by index across the two lists. With 3 before and 1 after, pairCount is 3,
    // and pairs 2 and 3 show the no-photo placeholder on the after stage because getOrNull returns
    // null.
    val pairCount = maxOf(beforePhotos.size, afterPhotos.size)
    // Clamps the index when the count changes; an index of 4 with a new count of 2 becomes 1.
    // coerceAtLeast(0) keeps the upper bound from dropping below the lower one, where coerceIn
    // would throw.
    LaunchedEffect(pairCount) { pairIndex = pairIndex.coerceIn(0, (pairCount - 1).coerceAtLeast(0)) }
    // Takes the earliest record by serviceTime that is either a DIAGNOSIS node or has the fixed
    // first-service type. If none matches, the record is null and the description later falls back
    // to a string resource.
    val record = serviceCase.activeRecords.sortedBy { it.serviceTime }
        .firstOrNull { it.nodeType == "DIAGNOSIS" || it.type == "初次服务" }
    // Collects actual usage items from every active record and drops those with a blank name.
    // Duplicates are kept here, unlike in the fallback below.
    val actualProducts = serviceCase.activeRecords
        .flatMap { it.actualUsageItems }
        .filter { it.productName.isNotBlank() }
    // Joins actual product names with "、". If none exist, it uses the records' distinct planned
    // product names. If those are also empty, it uses a fixed placeholder. The summary label then
    // reflects which source was used.
    val usedProductsText = actualProducts.joinToString("、") { it.productName }
        .ifBlank {
            serviceCase.activeRecords
                .flatMap { it.productNames }
                .distinct()
                .joinToString("、")
                .ifBlank { "尚未记录实际使用产品" }
        }
    Surface(shape = RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp), color = CompareBackground) {
        Column(Modifier.padding(start = 14.dp, top = 18.dp, end = 14.dp, bottom = 12.dp)) {
            ComparisonHeader(serviceCase.status)
            Spacer(Modifier.height(12.dp))
            CompareStageSelector(stage, beforePhotos.isNotEmpty(), afterPhotos.isNotEmpty()) { stage = it }
            Spacer(Modifier.height(9.dp))
            // The lambda reads targetStage rather than stage. During the crossfade, the outgoing
            // and incoming content each keep their own photo list and toggle direction.
            AnimatedContent(targetState = stage, transitionSpec = { fadeIn() togetherWith fadeOut() }, label = "agri_before_after_transition") { targetStage ->
                val photos = if (targetStage == CompareStage.BEFORE) beforePhotos else afterPhotos
                AnimatedComparisonImage(
                    targetStage, photos.getOrNull(pairIndex), pairIndex, pairCount,
                    beforePhotos.isNotEmpty() && afterPhotos.isNotEmpty(),
                    { stage = if (targetStage == CompareStage.BEFORE) CompareStage.AFTER else CompareStage.BEFORE },
                    { onImageClick(photos, pairIndex) }
                )
            }
            // Chips appear only when there is more than one pair to choose from.
            if (pairCount > 1) PairSelector(pairCount, pairIndex) { pairIndex = it }
            // The note appears whenever there are no after photos, even when before photos are
            // shown.
            if (afterPhotos.isEmpty()) Text(appString(R.string.auto_l10n_3e33817a863e), modifier = Modifier.padding(top = 9.dp), color = Color(0xFF78817D), fontSize = 11.sp)
            Spacer(Modifier.height(12.dp))
            // Uses the record's description first, then its diagnosis, then a string resource.
            // Blank strings count as missing.
            val description = record?.description?.takeIf { it.isNotBlank() } ?: record?.diagnosis?.takeIf { it.isNotBlank() } ?: appString(R.string.auto_l10n_770ffca55fde)
            ArchiveComparisonSummary(description, usedProductsText, actualProducts.isNotEmpty())
        }
    }
}

/**
 * Shows the case status string as it is, in a chip beside the title and hint.
 */
@Composable private fun ComparisonHeader(status: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(appString(R.string.auto_l10n_c8517952cc3d), color = CompareInk, fontSize = 21.sp, fontWeight = FontWeight.Black); Text(appString(R.string.agri_compare_switch_hint), color = Color(0xFF78817D), fontSize = 12.sp)
        }
        Surface(shape = RoundedCornerShape(20.dp), color = Color(0xFFE4EEE9)) { Text(status, Modifier.padding(horizontal = 10.dp, vertical = 6.dp), color = CompareGreen, fontSize = 11.sp, fontWeight = FontWeight.Bold) }
    }
}

/**
 * A tab for a stage with no photos is drawn but not clickable. It can still appear selected if it
 * is the current stage.
 */
@Composable
private fun CompareStageSelector(stage: CompareStage, beforeEnabled: Boolean, afterEnabled: Boolean, onSelect: (CompareStage) -> Unit) {
    Surface(shape = RoundedCornerShape(16.dp), color = Color(0xFFE6F1ED)) {
        Row(Modifier.fillMaxWidth().padding(4.dp), horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
            CompareStageTab("处理前", beforeEnabled, stage == CompareStage.BEFORE, CompareGreen, Modifier.weight(1f)) { onSelect(CompareStage.BEFORE) }
            CompareStageTab("处理后", afterEnabled, stage == CompareStage.AFTER, CompareAfter, Modifier.weight(1f)) { onSelect(CompareStage.AFTER) }
        }
    }
}

/**
 * enabled controls only clickability and the dot colour. selected separately controls the white
 * background, the shadow and the label colour.
 */
@Composable private fun CompareStageTab(label: String, enabled: Boolean, selected: Boolean, accent: Color, modifier: Modifier, onClick: () -> Unit) {
    Surface(modifier = modifier.then(if (enabled) Modifier.clickable(onClick = onClick) else Modifier), shape = RoundedCornerShape(12.dp), color = if (selected) Color.White else Color.Transparent, shadowElevation = if (selected) 2.dp else 0.dp) {
        Row(Modifier.padding(vertical = 10.dp), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.size(8.dp).background(if (enabled) accent else Color(0xFFB7C4BF), CircleShape))
            Spacer(Modifier.width(7.dp)); Text(label, color = if (selected) accent else Color(0xFF71807A), fontSize = 13.sp, fontWeight = FontWeight.Bold)
        }
    }
}

/**
 * A null photo draws a placeholder in the same 250dp box, so the card height stays the same
 * between stages.
 */
@Composable
internal fun AnimatedComparisonImage(stage: CompareStage, photo: AgriServicePhoto?, pairIndex: Int, pairCount: Int, canToggle: Boolean, onToggle: () -> Unit, onFullscreen: () -> Unit) {
    val accent = if (stage == CompareStage.BEFORE) CompareGreen else CompareAfter
    val stageLabel = if (stage == CompareStage.BEFORE) "处理前" else "处理后"
    // Joins the formatted address (if not blank) and the capture time (if above 0) with " · ".
    // When the photo is null, or both parts are missing, the result is blank and a metadata string
    // resource is shown instead.
    val metaText = photo?.let { current ->
        listOfNotNull(
            AgriServiceAddressFormatter.format(current.address).takeIf { it.isNotBlank() },
            current.capturedAtDevice.takeIf { it > 0L }?.let { capturedAt ->
                SimpleDateFormat("MM-dd HH:mm", Locale.CHINA).format(Date(capturedAt))
            }
        ).joinToString(" · ")
    }.orEmpty().ifBlank { appString(R.string.agri_compare_no_photo_metadata) }
    Surface(shape = RoundedCornerShape(18.dp), color = Color.White, border = androidx.compose.foundation.BorderStroke(1.dp, accent.copy(alpha = 0.32f))) {
        Column {
            // Only when toggling is allowed does the whole image area become a tap target that
            // flips the stage.
            Box(Modifier.fillMaxWidth().height(250.dp).background(accent.copy(alpha = 0.08f)).then(if (canToggle) Modifier.clickable(onClick = onToggle) else Modifier)) {
                if (photo != null) {
                    // ContentScale.Fit keeps the whole photo visible and letterboxes it over the
                    // tinted background.
                    AsyncImage(model = photo.displayUrl, contentDescription = stageLabel, modifier = Modifier.fillMaxSize().padding(5.dp), contentScale = ContentScale.Fit)
                    Surface(Modifier.align(Alignment.TopStart).padding(12.dp), shape = RoundedCornerShape(10.dp), color = accent.copy(alpha = 0.94f)) { Text(stageLabel) }
                    // The full-screen button sits on top of the image with its own clickable, so a
                    // tap on it opens the viewer instead of toggling the stage.
                    Surface(Modifier.align(Alignment.TopEnd).padding(12.dp).clickable(onClick = onFullscreen), shape = CircleShape, color = Color.White.copy(alpha = 0.92f), shadowElevation = 2.dp) { Icon(hejiPainter(R.drawable.heji_utility_gallery), contentDescription = stageLabel, modifier = Modifier.padding(8.dp).size(18.dp), tint = Color.Unspecified) }
                    // The overlay hint names the other stage, matching what a tap on the image
                    // will switch to.
                    if (canToggle) Text(if (stage == CompareStage.BEFORE) appString(R.string.agri_compare_show_after) else appString(R.string.agri_compare_show_before), Modifier.align(Alignment.BottomCenter).padding(11.dp).background(Color.Black.copy(alpha = 0.55f), RoundedCornerShape(20.dp)).padding(horizontal = 13.dp, vertical = 7.dp), color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                } else Column(Modifier.align(Alignment.Center), horizontalAlignment = Alignment.CenterHorizontally) {
                    Icon(hejiPainter(R.drawable.heji_utility_gallery), contentDescription = null, modifier = Modifier.size(36.dp), tint = Color.Unspecified); Spacer(Modifier.height(7.dp)); Text(appString(R.string.agri_compare_no_stage_photo), color = Color(0xFF7A847F), fontSize = 12.sp)
                }
            }
            Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) { Text(metaText, color = Color(0xFF5F6F69), fontSize = 10.sp, maxLines = 2, overflow = TextOverflow.Ellipsis) }
                // Progress uses a 1-based position, for example 2 of 5 for pairIndex 1.
                if (pairCount > 1) Text(appString(R.string.agri_compare_pair_progress, pairIndex + 1, pairCount), color = accent, fontSize = 10.sp, fontWeight = FontWeight.Bold)
            }
        }
    }
}

/**
 * Draws at most 8 numbered chips, followed by a "+n" remainder. For 11 pairs it shows chips 1 to 8
 * and "+3".
 */
@Composable
private fun PairSelector(pairCount: Int, selected: Int, onSelect: (Int) -> Unit) {
    Row(Modifier.fillMaxWidth().padding(top = 10.dp), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
        repeat(minOf(pairCount, 8)) { index -> Surface(modifier = Modifier.padding(horizontal = 3.dp).clickable { onSelect(index) }, shape = RoundedCornerShape(10.dp), color = if (selected == index) CompareDeep else Color(0xFFE6F1ED)) { Text("${index + 1}", modifier = Modifier.padding(horizontal = 11.dp, vertical = 6.dp), color = if (selected == index) Color.White else Color(0xFF63736D), fontSize = 10.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center) } }
        if (pairCount > 8) Text("+${pairCount - 8}", Modifier.padding(start = 5.dp), color = Color(0xFF63736D), fontSize = 10.sp)
    }
}

/**
 * Shows two numbered lines. The second line's label depends on hasActualProducts, telling the
 * reader whether the products were recorded usage or the fallback list.
 */
@Composable private fun ArchiveComparisonSummary(diagnosis: String, usedProducts: String, hasActualProducts: Boolean) {
    Surface(shape = RoundedCornerShape(16.dp), color = Color.White, border = androidx.compose.foundation.BorderStroke(1.dp, CompareLine)) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text(appString(R.string.auto_l10n_4e50eb3e6c77), color = CompareInk, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            ComparisonSummaryLine(appString(R.string.auto_l10n_073d8528405e), appString(R.string.auto_l10n_c0c3855a490b), diagnosis, CompareGreen)
            ComparisonSummaryLine(appString(R.string.auto_l10n_7b55d5a1d45c), if (hasActualProducts) appString(R.string.auto_l10n_3029dbe0f243) else appString(R.string.auto_l10n_0e1bed1a5253), usedProducts, CompareAfter)
        }
    }
}

/**
 * The index text sits in a 28dp square tinted with the accent at 12% alpha, with the label above
 * the value to its right.
 */
@Composable private fun ComparisonSummaryLine(index: String, label: String, value: String, accent: Color) {
    Row(verticalAlignment = Alignment.Top) {
        Box(Modifier.size(28.dp).background(accent.copy(alpha = 0.12f), RoundedCornerShape(8.dp)), contentAlignment = Alignment.Center) { Text(index, color = accent, fontSize = 11.sp, fontWeight = FontWeight.Black) }
        Spacer(Modifier.width(9.dp))
        Column(Modifier.weight(1f)) { Text(label, color = Color(0xFF78817D), fontSize = 10.sp); Text(value, color = CompareInk, fontSize = 12.sp, lineHeight = 17.sp) }
    }
}

/**
 * Replaces the whole comparison when neither stage has photos. It reuses the header's title
 * resource and status chip in a single row.
 */
@Composable private fun EmptyComparisonCard(status: String) {
    Surface(shape = RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp), color = CompareBackground) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 18.dp, vertical = 16.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(hejiPainter(R.drawable.heji_utility_gallery), contentDescription = null, modifier = Modifier.size(34.dp), tint = Color.Unspecified)
            Spacer(Modifier.width(11.dp)); Column(Modifier.weight(1f)) { Text(appString(R.string.auto_l10n_c8517952cc3d), color = CompareInk, fontSize = 16.sp, fontWeight = FontWeight.Bold); Text(appString(R.string.agri_no_comparison_timeline_hint), color = Color(0xFF6C7A75), fontSize = 11.sp) }
            Surface(shape = RoundedCornerShape(16.dp), color = Color(0xFFE4EEE9)) { Text(status, Modifier.padding(11.dp), color = CompareGreen, fontSize = 11.sp) }
        }
    }
}
