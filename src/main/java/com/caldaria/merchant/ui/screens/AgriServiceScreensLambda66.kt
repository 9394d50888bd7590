/*
 * Emits a form section title with a heading and a subtitle as the content of one lazy list item.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal object AgriServiceScreensLambda66 {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        FormSectionTitle("效果与凭证", "让本次跟进有据可查")
    }
}
