/*
 * Renders the basic-information card of a product form: name and brand fields, an optional strip
 * of common fertilizer brand chips with a catalog-sync button, a read-only SKU line and a unit
 * picker, plus a dialog for managing the unit list. Every displayed value is hoisted, so the card
 * shows what the caller passes and reports edits through the on…Change callbacks. Unit options
 * come from SpecificationManager, and a local version counter that each dialog add, rename or
 * remove bumps makes the remembered unit list reload. Dialog changes that hit the selected unit
 * also push a replacement unit back to the caller.
 */
package com.caldaria.merchant.ui.components.product

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.CloudUpload
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.SquareFoot
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.caldaria.merchant.R
import com.caldaria.merchant.data.repository.SpecificationManager
import com.caldaria.merchant.ui.theme.AppTheme
import com.caldaria.merchant.utils.appString

/**
 * The caller owns every value shown, and the card keeps only UI state for the dropdown, the dialog
 * flag and the unit-list version. If the caller ignores onUnitChange, picking a unit leaves the
 * field unchanged, because the field shows the unit parameter rather than a local copy.
 * cardBorderColor has no default, so every call site must pass it even when the optional
 * parameters are left out.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ProductBasicInfoCard(
    name: String,
    onNameChange: (String) -> Unit,
    brand: String = "",
    onBrandChange: (String) -> Unit = {},
    sku: String = "",
    onSkuChange: (String) -> Unit = {},
    unit: String = "袋",
    onUnitChange: (String) -> Unit = {},
    showOfficialBrandCatalog: Boolean = false,
    onOpenOfficialCatalog: () -> Unit = {},
    cardBorderColor: Color
) {
    val colors = AppTheme.colors
    // Its only job is to key the unit list below: each change made through the dialog increments
    // it, for example from 0 to 1, so the next composition calls getUnits again instead of reusing
    // the cached list.
    var unitsVersion by remember { mutableIntStateOf(0) }
    // Cached across recompositions and reloaded only when unitsVersion changes. Changes made to
    // SpecificationManager outside this card's dialog appear only after the counter moves or the
    // card leaves composition.
    val units = remember(unitsVersion) { SpecificationManager.getUnits() }
    // Drives both the anchor's arrow button and the menu's visibility; picking a unit or the
    // manage entry sets it back to false.
    var expandedUnit by remember { mutableStateOf(false) }
    // While true, the unit manager dialog is composed after the card. Only the menu's manage entry
    // sets it, and only the dialog's dismiss callback clears it.
    var showUnitManager by remember { mutableStateOf(false) }

    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(28.dp),
        color = colors.cardBackground,
        shadowElevation = 4.dp,
        border = BorderStroke(1.dp, cardBorderColor)
    ) {
        Column(modifier = Modifier.padding(24.dp)) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                Surface(modifier = Modifier.size(40.dp), shape = RoundedCornerShape(12.dp), color = colors.primary.copy(alpha = 0.1f)) {
                    Box(contentAlignment = Alignment.Center) {
                        Icon(imageVector = Icons.Default.Info, contentDescription = null, tint = colors.primary, modifier = Modifier.size(22.dp))
                    }
                }
                Spacer(modifier = Modifier.width(14.dp))
                Text(
                    text = stringResource(R.string.basic_info),
                    color = colors.textPrimary,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = 0.3.sp
                )
            }
            Spacer(modifier = Modifier.height(20.dp))
            Text(
                text = stringResource(R.string.add_product_name),
                modifier = Modifier.padding(start = 4.dp, bottom = 8.dp),
                color = colors.textSecondary,
                fontSize = 13.sp,
                fontWeight = FontWeight.Medium
            )
            // Name edits go straight to the caller. The placeholder clips instead of wrapping, so
            // a long hint keeps the single-line field one line tall.
            OutlinedTextField(
                value = name,
                onValueChange = onNameChange,
                modifier = Modifier.fillMaxWidth(),
                placeholder = {
                    Text(
                        text = stringResource(R.string.add_product_name_hint),
                        maxLines = 1,
                        softWrap = false,
                        overflow = TextOverflow.Clip
                    )
                },
                singleLine = true,
                shape = RoundedCornerShape(16.dp),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedContainerColor = Color.White,
                    unfocusedContainerColor = Color.White,
                    focusedBorderColor = colors.primary,
                    unfocusedBorderColor = colors.divider.copy(alpha = 0.72f)
                )
            )
            Spacer(modifier = Modifier.height(16.dp))
            Text(appString(R.string.auto_l10n_a7d7e5a6a6a2), modifier = Modifier.padding(start = 4.dp, bottom = 8.dp),
                color = colors.textSecondary,
                fontSize = 13.sp,
                fontWeight = FontWeight.Medium
            )
            OutlinedTextField(
                value = brand,
                onValueChange = onBrandChange,
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text(appString(R.string.auto_l10n_0bcf3d5b5b2e), maxLines = 1, softWrap = false, overflow = TextOverflow.Clip) },
                singleLine = true,
                shape = RoundedCornerShape(12.dp),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedContainerColor = Color.White,
                    unfocusedContainerColor = Color.White,
                    focusedBorderColor = colors.primary,
                    unfocusedBorderColor = colors.divider
                )
            )
            // The brand chips and the sync button appear only when the caller enables the official
            // catalog; otherwise the brand field stands alone.
            if (showOfficialBrandCatalog) {
                Spacer(modifier = Modifier.height(8.dp))
                Column(modifier = Modifier.fillMaxWidth()) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            text = stringResource(R.string.official_product_common_brands),
                            color = colors.textTertiary,
                            fontSize = 12.sp
                        )
                        Spacer(Modifier.weight(1f))
                        // The sync action is left entirely to the caller; the card changes no
                        // state of its own when it is pressed.
                        TextButton(onClick = onOpenOfficialCatalog) {
                            Icon(Icons.Default.CloudUpload, contentDescription = null, modifier = Modifier.size(15.dp))
                            Spacer(Modifier.width(4.dp))
                            Text(stringResource(R.string.official_product_sync_catalog), fontSize = 12.sp)
                        }
                    }
                    // Scrolls horizontally so any number of brand chips fits on one row without
                    // wrapping.
                    Row(
                        modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // A chip counts as selected by a case-insensitive substring match. With
                        // canonicalName "AB", a brand of "ab plus" marks it selected, so several
                        // chips can light up at once when one brand name contains another.
                        commonFertilizerBrands.forEach { visual ->
                            val selected = brand.contains(visual.canonicalName, ignoreCase = true)
                            // Tapping a chip replaces the whole brand text with the canonical
                            // name. Remembering the lambda keyed by onBrandChange and visual gives
                            // the chip the same onClick instance across recompositions while those
                            // two stay the same.
                            FertilizerBrandChip(
                                visual = visual,
                                selected = selected,
                                onClick = remember(onBrandChange, visual) { { onBrandChange(visual.canonicalName) } }
                            )
                        }
                    }
                }
            }
            Spacer(modifier = Modifier.height(16.dp))
            // The SKU is only displayed and cannot be edited in this card; a blank value hides the
            // line entirely.
            if (sku.isNotBlank()) {
                Text(
                    text = "SKU: $sku",
                    modifier = Modifier.padding(start = 4.dp, bottom = 8.dp),
                    color = colors.textTertiary,
                    fontSize = 11.sp
                )
            }
            // 单位选择
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top
            ) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(appString(R.string.inv_unit), modifier = Modifier.padding(start = 4.dp, bottom = 8.dp),
                        color = colors.textSecondary,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Medium
                    )
                    // Taps on the anchor report the new expanded state through onExpandedChange.
                    // That lambda is remembered once because it only writes expandedUnit.
                    ExposedDropdownMenuBox(
                        expanded = expandedUnit,
                        onExpandedChange = remember { { expandedUnit = it } }
                    ) {
                        // Because the field is read-only with an empty onValueChange, the unit
                        // changes only through a menu choice or the dialog. The field shows the
                        // caller's unit as given, so a value missing from the list still displays.
                        OutlinedTextField(
                            value = unit,
                            onValueChange = {},
                            readOnly = true,
                            trailingIcon = {
                                IconButton(onClick = { expandedUnit = !expandedUnit }) {
                                    Icon(Icons.Default.KeyboardArrowDown, 
                                        null, tint = colors.textSecondary)
                                }
                            },
                            modifier = Modifier.fillMaxWidth().menuAnchor(),
                            singleLine = true,
                            shape = RoundedCornerShape(12.dp),
                            colors = OutlinedTextFieldDefaults.colors(
                                focusedBorderColor = colors.primary,
                                unfocusedBorderColor = colors.divider
                            )
                        )
                        // Lists the cached units, then a divider and a manage entry. That entry
                        // closes the menu before opening the dialog, so the two are never shown
                        // together.
                        ExposedDropdownMenu(
                            expanded = expandedUnit,
                            onDismissRequest = { expandedUnit = false },
                            modifier = Modifier
                                .fillMaxWidth(0.55f)
                                .background(colors.cardBackground, RoundedCornerShape(14.dp)),
                            shape = RoundedCornerShape(14.dp)
                        ) {
                            // Selecting a unit hands it to the caller and closes the menu. An
                            // empty units list leaves only the divider and the manage entry.
                            units.forEach { u ->
                                DropdownMenuItem(
                                    text = { Text(u, fontSize = 14.sp, color = colors.textPrimary) },
                                    onClick = {
                                        onUnitChange(u)
                                        expandedUnit = false
                                    },
                                    contentPadding = PaddingValues(horizontal = 14.dp, vertical = 10.dp)
                                )
                            }
                            HorizontalDivider()
                            DropdownMenuItem(
                                text = { Text(appString(R.string.auto_l10n_5b579539ca6a), fontSize = 13.sp, color = colors.primary, fontWeight = FontWeight.SemiBold) },
                                onClick = {
                                    expandedUnit = false
                                    showUnitManager = true
                                },
                                contentPadding = PaddingValues(horizontal = 14.dp, vertical = 8.dp)
                            )
                        }
                    }
                }
            }
        }
    }

    if (showUnitManager) {
        // Remembered without keys because it touches only SpecificationManager and the
        // unitsVersion state, whose holder keeps its identity, so one instance lasts while the
        // dialog is shown. The trailing Unit gives the lambda the (String) -> Unit type the dialog
        // expects.
        val onUnitAdd = remember {
            { value: String ->
                SpecificationManager.addUnit(value)
                unitsVersion++
                Unit
            }
        }
        // Keyed on unit and onUnitChange because it compares against the selected unit and calls
        // the caller back. Without the keys it would keep checking the unit that was current when
        // it was first remembered. Renaming the selected unit from "bag" to "sack" forwards "sack"
        // to the caller, so the field follows the rename.
        val onUnitRename = remember(unit, onUnitChange) {
            { oldUnit: String, newUnit: String ->
                SpecificationManager.renameUnit(oldUnit, newUnit)
                if (unit == oldUnit) onUnitChange(newUnit)
                unitsVersion++
                Unit
            }
        }
        val onUnitRemove = remember(unit, onUnitChange) {
            { value: String ->
                SpecificationManager.removeUnit(value)
                // When the selected unit is removed, the replacement is the first entry getUnits
                // returns after the removal, or an empty string if it returns none. For example,
                // if getUnits then returns [B, C], the caller receives B.
                if (unit == value) onUnitChange(SpecificationManager.getUnits().firstOrNull() ?: "")
                unitsVersion++
                Unit
            }
        }
        val onDismiss = remember { { showUnitManager = false } }
        // The dialog gets a direct getUnits call on each recomposition rather than the cached
        // units. Bumping unitsVersion recomposes this card, because the counter is read here as a
        // remember key, so the dialog list refreshes right after each change.
        UnitManagerDialog(SpecificationManager.getUnits(), onUnitAdd, onUnitRename, onUnitRemove, onDismiss)
    }
}

/**
 * A chip for one brand, with a FertilizerBrandMark as its content. When selected it gets a tinted
 * background and a thicker, primary-colored border. The whole surface is clickable.
 */
