/*
 * Draws the inside of the save button, showing a small spinner and an in-progress label while
 * saving.value is true, and the idle label otherwise.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.caldaria.merchant.R
import com.caldaria.merchant.utils.appString

@Composable
private fun RowScope.AgriServicePhotoEditorSaveButtonContent(saving: MutableState<Boolean>) {
            // The content switches as soon as the save action sets or clears this flag.
            if (saving.value) {
                // At 18dp with a 2dp white stroke, the spinner stays small enough to sit on one
                // line with the label beside it.
                CircularProgressIndicator(modifier = Modifier.size(18.dp), color = Color.White, strokeWidth = 2.dp)
                Spacer(Modifier.width(8.dp))
                Text(appString(R.string.auto_l10n_26b15f96d602))
            } else {
                Text(appString(R.string.auto_l10n_099f2e602511))
            }
    }
