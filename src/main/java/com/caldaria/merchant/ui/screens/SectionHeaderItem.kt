/*
 * Two list-item renderers draw section headers from the shared UI state: one for members awaiting
 * review and one for the approved team. Both pass a string title, a drawable icon and the matching
 * list's size to SectionHeader with the same 16dp vertical padding. They differ only in which list
 * they count and which theme color tints the icon.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.caldaria.merchant.R
import com.caldaria.merchant.ui.theme.AppColors
import com.caldaria.merchant.ui.viewmodel.StaffManagementUiState

/**
 * Lambda类：渲染待审核部分标题项目。
 */
class SectionHeaderItem(
    private val colors: AppColors,
    private val horizontalPadding: Dp,
    private val uiState: State<StaffManagementUiState>
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope) {
        // The pending-review header is tinted with the theme's warning color.
        SectionHeader(
            title = stringResource(R.string.staff_pending_title),
            count = uiState.value.pendingMembers.size,
            icon = R.drawable.heji_staff_approval,
            iconColor = colors.warning,
            modifier = Modifier.padding(horizontal = horizontalPadding, vertical = 16.dp)
        )
    }
}

internal class TeamSectionHeaderItem(
    private val colors: AppColors,
    private val horizontalPadding: Dp,
    private val uiState: State<StaffManagementUiState>,
) : @Composable (LazyItemScope) -> Unit {

    @Composable
    override fun invoke(scope: LazyItemScope) {
        // The team header counts approved members and uses the primary color, so the two headers
        // look different.
        SectionHeader(
            title = stringResource(R.string.staff_team_title),
            count = uiState.value.approvedMembers.size,
            icon = R.drawable.heji_staff_team,
            iconColor = colors.primary,
            modifier = Modifier.padding(horizontal = horizontalPadding, vertical = 16.dp)
        )
    }
}
