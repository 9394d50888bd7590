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
 * Renders the team section header; the count tracks the approved members held in uiState.
 */
internal class SectionHeaderItem(
    private val colors: AppColors,
    private val horizontalPadding: Dp,
    private val uiState: State<StaffManagementUiState>,
) : Function1<LazyItemScope, Unit> {

    @Composable
    override fun invoke(scope: LazyItemScope) {
        SectionHeader(
            title = stringResource(R.string.staff_team_title),
            count = uiState.value.approvedMembers.size,
            iconRes = R.drawable.heji_staff_team,
            color = colors.primary,
            modifier = Modifier.padding(horizontal = horizontalPadding, vertical = 16.dp)
        )
    }
}
