package com.caldaria.merchant.ui.screens.settings

import com.caldaria.merchant.ui.theme.BrandTheme

/** Обработчик выбора розовой темы. */
internal fun pinkThemeSelected(onBrandThemeChange: (BrandTheme) -> Unit): () -> Unit = {
    onBrandThemeChange(BrandTheme.PINK)
}
