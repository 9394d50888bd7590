/*
 * Renders the body of a driver-assignment dialog as a stateless composable: the caller holds the
 * selected name, the manual-entry text and the flag that shows the text field, and this code reads
 * them and reports changes back. A selection is a plain name string sent up through
 * onDriverChange, with the "未指定" marker or an empty string meaning no driver. Rows come in a fixed
 * order: unassigned, shop members, saved custom names, then the manual-entry option. The save
 * button turns the current state into one final name for onSave, and cancel only calls onDismiss.
 */
package com.caldaria.merchant.ui.screens.delivery.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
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
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.caldaria.merchant.R
import com.caldaria.merchant.data.model.ShopMember
import com.caldaria.merchant.data.model.ShopRole
import com.caldaria.merchant.ui.components.hejiPainter
import com.caldaria.merchant.ui.theme.AppColors
import com.caldaria.merchant.utils.appString

/**
 * Every row compares selectedDriver by exact string equality, so any names that match are
 * highlighted together. customDriverName is written here on each keystroke, so the caller must
 * keep passing the same MutableState across recompositions for the typed text to survive and for
 * save to read it.
 */
@Composable
internal fun AssignDriverDialogContent(
    selectedDriver: String,
    onDriverChange: (String) -> Unit,
    shopMembers: List<ShopMember>,
    savedCustomDrivers: List<String>,
    customDriverName: MutableState<String>,
    showCustomDriverField: Boolean,
    onSave: (String) -> Unit,
    onDismiss: () -> Unit,
    currentDriver: String?,
    colors: com.caldaria.merchant.ui.theme.AppColors,
    tealPrimary: Color
) {
    // 构建司机列表：未指定 + 店铺成员负责人 + 历史自定义 + 手动输入

    Column(modifier = Modifier.fillMaxWidth().padding(24.dp)) {
        // 标题带图标
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Color.Unspecified as the tint keeps the drawable's own colors instead of tinting it
            // with the content color.
            Icon(painter = hejiPainter(R.drawable.heji_task_assign_driver), contentDescription = null, modifier = Modifier.size(48.dp), tint = androidx.compose.ui.graphics.Color.Unspecified)
            Spacer(modifier = Modifier.width(12.dp))
            Column {
                Text("ASSIGN DRIVER", color = colors.textTertiary, fontSize = 11.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.5.sp)
                Text(appString(R.string.auto_l10n_d11050756807), color = colors.primary, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
            }
        }
        Spacer(modifier = Modifier.height(16.dp))
        // The format string gets currentDriver, or the localized not-assigned text when
        // currentDriver is null. An empty but non-null currentDriver is passed through as is.
        Text(appString(R.string.auto_l10n_99d9bb0f636a, currentDriver ?: appString(R.string.delivery_not_assigned)), color = colors.textSecondary, style = MaterialTheme.typography.bodyMedium)
        // The list below is capped at 350dp and uses weight(1f, false), so in a height-limited
        // dialog it can shrink and scroll rather than push the text field and buttons off screen.
        Spacer(modifier = Modifier.height(20.dp))

        // 司机选择行
        Column(
            modifier = Modifier.fillMaxWidth().weight(1f, false).heightIn(max = 350.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // 空选项（未指定）
            Surface(onClick = { onDriverChange("未指定") }, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp),
                color = if (selectedDriver == "未指定" || selectedDriver.isEmpty()) colors.primary.copy(alpha = 0.1f) else colors.cardBackground, shadowElevation = 1.dp
            ) {
                Row(modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                    // An empty selection also counts as unassigned. This row is therefore
                    // highlighted for the "未指定" marker and also for "", which the manual-entry row
                    // and a cleared text field both send.
                    RadioButton(selected = selectedDriver == "未指定" || selectedDriver.isEmpty(), onClick = { onDriverChange("未指定") }, colors = RadioButtonDefaults.colors(selectedColor = colors.primary))
                    Spacer(modifier = Modifier.width(8.dp))
                    Text(appString(R.string.delivery_not_assigned), color = colors.textSecondary, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodySmall)
                }
            }

            // 店铺成员
            shopMembers.forEach { member ->
                val roleColor = when (member.role) {
                    ShopRole.OWNER -> Color(0xFFFF9800)
                    ShopRole.DELIVERY -> tealPrimary
                    else -> Color(0xFF2196F3)
                }
                // Choosing a member sends their realName, not an id, so the saved assignment is
                // the display name. Two members with the same realName are highlighted together.
                Surface(onClick = { onDriverChange(member.realName) }, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp),
                    color = if (selectedDriver == member.realName) colors.primary.copy(alpha = 0.1f) else colors.cardBackground, shadowElevation = 1.dp
                ) {
                    Row(modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                        RadioButton(selected = selectedDriver == member.realName, onClick = { onDriverChange(member.realName) }, colors = RadioButtonDefaults.colors(selectedColor = colors.primary))
                        Spacer(modifier = Modifier.width(8.dp))
                        // weight(1f) lets the name take the free width, which pushes the role
                        // label to the right edge of the row.
                        Text(member.realName, color = colors.textSecondary, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodySmall, modifier = Modifier.weight(1f))
                        Text(member.role.displayName, color = colors.textTertiary, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelSmall
                        )
                    }
                }
            }

            // 历史自定义司机
            savedCustomDrivers.forEach { drvName ->
                Surface(onClick = { onDriverChange(drvName) }, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp),
                    color = if (selectedDriver == drvName) colors.primary.copy(alpha = 0.1f) else colors.cardBackground, shadowElevation = 1.dp
                ) {
                    // Each saved name gets its own row in list order. These rows are not checked
                    // against shopMembers, so a name that appears in both lists is highlighted in
                    // both places.
                    Row(modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                        // A saved name is sent unchanged. Outside manual mode, save passes it
                        // straight to onSave.
                        RadioButton(selected = selectedDriver == drvName, onClick = { onDriverChange(drvName) }, colors = RadioButtonDefaults.colors(selectedColor = colors.primary))
                        Spacer(modifier = Modifier.width(8.dp))
                        Text(drvName, color = colors.textSecondary, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodySmall)
                    }
                }
            }

            // 手动输入选项
            Surface(onClick = { onDriverChange("") }, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp),
                color = if (showCustomDriverField) colors.primary.copy(alpha = 0.1f) else colors.cardBackground, shadowElevation = 1.dp
            ) {
                Row(modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                    // This row sends "" instead of a name. Its own highlight follows
                    // showCustomDriverField, which the caller sets, not selectedDriver.
                    RadioButton(selected = showCustomDriverField, onClick = { onDriverChange("") }, colors = RadioButtonDefaults.colors(selectedColor = colors.primary))
                    Spacer(modifier = Modifier.width(8.dp))
                    Text(appString(R.string.auto_l10n_f0554f2de62d), color = colors.textSecondary, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodySmall)
                }
            }
        }

        // 手动输入框
        if (showCustomDriverField) {
            // The field is only shown while showCustomDriverField is true. Hiding it does not
            // clear customDriverName, but save ignores that text outside manual mode.
            Spacer(modifier = Modifier.height(16.dp))
            // Non-blank text is pushed to onDriverChange. If the field is blank, "" is pushed
            // instead, so a cleared field leaves no name selected.
            OutlinedTextField(
                value = customDriverName.value, onValueChange = {
                    customDriverName.value = it
                    onDriverChange(if (it.isNotBlank()) it else "")
                }, modifier = Modifier.fillMaxWidth(), label = { Text(appString(R.string.auto_l10n_f0554f2de62d)) }, singleLine = true, shape = RoundedCornerShape(16.dp),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = colors.textPrimary, unfocusedTextColor = colors.textPrimary,
                    focusedBorderColor = colors.primary, focusedLabelColor = colors.primary, cursorColor = colors.primary
                )
            )
        }
        // Example: in manual mode with nothing typed, after tapping the manual row, selectedDriver
        // is "" and the text is "", so save passes "" to onSave.
        Spacer(modifier = Modifier.height(24.dp))

        // 底部按钮
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(16.dp, Alignment.End), verticalAlignment = Alignment.Top) {
            // Cancel calls onDismiss directly and leaves the selection and the typed text for the
            // caller to reset or keep.
            OutlinedButton(onClick = onDismiss, modifier = Modifier.width(100.dp), shape = RoundedCornerShape(50), colors = ButtonDefaults.outlinedButtonColors(contentColor = colors.primary), border = BorderStroke(1.dp, colors.primary)) { Text(appString(R.string.auto_l10n_fa7820428e9b)) }
            // Save resolves the result in two ways. In manual mode the typed text wins, and if it
            // is empty the current selection is used. Otherwise the "未指定" marker becomes "". For
            // example, typing "Li" then clearing it saves "". Choosing "未指定" saves "".
            // Whitespace-only text is not empty, so it is saved as typed.
            Button(
                onClick = {
                    val finalDriver = if (showCustomDriverField) customDriverName.value.ifEmpty { selectedDriver }
                    else selectedDriver.takeIf { it != "未指定" } ?: ""
                    onSave(finalDriver)
                }, modifier = Modifier.width(100.dp), shape = RoundedCornerShape(50),
                colors = ButtonDefaults.buttonColors(containerColor = colors.primary)
            ) { Text(appString(R.string.auto_l10n_548218e549f0)) }
        }
    }
}
