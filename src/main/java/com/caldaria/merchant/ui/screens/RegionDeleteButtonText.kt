package com.caldaria.merchant.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.caldaria.merchant.R
import com.caldaria.merchant.utils.appString

internal object RegionDeleteButtonText {
    /**
     * Row content holding only the delete label. Unlike RegionDeleteButtonContent, it shows no icon.
     */
    val lambda: @Composable RowScope.() -> Unit = {
        Text(text = appString(R.string.delete))
    }
}
