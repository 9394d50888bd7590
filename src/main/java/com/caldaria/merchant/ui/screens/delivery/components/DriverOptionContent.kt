/*
 * Draws one row of a driver picker: a radio button, a role icon, and the member's name above their
 * role label. Selection works by name. The row shows as checked when selectedDriver equals
 * member.realName, and clicking passes that same realName to onDriverChange. The caller therefore
 * holds the selected state and must feed the new name back as selectedDriver for the check mark to
 * move. Members sharing a realName would all show as checked together.
 */
package com.caldaria.merchant.ui.screens.delivery.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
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

/** 配送员选项行：单选按钮、角色图标、姓名和角色名 */
private class DriverOptionContent(
    private val selectedDriver: String,
    private val member: ShopMember,
    private val onDriverChange: (String) -> Unit,
    private val colors: AppColors
) {
    /**
     * Being a composable operator, an instance is called like a composable function, e.g.
     * DriverOptionContent(...)(), inside the picker's layout.
     */
    @Composable
    operator fun invoke() {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 14.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start
                ) {
                    // This is a plain case-sensitive string comparison, so "Li" and "li" count as
                    // different drivers.
                    val isChecked = selectedDriver == member.realName
                    // Only the radio button reacts to clicks, because the Row has no click
                    // modifier. The click lambda is remembered with onDriverChange and member as
                    // keys, so it is rebuilt when either changes and never reports an old name or
                    // callback.
                    RadioButton(
                        selected = isChecked,
                        onClick = remember(onDriverChange, member) { { onDriverChange(member.realName) } },
                        colors = RadioButtonDefaults.colors(
                            selectedColor = colors.primary
                        )
                    )
                    Spacer(modifier = Modifier.width(12.dp))
                    // Any role other than DELIVERY falls back to the staff icon.
                    val roleIcon = if (member.role == ShopRole.DELIVERY)
                        R.drawable.heji_role_delivery else R.drawable.heji_role_staff
                    // Color.Unspecified keeps the drawable's own colours, and the role's
                    // displayName is the icon's accessibility label.
                    Icon(
                        painter = hejiPainter(roleIcon),
                        contentDescription = member.role.displayName,
                        modifier = Modifier.size(40.dp),
                        tint = Color.Unspecified
                    )
                    Spacer(modifier = Modifier.width(12.dp))
                    Column(
                        horizontalAlignment = Alignment.Start,
                        verticalArrangement = Arrangement.Top
                    ) {
                        Text(
                            text = member.realName,
                            color = colors.textPrimary,
                            fontWeight = FontWeight.Medium,
                            style = MaterialTheme.typography.bodyLarge
                        )
                        // The role name is repeated here as smaller secondary text under the name.
                        Text(
                            text = member.role.displayName,
                            color = colors.textSecondary,
                            fontSize = 12.sp
                        )
                    }
            }
    }
}
