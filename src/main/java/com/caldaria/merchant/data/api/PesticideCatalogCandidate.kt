package com.caldaria.merchant.data.api

/**
 * 农药目录匹配候选：条目、匹配分数和匹配理由。
 */
data class PesticideCatalogCandidate(
    val item: PesticideCatalogItem = PesticideCatalogItem(),
    val score: Int = 0,
    val reasons: List<String> = emptyList(),
)
