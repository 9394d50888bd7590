/*
 * Holds a reusable composable lambda that draws the edit artwork as a change-status action, larger
 * than the plain edit icon.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.caldaria.merchant.R
import com.caldaria.merchant.ui.components.hejiPainter

/**
 * The label is read with stringResource from the composition. 7dp padding on each side of a 20dp
 * icon makes a 34dp box, against 28dp for the edit icon.
 */
internal val changeStatusIconContent: @Composable () -> Unit =
    {
    Icon(hejiPainter(R.drawable.heji_utility_edit), stringResource(R.string.delivery_change_status),
    modifier = Modifier.padding(7.dp).size(20.dp),
    tint = Color.Unspecified)
    
    }
