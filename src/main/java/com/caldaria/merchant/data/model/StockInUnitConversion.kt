/*
 * Converts stock-in input given in tonnes, kilograms, bags, rolls or plain counts into a whole
 * quantity of the product's base stock unit, and converts an entered price into a cost per base
 * unit. stockInInputModes picks the modes a product offers from its category and unit, and the two
 * convert functions take one of those modes. Weight-based modes divide or multiply by the
 * product's per-unit weight unless the base unit is already kilograms.
 */
package com.caldaria.merchant.data.model

import kotlin.math.roundToInt

/**
 * Tolerance for treating a converted amount as a whole number despite floating-point division
 * error.
 */
private const val QUANTITY_EPSILON = 1e-6

/** 普通数量入库模式，也作为旧数据兜底值保留。 */
const val STOCK_IN_MODE_QUANTITY = "数量"

/** 判断是否为卷膜、农膜、薄膜等成卷商品。 */
fun Product.isRollFilmProduct(): Boolean {
    // A roll base unit always counts as roll film; otherwise only TOOL products whose name
    // contains a film keyword do.
    if (unit.trim() == "卷") return true
    if (category != ProductCategory.TOOL) return false

    return listOf("地膜", "农膜", "薄膜", "棚膜", "膜卷").any { keyword ->
        name.contains(keyword)
    }
}

fun Product.stockInInputModes(): List<String> = when {
    // 化肥优先使用袋/吨入库。即使当前库存基础单位是卷、公斤等，也不回退到数量输入。
    category == ProductCategory.FERTILIZER -> listOf("吨", "袋")
    unit.trim() == "卷" -> listOf("公斤", "吨", "卷")
    category == ProductCategory.TOOL && unit.trim() == "公斤" -> listOf("公斤", "吨")
    else -> listOf(STOCK_IN_MODE_QUANTITY)
}

fun Product.defaultStockInInputMode(): String = stockInInputModes().first()

fun Product.convertStockInQuantity(
    inputMode: String,
    inputValue: Double
): StockInQuantityConversion {
    // NaN, infinite, zero or negative input yields quantity 0 and is marked not exact.
    if (!inputValue.isFinite() || inputValue <= 0.0) {
        return StockInQuantityConversion(quantity = 0, isExact = false)
    }

    val convertedQuantity = when (inputMode) {
        // 袋、卷、数量直接按基础库存单位计数
        "袋", "卷", STOCK_IN_MODE_QUANTITY -> inputValue
        "吨", "公斤" -> {
            val baseUnitAmount = if (inputMode == "吨") {
                inputValue * 1000.0
            } else {
                inputValue
            }
            if (unit.trim() == "公斤") {
                baseUnitAmount
            } else {
                val unitWeight = weight
                if (unitWeight == null || !unitWeight.isFinite() || unitWeight <= 0.0) {
                    // Flags the missing unit weight so the caller can tell it apart from invalid
                    // input.
                    return StockInQuantityConversion(quantity = 0, isExact = false, requiredUnitWeightKg = true)
                }
                baseUnitAmount / unitWeight
            }
        }
        else -> return StockInQuantityConversion(quantity = 0, isExact = false)
    }

    // Example: 1 tonne for a 50 kg bag gives 1000 / 50 = 20, which is exact. With a 30 kg bag it
    // gives 33.33, rounded to 33 and not exact. A result that rounds to 0 is also not exact.
    val roundedQuantity = convertedQuantity.roundToInt()
    return StockInQuantityConversion(
        quantity = roundedQuantity.takeIf { it > 0 } ?: 0,
        isExact = roundedQuantity > 0 && kotlin.math.abs(convertedQuantity - roundedQuantity) < QUANTITY_EPSILON
    )
}

/**
 * Example: 3000 per tonne for a 50 kg bag gives 3000 × 50 / 1000 = 150 per bag. Bag, roll and
 * plain-count prices pass through unchanged, and a missing weight yields 0.
 */
fun Product.convertStockInUnitCost(inputMode: String, inputPrice: Double): Double {
    if (!inputPrice.isFinite() || inputPrice <= 0.0) return 0.0

    return when (inputMode) {
        "吨" -> {
            if (unit.trim() == "公斤") {
                inputPrice / 1_000.0
            } else {
                if (weight == null || !weight.isFinite() || weight <= 0.0) 0.0
                else inputPrice * weight / 1_000.0
            }
        }
        "公斤" -> {
            if (unit.trim() == "公斤") inputPrice
            else {
                if (weight == null || !weight.isFinite() || weight <= 0.0) 0.0
                else inputPrice * weight
            }
        }

        else -> inputPrice
    }
}
