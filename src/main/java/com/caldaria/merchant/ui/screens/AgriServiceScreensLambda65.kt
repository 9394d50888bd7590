/*
 * Emits a form section title with a heading and a subtitle as the content of one lazy list item.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal object AgriServiceScreensLambda65 {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        FormSectionTitle("本次服务", "记录跟进方式和现场变化")
    }
}
