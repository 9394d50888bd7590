/*
 * Draws the body of a dialog for creating or editing a warehouse as a scrolling column. The name,
 * address and remark fields read and write MutableState objects that the caller owns, so typed
 * text lives outside this class and survives recomposition. The header title shows create mode
 * when no Warehouse is passed and edit mode otherwise. Save passes the current three strings to
 * onSave and is enabled only while the name has non-whitespace text. The close icon and Cancel
 * both call onDismiss, and a set-default button appears only when onSetDefault is non-null.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Save
import androidx.compose.material.icons.filled.Warehouse
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.caldaria.merchant.R
import com.caldaria.merchant.data.model.Warehouse
import com.caldaria.merchant.ui.theme.AppColors
import com.caldaria.merchant.utils.appString
import kotlin.text.isNotBlank

/**
 * Holds the shared field states and callbacks, and is drawn by calling the instance like a
 * function with a ColumnScope. Being private, it can only be built within this file.
 */
private class WarehouseEditDialogContent(
    private val name: MutableState<String>,
    private val address: MutableState<String>,
    private val remark: MutableState<String>,
    private val warehouse: Warehouse?,
    private val onSetDefault: (() -> Unit)?,
    private val colors: AppColors,
    private val onDismiss: () -> Unit,
    private val onSave: (String, String, String) -> Unit
) {
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        // The whole form is emitted inside the ColumnScope that the caller hands to invoke.
        with(columnScope) {
                    // Vertical scrolling keeps every control reachable when the multi-line address
                    // and remark fields make the form taller than the space the dialog gives it.
                    Column(modifier = androidx.compose.ui.Modifier
                        .padding(20.dp)
                        .verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                            Surface(shape = RoundedCornerShape(14.dp), color = colors.primary.copy(alpha = 0.1f)) {
                                Icon(Icons.Default.Add, contentDescription = null, modifier = androidx.compose.ui.Modifier.padding(9.dp).size(22.dp))
                            }
                            Spacer(androidx.compose.ui.Modifier.width(11.dp))
                            // Weight 1f gives the title column all the row width left over after
                            // the icon badge, the 11dp spacer and the close button, so the close
                            // button stays at the far right.
                            Column(modifier = androidx.compose.ui.Modifier.weight(1f)) {
                                // A null warehouse means a new record is being created; any
                                // non-null one selects the edit title.
                                Text(
                                    appString(if (warehouse == null) R.string.warehouse_create else R.string.warehouse_edit_title),
                                    color = colors.textPrimary,
                                    fontWeight = FontWeight.Bold,
                                    fontSize = 19.sp
                                )
                                Text(appString(R.string.warehouse_edit_hint), color = colors.textTertiary, fontSize = 11.sp)
                            }
                            IconButton(onClick = onDismiss) { Icon(Icons.Default.Close, contentDescription = null) }
                        }
                        // Each keystroke writes straight into the shared name state, which
                        // recomposes this content and re-checks whether Save is enabled.
                        OutlinedTextField(value = name.value, onValueChange = { name.value = it }, modifier = androidx.compose.ui.Modifier.fillMaxWidth(), label = { Text(appString(R.string.warehouse_name)) }, leadingIcon = { Icon(Icons.Default.Warehouse, contentDescription = null) }, singleLine = true, shape = RoundedCornerShape(15.dp))
                        // The address field is multi-line with no line limit, so it grows taller
                        // as the text wraps or gains line breaks.
                        OutlinedTextField(value = address.value, onValueChange = { address.value = it }, modifier = androidx.compose.ui.Modifier.fillMaxWidth(), label = { Text(appString(R.string.warehouse_address)) }, leadingIcon = { Icon(Icons.Default.LocationOn, contentDescription = null) }, singleLine = false, shape = RoundedCornerShape(15.dp))
                        // The remark field always shows at least 2 lines and grows to at most 3;
                        // longer text scrolls inside the field rather than stretching the form
                        // further.
                        OutlinedTextField(
                            value = remark.value,
                            onValueChange = { remark.value = it },
                            modifier = androidx.compose.ui.Modifier.fillMaxWidth(),
                            label = { Text(appString(R.string.warehouse_remark)) },
                            singleLine = false,
                            maxLines = 3,
                            minLines = 2,
                            shape = RoundedCornerShape(15.dp),
                        )
                        // The button exists only when a callback is supplied. Clicking it runs
                        // only that callback and neither saves the fields nor closes the dialog.
                        onSetDefault?.let { setDefaultAction ->
                            OutlinedButton(
                                onClick = setDefaultAction,
                                modifier = androidx.compose.ui.Modifier.fillMaxWidth(),
                                shape = RoundedCornerShape(14.dp),
                                border = BorderStroke(1.dp, colors.primary.copy(alpha = 0.35f))
                            ) {
                                Icon(
                                    Icons.Default.Check,
                                    contentDescription = null,
                                    tint = colors.primary,
                                    modifier = androidx.compose.ui.Modifier.size(16.dp)
                                )
                                Spacer(androidx.compose.ui.Modifier.width(6.dp))
                                Text(
                                    appString(R.string.warehouse_set_as_default),
                                    color = colors.primary,
                                    fontSize = 13.sp,
                                    fontWeight = FontWeight.SemiBold
                                )
                            }
                        }
                        // After the 10dp gap, the weights 1 and 1.35 split the row width in
                        // proportion, so Cancel gets 1/2.35, about 43 percent, and Save about 57
                        // percent.
                        Row(modifier = androidx.compose.ui.Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                            OutlinedButton(onClick = onDismiss, modifier = androidx.compose.ui.Modifier.weight(1f), shape = RoundedCornerShape(15.dp)) { Text(appString(R.string.cancel)) }
                            // isNotBlank disables Save for an empty name and for one made only of
                            // whitespace, such as three spaces. Values go to onSave exactly as
                            // typed, so a name such as " Depot " keeps its surrounding spaces.
                            Button(onClick = { onSave(name.value, address.value, remark.value) }, modifier = androidx.compose.ui.Modifier.weight(1.35f), enabled = name.value.isNotBlank(), shape = RoundedCornerShape(15.dp), colors = ButtonDefaults.buttonColors(containerColor = colors.primary)) {
                                Icon(Icons.Default.Save, contentDescription = null, modifier = androidx.compose.ui.Modifier.size(18.dp))
                                Spacer(androidx.compose.ui.Modifier.width(8.dp))
                                Text(appString(R.string.save))
                            }
                        }
                    }
        }
    }
}
