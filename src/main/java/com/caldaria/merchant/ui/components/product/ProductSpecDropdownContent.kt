/*
 * Renders a product form's specification field inside an exposed dropdown box: a read-only
 * outlined text field anchored to the box, with a menu beneath it. Every value and callback comes
 * in through the constructor, and the caller owns both expansion and selection. They change only
 * through the passed callbacks. The menu rows are built by ProductSpecMenuContent from the same
 * options and callbacks, and the dismiss handler is a SpecDropdownDismiss built from
 * onExpandedSpecChange.
 */
package com.caldaria.merchant.ui.components.product

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBoxScope
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.caldaria.merchant.ui.theme.AppColors

/** Content for the spec form field dropdown (value, label, trailing icon, menu). */
@OptIn(ExperimentalMaterial3Api::class)
internal class ProductSpecDropdownContent(
    private val selectedSpec: String,
    private val customSpecLabel: String,
    private val customSpecInput: String,
    private val specColor: Color,
    private val colors: AppColors,
    private val expandedSpec: Boolean,
    private val onExpandedSpecChange: (Boolean) -> Unit,
    private val specOptions: List<String>,
    private val onManageSpecifications: () -> Unit,
    private val onShowCustomSpecDialog: () -> Unit,
    private val onSpecChange: (String) -> Unit
) {

    /**
     * Must run inside an ExposedDropdownMenuBox. Its scope is passed in so that the field can use
     * menuAnchor and the menu can be opened from that same scope.
     */
    @Composable
    operator fun invoke(boxScope: ExposedDropdownMenuBoxScope) {
        // Typed custom text replaces the label only when the custom entry is selected and the
        // input is not blank. For example, with selectedSpec equal to customSpecLabel and
        // customSpecInput "30 ml", the field shows "30 ml". With whitespace-only input it shows
        // the custom label itself.
        val value = when {
            selectedSpec == customSpecLabel && !customSpecInput.isBlank() -> customSpecInput
            else -> selectedSpec
        }
        // onValueChange ignores input and the field is read-only, so its text changes only through
        // menu picks reported to the caller. menuAnchor ties the field to the box as the menu's
        // anchor.
        OutlinedTextField(
            value = value,
            onValueChange = { },
            readOnly = true,
            textStyle = TextStyle(fontSize = 14.sp, fontWeight = FontWeight.Medium),
            modifier = with(boxScope) { Modifier.menuAnchor() }.fillMaxWidth(),
            label = { SpecFieldIconSlot(colors)() },
            trailingIcon = { SpecFieldTrailingSlot(expandedSpec, specColor)() },
            singleLine = true,
            shape = RoundedCornerShape(12.dp),
            colors = OutlinedTextFieldDefaults.colors(
                focusedContainerColor = specColor.copy(alpha = 0.05f),
                unfocusedContainerColor = Color.White,
                focusedBorderColor = specColor,
                unfocusedBorderColor = colors.divider
            )
        )

        // Visibility follows expandedSpec alone. The dismiss object is remembered and keyed on
        // onExpandedSpecChange, so it is rebuilt only when that callback instance changes.
        boxScope.ExposedDropdownMenu(
            expanded = expandedSpec,
            onDismissRequest = remember(onExpandedSpecChange) { SpecDropdownDismiss(onExpandedSpecChange) },
            modifier = Modifier.background(Color.White),
            content = {
                ProductSpecMenuContent(
                    specOptions = specOptions,
                    onExpandedSpecChange = onExpandedSpecChange,
                    onManageSpecifications = onManageSpecifications,
                    selectedSpec = selectedSpec,
                    customSpecLabel = customSpecLabel,
                    onShowCustomSpecDialog = onShowCustomSpecDialog,
                    onSpecChange = onSpecChange,
                    specColor = specColor,
                    colors = colors
                )()
            }
        )
    }
}
