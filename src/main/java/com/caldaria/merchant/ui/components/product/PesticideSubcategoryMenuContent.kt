/*
 * Builds the content of an exposed dropdown that shows and picks a pesticide subcategory. The
 * result is a composable lambda with an ExposedDropdownMenuBoxScope receiver, so it must be
 * invoked inside an ExposedDropdownMenuBox. The read-only text field anchors the menu and shows
 * the localized name. The menu lists options from PesticideSubcategoryOptions. State is hoisted:
 * the caller owns both the selection and the expanded flag, and this code reports changes only
 * through the two callbacks.
 */
package com.caldaria.merchant.ui.components.product

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBoxScope
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.caldaria.merchant.data.model.PesticideSubcategory
import com.caldaria.merchant.ui.components.hejiPainter
import com.caldaria.merchant.ui.theme.AppColors
import com.caldaria.merchant.utils.localizedDisplayName

/**
 * A null subcategory renders an empty field, so the placeholder can appear. The icon is still
 * resolved from that null value.
 */
@OptIn(ExperimentalMaterial3Api::class)
internal fun PesticideSubcategoryMenuContent(
    pesticideSubcategory: PesticideSubcategory?,
    colors: AppColors,
    pesticideSubcategoryExpanded: Boolean,
    onPesticideSubcategoryExpandedChange: (Boolean) -> Unit,
    onPesticideSubcategoryChange: (PesticideSubcategory) -> Unit
): @Composable ExposedDropdownMenuBoxScope.() -> Unit = {
    val scope = this

        with(scope) {
            // Resolved once per composition and used only by the leading icon.
            val pesticideSubcategoryIconRes = pesticideSubcategoryIconRes(pesticideSubcategory)
            // Read-only field: the value is only changed by picking a menu option.
            OutlinedTextField(
                value = pesticideSubcategory?.localizedDisplayName() ?: "",
                onValueChange = { },
                modifier = Modifier
                    .menuAnchor()
                    .fillMaxWidth(),
                readOnly = true,
                label = { SeedSubcategoryHintText(colors = colors)() },
                placeholder = { SeedSubcategoryTertiaryHintText(colors = colors)() },
                leadingIcon = {
                    Icon(
                        painter = hejiPainter(pesticideSubcategoryIconRes),
                        contentDescription = null,
                        modifier = Modifier.size(28.dp),
                        tint = Color.Unspecified
                    )
                },
                trailingIcon = { SeedSubcategoryExpandIcon(seedSubcategoryExpanded = pesticideSubcategoryExpanded)() },
                singleLine = true,
                shape = RoundedCornerShape(12.dp),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedContainerColor = Color(0xFF4E7A43).copy(alpha = 0.06f),
                    unfocusedContainerColor = Color.White,
                    focusedBorderColor = Color(0xFF4E7A43),
                    unfocusedBorderColor = colors.divider
                )
            )
            // Keyed on the callback, so the same collapse action is kept across recompositions. A
            // new callback gets a new instance, which stops the menu from calling a stale one.
            val onDismissRequest = remember(onPesticideSubcategoryExpandedChange) {
                // Every dismiss, such as a tap outside the menu, reports false and never toggles.
                SeedSubcategoryCollapseRequest(onSeedSubcategoryExpandedChange = onPesticideSubcategoryExpandedChange)
            }
            // Visibility follows only the caller's flag, so the menu closes only after the caller
            // updates it.
            ExposedDropdownMenu(
                expanded = pesticideSubcategoryExpanded,
                onDismissRequest = onDismissRequest,
                modifier = Modifier.background(Color.White)
            ) {
                // The options builder returns a lambda with a receiver. invoke(this) runs it in
                // the menu's column scope. The expanded callback is passed along so the options
                // can change the menu state.
                PesticideSubcategoryOptions(
                    pesticideSubcategory = pesticideSubcategory,
                    onPesticideSubcategoryChange = onPesticideSubcategoryChange,
                    onPesticideSubcategoryExpandedChange = onPesticideSubcategoryExpandedChange,
                    colors = colors
                ).invoke(this)
            }
        }
    }
