/*
 * Renders a read-only outlined text field showing the current package specification, anchored to
 * an exposed dropdown menu whose open state lives in the caller-owned packageExpanded. The field
 * never edits itself, so the shown value changes only when the caller updates
 * packageSpecification. The caller supplies the option list and three callbacks: picking an option
 * reports it, while two fixed trailing entries hand off to a custom-spec dialog and a management
 * action. Every menu action sets packageExpanded to false before or right after its callback.
 */
package com.caldaria.merchant.ui.components.product

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExposedDropdownMenuBoxScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.caldaria.merchant.R
import com.caldaria.merchant.utils.appString

/**
 * حقل اختيار مواصفة التغليف مع قائمة منسدلة تتضمن خيار إضافة مواصفة مخصصة وخيار إدارة المواصفات.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ExposedDropdownMenuBoxScope.PackageSpecDropdownField(
    packageSpecification: String,
    packageExpanded: MutableState<Boolean>,
    packageSpecOptions: List<String>,
    onShowCustomPackageSpecDialog: () -> Unit,
    onManagePackageSpecifications: () -> Unit,
    onPackageSpecificationChange: (String) -> Unit,
    specColor: Color
) {
    // 📝 نموذج مواصفة التغليف
    OutlinedTextField(
        value = packageSpecification,
        onValueChange = {},
        modifier = Modifier
            .menuAnchor()
            .fillMaxWidth(),
        readOnly = true,
        label = { Text(appString(R.string.auto_l10n_ba8b6a18e3fc), fontWeight = FontWeight.Bold) },
        placeholder = { Text(appString(R.string.auto_l10n_979bd508a851), fontWeight = FontWeight.Bold) },
        trailingIcon = {
            Icon(
                Icons.Default.ArrowDropDown, contentDescription = null,
                modifier = Modifier.clickable { packageExpanded.value = true })
        },
        singleLine = true,
        shape = RoundedCornerShape(12.dp),
    )
    // Visibility is driven only by packageExpanded: the trailing arrow icon sets it true and any
    // dismiss request sets it false.
    ExposedDropdownMenu(
        expanded = packageExpanded.value,
        onDismissRequest = { packageExpanded.value = false }) {
        // Options appear in list order, and duplicates show as separate items. Picking one passes
        // that exact string to onPackageSpecificationChange and then closes the menu. With an
        // empty list only the two fixed entries below remain.
        packageSpecOptions.forEach { spec ->
            DropdownMenuItem(
                text = { Text(spec) },
                onClick = {
                    onPackageSpecificationChange(spec)
                    packageExpanded.value = false
                })
        }
        // Fixed entry after the options: the menu state is set to false before the custom-spec
        // dialog callback runs.
        DropdownMenuItem(
            text = { Text(appString(R.string.auto_l10n_9280ea34ee4c), color = specColor) },
            onClick = { packageExpanded.value = false; onShowCustomPackageSpecDialog() },
            leadingIcon =
                {
                    Icon(
                        Icons.Default.Add,
                        contentDescription = null
                    )
                })
        // Separates the add entry from the management entry, whose text is bold to stand apart.
        HorizontalDivider()
        // Uses the same close-then-callback order as the add entry, and both fixed entries take
        // their text color from specColor.
        DropdownMenuItem(
            text = {
                Text(
                    appString(R.string.auto_l10n_15808f79d327),
                    color = specColor,
                    fontWeight = FontWeight.Bold
                )
            },
            onClick = { packageExpanded.value = false; onManagePackageSpecifications() },
            leadingIcon =
                {
                    Icon(
                        Icons.Default.Settings,
                        contentDescription = null
                    )
                })
    }
}
