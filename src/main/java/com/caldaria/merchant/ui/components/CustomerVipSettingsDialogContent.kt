/*
 * Renders the body of a dialog for editing customer VIP pricing: a header, an on/off switch, three
 * rate fields and Cancel/Save buttons. The switch and rate fields read and write MutableState
 * objects supplied by the caller, so edits land directly in the caller's state. valid, isSaving
 * and parsed are plain values fixed when the instance is built. Calling the instance emits the
 * layout. Save copies the incoming settings with the switch value and the parsed rate list and
 * passes the copy to onSave, while Cancel only calls onDismiss.
 */
package com.caldaria.merchant.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.caldaria.merchant.R
import com.caldaria.merchant.data.model.CustomerVipSettings
import com.caldaria.merchant.ui.theme.AppColors

/**
 * The three rate states hold raw text, in order VIP1, VIP2 and VIP3. valid and parsed come from
 * the caller and are never computed or compared here, so this class trusts that parsed matches the
 * current text.
 */
internal class CustomerVipSettingsDialogContent(
    private val colors: AppColors,
    private val vip1State: MutableState<String>,
    private val vip2State: MutableState<String>,
    private val vip3State: MutableState<String>,
    private val valid: Boolean,
    private val enabledState: MutableState<Boolean>,
    private val isSaving: Boolean,
    private val onDismiss: () -> Unit,
    private val onSave: (CustomerVipSettings) -> Unit,
    private val settings: CustomerVipSettings,
    private val parsed: List<Double>
) {
    /**
     * Reading enabledState.value during composition subscribes this content to that state.
     * Flipping the switch therefore recomposes it and shows or hides the rate section without any
     * extra wiring.
     */
    @Composable
    operator fun invoke(column: ColumnScope) {
        Column(modifier = Modifier.padding(all = 20.dp)) {
            Row(
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The header icon sits on a rounded tile tinted with the primary colour at 12%
                // opacity, and the tile is padded 10dp around the star.
                Surface(
                    shape = RoundedCornerShape(size = 14.dp),
                    color = colors.primary.copy(alpha = 0.12f)
                ) {
                    Icon(
                        imageVector = Icons.Default.Star,
                        contentDescription = null,
                        modifier = Modifier.padding(all = 10.dp)
                    )
                }
                Spacer(modifier = Modifier.width(width = 12.dp))
                Column(
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(
                        text = stringResource(id = R.string.customer_vip_settings),
                        color = colors.textPrimary,
                        fontSize = 19.sp,
                        fontWeight = FontWeight.Bold
                    )
                    Text(
                        text = stringResource(id = R.string.customer_vip_settings_subtitle),
                        color = colors.textSecondary,
                        fontSize = 12.sp
                    )
                }
            }
            Spacer(modifier = Modifier.height(height = 18.dp))
            Surface(
                shape = RoundedCornerShape(size = 15.dp),
                color = colors.surfaceBackground
            ) {
                Row(
                    modifier = Modifier
                        .padding(all = 16.dp)
                        .fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // A weight of 1f makes the label take all the width left in the row, which
                    // pushes the switch to the trailing edge.
                    Text(
                        text = stringResource(id = R.string.customer_vip_settings),
                        modifier = Modifier.weight(weight = 1f),
                        color = this@CustomerVipSettingsDialogContent.colors.textPrimary
                    )
                    // The switch is disabled while isSaving is true, so the enabled flag cannot
                    // change after a save has started. Otherwise each toggle writes straight into
                    // the caller's enabledState.
                    Switch(
                        checked = this@CustomerVipSettingsDialogContent.enabledState.value,
                        onCheckedChange = { this@CustomerVipSettingsDialogContent.enabledState.value = it },
                        enabled = !this@CustomerVipSettingsDialogContent.isSaving
                    )
                }
            }
            // Rate fields are only shown while VIP pricing is switched on
            if (this@CustomerVipSettingsDialogContent.enabledState.value) {
                Spacer(modifier = Modifier.height(height = 14.dp))
                // Each field gets a fixed label, its current text and a setter into the matching
                // state. No parsing or validation happens here. The error text and the Save button
                // rely only on the valid and parsed values the caller supplied.
                VipRateField("VIP1", this@CustomerVipSettingsDialogContent.vip1State.value, { this@CustomerVipSettingsDialogContent.vip1State.value = it }, this@CustomerVipSettingsDialogContent.colors.primary)
                Spacer(modifier = Modifier.height(height = 10.dp))
                VipRateField("VIP2", this@CustomerVipSettingsDialogContent.vip2State.value, { this@CustomerVipSettingsDialogContent.vip2State.value = it }, this@CustomerVipSettingsDialogContent.colors.primary)
                Spacer(modifier = Modifier.height(height = 10.dp))
                VipRateField("VIP3", this@CustomerVipSettingsDialogContent.vip3State.value, { this@CustomerVipSettingsDialogContent.vip3State.value = it }, this@CustomerVipSettingsDialogContent.colors.primary)
                Text(
                    text = stringResource(id = R.string.customer_vip_rate_example),
                    modifier = Modifier.padding(top = 12.dp),
                    color = this@CustomerVipSettingsDialogContent.colors.textTertiary,
                    fontSize = 12.sp
                )
                // This check sits inside the enabled branch, so the invalid-rate message appears
                // only while the rate fields are visible.
                if (!this@CustomerVipSettingsDialogContent.valid) {
                    Text(
                        text = stringResource(id = R.string.customer_vip_rate_invalid),
                        color = this@CustomerVipSettingsDialogContent.colors.error,
                        fontSize = 12.sp
                    )
                }
            }
            Row(
                modifier = Modifier
                    .padding(top = 20.dp)
                    .fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(space = 12.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Cancel is not gated by isSaving and stays clickable during a save.
                OutlinedButton(onClick = this@CustomerVipSettingsDialogContent.onDismiss, modifier = Modifier.weight(weight = 1f), shape = RoundedCornerShape(size = 14.dp)) {
                    Text(text = stringResource(id = R.string.cancel))
                }
                // Save is clickable only when both conditions hold. For example, valid=true with
                // isSaving=false gives true, and valid=false or isSaving=true gives false. Because
                // this ignores the switch, an invalid value also blocks saving while the fields
                // are hidden.
                val enabled = this@CustomerVipSettingsDialogContent.valid && !this@CustomerVipSettingsDialogContent.isSaving
                // copy keeps every other property of the incoming settings and replaces only
                // enabled and rates. rates is set to parsed even when the switch is off, so the
                // saved rate list never depends on the toggle.
                Button(onClick = { this@CustomerVipSettingsDialogContent.onSave(this@CustomerVipSettingsDialogContent.settings.copy(enabled = this@CustomerVipSettingsDialogContent.enabledState.value, rates = this@CustomerVipSettingsDialogContent.parsed)) }, modifier = Modifier.weight(weight = 1f), enabled = enabled, shape = RoundedCornerShape(size = 14.dp), colors = ButtonDefaults.buttonColors(containerColor = this@CustomerVipSettingsDialogContent.colors.primary)) {
                    // While saving, an 18dp spinner replaces the Save label. The button is
                    // disabled in that state by the rule above, so onSave cannot fire a second
                    // time until the caller clears isSaving.
                    if (this@CustomerVipSettingsDialogContent.isSaving) {
                        CircularProgressIndicator(modifier = Modifier.size(size = 18.dp), strokeWidth = 2.dp)
                    } else {
                        Text(text = stringResource(id = R.string.save))
                    }
                }
            }
        }
    }
}
