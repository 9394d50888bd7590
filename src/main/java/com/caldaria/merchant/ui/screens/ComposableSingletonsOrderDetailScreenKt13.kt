/*
 * Holds a reusable bold text label for slots that take no-argument content.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

import com.caldaria.merchant.R
import com.caldaria.merchant.utils.appString

/**
 * The text comes from a string resource via appString. Size and color stay at their defaults and
 * only the weight is overridden.
 */
internal val boldLabelContent: @Composable () -> Unit =
                                    {
                                        Text(appString(R.string.auto_l10n_681548ce1c39), fontWeight = FontWeight.Bold)
                                    }
