/*
 * Button label that switches between two string resources depending on whether image cleaning is
 * in progress.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.caldaria.merchant.R
import com.caldaria.merchant.utils.appString

private class ProductEditOptimizeLabel(
                private val isCleaningImage: MutableState<Boolean>,
            ) {
                @Composable
                operator fun invoke(scope: RowScope) {
                    // The label reads isCleaningImage during composition, so it recomposes as soon
                    // as cleaning starts or ends.
                    Text(if (isCleaningImage.value) appString(R.string.auto_l10n_4eec681d53f6) else appString(R.string.auto_l10n_d567c3d8813b))
                }
            }