@Composable
private fun FertilizerBrandChip(
    visual: FertilizerBrandVisual,
    selected: Boolean,
    onClick: () -> Unit
) {
    val colors = AppTheme.colors
    Surface(
        modifier = Modifier.height(36.dp).clickable(onClick = onClick),
        shape = RoundedCornerShape(11.dp),
        color = if (selected) colors.primary.copy(alpha = 0.1f) else colors.cardBackground,
        border = BorderStroke(
            if (selected) 1.5.dp else 1.dp,
            if (selected) colors.primary.copy(alpha = 0.62f) else colors.divider
        )
    ) {
        // Horizontal padding shrinks from 12dp to 9dp when the visual has an assetPath.
        Box(
            modifier = Modifier.padding(horizontal = if (visual.assetPath != null) 9.dp else 12.dp),
            contentAlignment = Alignment.Center
        ) {
            FertilizerBrandMark(
                visual = visual
            )
        }
    }
}

/**
 * Lists units with edit and delete buttons above a single text field that adds a new unit, or
 * renames a chosen one after its edit button is pressed. The input text and the editing target are
 * remembered inside the dialog, so both reset each time it closes and reopens. Every change goes
 * out through the callbacks, and the list shown is whatever the caller passes in.
 */
@Composable
private fun UnitManagerDialog(
    units: List<String>,
    onAdd: (String) -> Unit,
    onEdit: (String, String) -> Unit,
    onDelete: (String) -> Unit,
    onDismiss: () -> Unit
) {
    val colors = AppTheme.colors
    // Shared by add mode and rename mode, and cleared after each confirm.
    val input = remember { mutableStateOf("") }
    // Null means add mode. Otherwise it holds the unit being renamed, which switches both the
    // label and the trailing action.
    val editingValue = remember { mutableStateOf<String?>(null) }

    // The confirm button only closes the dialog. Each add, rename or delete is sent the moment its
    // button is pressed, so nothing is left to commit or cancel.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) {
                Text(appString(R.string.auto_l10n_634f0dae4830), color = colors.primary, fontWeight = FontWeight.Medium)
            }
        },
        icon = {
            Surface(
                modifier = Modifier.size(48.dp),
                shape = RoundedCornerShape(14.dp),
                color = colors.primary.copy(alpha = 0.1f)
            ) {
                Box(contentAlignment = Alignment.Center) {
                    Icon(Icons.Default.SquareFoot, null, tint = colors.primary, modifier = Modifier.size(26.dp))
                }
            }
        },
        title = {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text(appString(R.string.auto_l10n_aa38da3adc44), color = colors.textPrimary, fontWeight = FontWeight.Bold)
                Text(appString(R.string.auto_l10n_f8326ca5cb78), color = colors.textSecondary, fontSize = 11.sp)
            }
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                OutlinedTextField(
                    value = input.value,
                    onValueChange = { input.value = it },
                    label = { Text(if (editingValue.value == null) stringResource(R.string.add_unit_hint) else stringResource(R.string.auto_l10n_984afa8f6b7b)) },
                    placeholder = { Text(appString(R.string.auto_l10n_402a6283f6bd)) },
                    trailingIcon = {
                        Row {
                            // In edit mode the trailing action confirms a rename. Input is
                            // trimmed, so "  box " becomes "box", and a blank result is never
                            // sent. Either way, editing ends and the field clears, and the button
                            // stays disabled while the trimmed input is blank.
                            if (editingValue.value != null) {
                                TextButton(
                                    onClick = {
                                        val old = editingValue.value
                                        val newValue = input.value.trim()
                                        if (old != null && newValue.isNotBlank()) onEdit(old, newValue)
                                        editingValue.value = null
                                        input.value = ""
                                    },
                                    enabled = input.value.trim().isNotBlank()
                                ) {
                                    Text(appString(R.string.auto_l10n_18800b85f91d), color = colors.primary)
                                }
                            } else {
                                // In add mode the trimmed input goes to onAdd and the field
                                // clears. Nothing here checks for duplicates, so how a name
                                // already in the list is handled rests with the onAdd callback.
                                IconButton(
                                    onClick = {
                                        val value = input.value.trim()
                                        if (value.isNotBlank()) onAdd(value)
                                        input.value = ""
                                    },
                                    enabled = input.value.trim().isNotBlank()
                                ) {
                                    Icon(Icons.Default.Add, null, tint = colors.primary)
                                }
                            }
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                    shape = RoundedCornerShape(13.dp)
                )
                HorizontalDivider()
                // Caps the list at 330dp and scrolls beyond that, so a long unit list cannot push
                // the text field out of the dialog.
                Column(
                    modifier = Modifier
                        .heightIn(max = 330.dp)
                        .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(7.dp)
                ) {
                    units.forEach { u ->
                        Surface(
                            shape = RoundedCornerShape(12.dp),
                            color = colors.surfaceBackground
                        ) {
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(start = 14.dp, end = 7.dp, top = 5.dp, bottom = 5.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Text(u, modifier = Modifier.weight(1f), color = colors.textPrimary, fontSize = 14.sp, fontWeight = FontWeight.Medium)
                                // Enters edit mode for this unit and fills the field with its
                                // current name. Pressing edit on another unit simply switches the
                                // target.
                                IconButton(onClick = {
                                    editingValue.value = u
                                    input.value = u
                                }) {
                                    Icon(Icons.Default.Edit, null, tint = colors.primary, modifier = Modifier.size(17.dp))
                                }
                                // If the unit being deleted is the one under edit, edit mode ends
                                // first. A later confirm therefore cannot send a rename for a unit
                                // that was just removed.
                                IconButton(onClick = {
                                    if (editingValue.value == u) {
                                        editingValue.value = null
                                        input.value = ""
                                    }
                                    onDelete(u)
                                }) {
                                    Icon(Icons.Default.Delete, null, tint = Color(0xFFEF5350), modifier = Modifier.size(17.dp))
                                }
                            }
                        }
                    }
                }
            }
        },
        shape = RoundedCornerShape(24.dp),
        containerColor = colors.cardBackground
    )
}
