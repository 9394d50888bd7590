package com.caldaria.merchant.ui.screens.settings

import com.caldaria.merchant.ui.theme.BrandTheme

/** Обработчик выбора бирюзовой темы. */
internal fun tealThemeSelected(onBrandThemeChange: (BrandTheme) -> Unit): () -> Unit = {
    onBrandThemeChange(BrandTheme.TEAL)
}
