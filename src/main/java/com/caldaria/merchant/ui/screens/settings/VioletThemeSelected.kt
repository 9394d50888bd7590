package com.caldaria.merchant.ui.screens.settings

import com.caldaria.merchant.ui.theme.BrandTheme

/** Обработчик выбора фиолетовой темы. */
internal fun violetThemeSelected(onBrandThemeChange: (BrandTheme) -> Unit): () -> Unit = {
    onBrandThemeChange(BrandTheme.VIOLET)
}
