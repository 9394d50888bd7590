/*
 * Holds a fixed list of common fertilizer brands with their badge text and colours. It matches
 * free brand text against that list and draws a small badge beside the brand name.
 * fertilizerBrandVisual scans the list in order and returns the first brand whose name appears in
 * the text, which FertilizerBrandMark can then show.
 */
package com.caldaria.merchant.ui.components.product

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.caldaria.merchant.ui.theme.AppTheme

/**
 * 常用化肥品牌的展示信息：品牌名（匹配用）、官方名称、角标简称与配色；assetPath 为品牌标识图（无则显示角标）。
 */
data class FertilizerBrandVisual(
    val canonicalName: String,
    val officialName: String,
    val shortLabel: String,
    val backgroundColor: Color,
    val labelColor: Color = Color.White,
    val assetPath: String? = null
)

/** 商品表单里可一键选用的常用化肥品牌。 */
val commonFertilizerBrands: List<FertilizerBrandVisual> = listOf(
    FertilizerBrandVisual("史丹利", "史丹利农业集团", "史", Color(0xFF1E5AA8)),
    FertilizerBrandVisual("金正大", "金正大生态工程集团", "金", Color(0xFFD9A21B)),
    FertilizerBrandVisual("云天化", "云天化股份", "云", Color(0xFF0B7A4B)),
    FertilizerBrandVisual("心连心", "心连心化学工业集团", "心", Color(0xFFC8372D)),
    FertilizerBrandVisual("施可丰", "施可丰化工", "施", Color(0xFF2E8B57)),
    FertilizerBrandVisual("中化", "中化化肥", "中", Color(0xFF0D5C9E))
)

/** 品牌文字里含有某个常用品牌名时返回它的展示信息，否则为 null。 */
fun fertilizerBrandVisual(brand: String): FertilizerBrandVisual? {
    /**
     * Surrounding spaces are trimmed, and blank text matches nothing.
     */
    val text = brand.trim()
    if (text.isEmpty()) return null
    /**
     * The first listed brand wins when the text holds more than one name, so list order settles
     * ties. Text that only contains a name, such as the name followed by a product word, still
     * matches.
     */
    return commonFertilizerBrands.firstOrNull { text.contains(it.canonicalName, ignoreCase = true) }
}

/** 品牌角标加品牌名。 */
@Composable
fun FertilizerBrandMark(visual: FertilizerBrandVisual) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // A 20dp rounded square in the brand's colour, with the short label centred in it.
        Box(
            modifier = Modifier
                .size(20.dp)
                .clip(RoundedCornerShape(6.dp))
                .background(visual.backgroundColor),
            contentAlignment = Alignment.Center
        ) {
            Text(visual.shortLabel, color = visual.labelColor, fontSize = 10.sp, fontWeight = FontWeight.ExtraBold)
        }
        Spacer(Modifier.width(6.dp))
        // The canonical name, the same text used for matching, is what appears beside the badge.
        Text(visual.canonicalName, color = AppTheme.colors.textPrimary, fontSize = 13.sp, fontWeight = FontWeight.Medium)
    }
}
