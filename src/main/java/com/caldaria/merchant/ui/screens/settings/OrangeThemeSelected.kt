package com.caldaria.merchant.ui.screens.settings

import com.caldaria.merchant.ui.theme.BrandTheme

/** Обработчик выбора оранжевой темы. */
internal fun orangeThemeSelected(onBrandThemeChange: (BrandTheme) -> Unit): () -> Unit = {
    onBrandThemeChange(BrandTheme.ORANGE)
}
