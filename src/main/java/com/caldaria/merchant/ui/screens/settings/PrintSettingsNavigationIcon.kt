/*
 * Back arrow for the print settings top bar. Its click behaviour comes from navigateOnClick, which
 * receives both the nav controller and the state of the open printer family.
 */
package com.caldaria.merchant.ui.screens.settings

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.navigation.NavController
import com.caldaria.merchant.R
import com.caldaria.merchant.utils.appString

@Composable
internal fun PrintSettingsNavigationIcon(navController: NavController, family: MutableState<PrinterFamily?>) {
    // navigateOnClick is called again on every recomposition, because its result is not
    // remembered.
    IconButton(onClick = navigateOnClick(navController, family)) {
        Icon(imageVector = Icons.Default.ArrowBack, contentDescription = appString(R.string.auto_l10n_1d2a9d096edf))
    }
}
