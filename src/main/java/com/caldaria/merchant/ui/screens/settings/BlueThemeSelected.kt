package com.caldaria.merchant.ui.screens.settings

import com.caldaria.merchant.ui.theme.BrandTheme

/** Обработчик выбора синей темы. */
internal fun blueThemeSelected(onBrandThemeChange: (BrandTheme) -> Unit): () -> Unit = {
    onBrandThemeChange(BrandTheme.BLUE)
}
