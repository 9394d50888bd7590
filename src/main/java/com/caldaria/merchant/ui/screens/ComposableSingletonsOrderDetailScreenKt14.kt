/*
 * Holds the content for an appearance-settings button: the appearance icon, an 8dp gap, then a
 * text label, arranged by the enclosing row.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.caldaria.merchant.R
import com.caldaria.merchant.ui.components.hejiPainter
import com.caldaria.merchant.utils.appString

/**
 * The icon's null description leaves the label as the only announced text. At 25dp the icon is
 * smaller than the add-return icon, and the label keeps default text styling because only the
 * string is given.
 */
internal val appearanceButtonContent: @Composable RowScope.() -> Unit =
                                {
                                    Icon(hejiPainter(R.drawable.heji_settings_appearance), null, modifier = Modifier.size(25.dp), tint = Color.Unspecified)
                                    Spacer(Modifier.width(8.dp))
                                    Text(appString(R.string.auto_l10n_0f607e0a7f57))
                                }
