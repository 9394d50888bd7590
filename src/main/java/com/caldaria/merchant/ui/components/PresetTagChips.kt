/*
 * Fills a lazy row with one FilterChip per preset tag, reading which tags are chosen from a shared
 * MutableState list. Each tap stores a new list in that state, so recomposition updates the chip's
 * selected flag, check icon, colors, border and spring-animated scale together. Chip colors cycle
 * through tagColors by position.
 */
package com.caldaria.merchant.ui.components

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Row content with one selectable chip per preset tag; selecting a chip toggles it in the tag list.
 */
class PresetTagChips(
    private val presetTags: List<String>,
    private val tagColors: List<Color>,
    private val backgroundGray: Color,
    private val textSecondary: Color,
    private val tagsDelegate: MutableState<List<String>>
) : Function1<LazyListScope, Unit> {
    /**
     * Adds the chips to the scope it is given. tagColors must not be empty, because each chip
     * picks its color with its index modulo the list's size, which throws on zero.
     */
    override fun invoke(LazyRow: LazyListScope) {
        // Items are keyed by position and counted from presetTags, so an empty list adds nothing.
        // With three colors, the chip at index 4 takes tagColors[1]. Selection is tested with
        // contains, so a tag listed twice in presetTags shows both of its chips as selected.
        LazyRow.items(count = presetTags.size, key = null, itemContent = { index ->
            val tag = presetTags[index]
            val isSelected = tagsDelegate.value.contains(tag)
            val chipColor = tagColors[index % tagColors.size]

            val scale by animateFloatAsState(
                targetValue = if (isSelected) 1.05f else 1.0f,
                animationSpec = spring(dampingRatio = 0.5f),
                label = "chipScale$index"
            )

            FilterChip(
                selected = isSelected,
                onClick = remember(isSelected, tag) { TagToggle(isSelected, tag, tagsDelegate) },
                label = { Text(text = tag) },
                modifier = Modifier
                    .height(36.dp)
                    .scale(scale),
                enabled = true,
                leadingIcon = if (isSelected) {
                    { Icon(imageVector = Icons.Default.Check, contentDescription = null) }
                } else {
                    // Unselected chips get no leading icon, so the check mark, tinted with
                    // chipColor, appears only while the tag is in the list.
                    null
                },
                trailingIcon = null,
                colors = FilterChipDefaults.filterChipColors(
                    containerColor = backgroundGray,
                    labelColor = textSecondary,
                    selectedContainerColor = chipColor.copy(alpha = 0.15f),
                    selectedLabelColor = chipColor,
                    selectedLeadingIconColor = chipColor
                ),
                border = FilterChipDefaults.filterChipBorder(
                    enabled = true,
                    selected = isSelected,
                    borderColor = Color.Transparent,
                    selectedBorderColor = chipColor.copy(alpha = 0.5f)
                )
            )
        })
    }
}

/** Tapping a chip removes its tag when selected, otherwise adds it. */
private fun TagToggle(isSelected: Boolean, tag: String, tags: MutableState<List<String>>): () -> Unit = {
    tags.value = if (isSelected) tags.value - tag else tags.value + tag
}
