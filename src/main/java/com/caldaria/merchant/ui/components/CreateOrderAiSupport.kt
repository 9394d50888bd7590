/*
 * Turns the result of image-based order recognition into an editable order draft, and then into
 * cart entries. resolveAiOrderDraft drives the flow: scoreProductMatch rates each recognized item
 * against every catalog product, and the top candidate is auto-matched when it scores high enough.
 * buildResolvedAiLine then fills a missing quantity, price or subtotal, duplicates are merged, and
 * one line may be adjusted so the lines add up to the recognized order total. Customer matching
 * reads CustomerRepository, and upsertAiCustomer later writes back a chosen or new customer and
 * stores the address through RegionRepository. buildAiCartEntries and mergeCartEntries turn
 * confirmed lines into triples of product, unit price and whole quantity, and all numbers pass
 * through roundAiMoney or roundAiQuantity on the way.
 */
package com.caldaria.merchant.ui.components

import android.content.Context
import com.caldaria.merchant.R
import com.caldaria.merchant.data.model.Customer
import com.caldaria.merchant.data.model.PaperReceipt
import com.caldaria.merchant.data.model.Product
import com.caldaria.merchant.data.model.ProductCategory
import com.caldaria.merchant.data.model.getDisplayName
import com.caldaria.merchant.data.repository.CustomerRepository
import com.caldaria.merchant.data.repository.RegionRepository
import com.caldaria.merchant.service.SparkImageRecognitionService
import com.caldaria.merchant.utils.appString
import java.text.DecimalFormat
import java.util.Locale
import java.util.UUID
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * Id prefix for the products that buildAiCartEntries creates for unmatched lines; a random UUID
 * follows it, so each such id is unique.
 */
const val TEMP_RECEIPT_PRODUCT_PREFIX = "receipt-temp:"

/**
 * Builds a comparison key by lowercasing with the default locale and deleting whitespace, ASCII
 * and full-width brackets, dashes, slashes, dots, commas, colons and plus signs; "Ab-C (5kg)"
 * becomes "abc5kg", and null gives an empty string.
 */
fun normalizeAiMatchText(value: String?): String {
    return value
        .orEmpty()
        .lowercase(Locale.getDefault())
        .replace(Regex("[\\s\\-_/()（）【】\\[\\]·.,，。:：+]"), "")
        .trim()
}

/**
 * Splits text into runs of Han characters, ASCII letters and digits, lowercases them and drops
 * runs shorter than two characters; "NPK 15-15 x" yields npk, 15, 15 because "x" is too short.
 */
fun tokenizeAiMatchText(value: String?): List<String> {
    return Regex("[\\p{IsHan}A-Za-z0-9]+")
        .findAll(value.orEmpty())
        .map { it.value.lowercase(Locale.getDefault()).trim() }
        .filter { it.length >= 2 }
        .toList()
}

/**
 * Joins every integer or decimal number in the text with underscores, so "3.5kg x 20" gives
 * "3.5_20"; text without digits gives an empty string, which callers treat as having no signature.
 */
fun digitSignature(value: String?): String {
    return Regex("\\d+(?:\\.\\d+)?")
        .findAll(value.orEmpty())
        .joinToString("_") { it.value }
}

/**
 * Keeps only digits and plus signs so that differently formatted numbers compare equal: "+1 (555)
 * 010" becomes "+1555010".
 */
fun normalizePhoneForMatch(value: String?): String {
    return value
        .orEmpty()
        .filter { char -> char.isDigit() || char == '+' }
        .trim()
}

/**
 * Prefers the longer address when one contains the other and otherwise keeps the existing one; a
 * blank recognized address never replaces anything. For example, existing "North St" and
 * recognized "North St 5" return "North St 5".
 */
fun mergeRecognizedAddress(existingAddress: String, recognizedAddress: String): String {
    val existing = existingAddress.trim()
    val recognized = recognizedAddress.trim()
    if (recognized.isBlank()) return existing
    return when {
        existing.isBlank() -> recognized
        existing.contains(recognized) -> existing
        recognized.contains(existing) -> recognized
        else -> existing
    }
}

/**
 * Treats null, NaN, infinities and anything at or below 0.0001 as absent, so zero and negative
 * values never count as recognized numbers.
 */
fun positiveAiNumber(value: Double?): Double? {
    return value?.takeIf { !it.isInfinite() && !it.isNaN() && it > 0.0001 }
}

/**
 * Rounds to cents through roundToInt, so 12.346 becomes 12.35; absent inputs stay null.
 */
fun roundAiMoney(value: Double?): Double? {
    return positiveAiNumber(value)?.let { (it * 100.0).roundToInt() / 100.0 }
}

/**
 * Quantities of 100 or more round to whole units (150.4 becomes 150.0), while smaller ones keep
 * two decimals (2.346 becomes 2.35).
 */
fun roundAiQuantity(value: Double?): Double? {
    return positiveAiNumber(value)?.let { raw ->
        if (raw >= 100.0) {
            raw.roundToInt().toDouble()
        } else {
            (raw * 100.0).roundToInt() / 100.0
        }
    }
}

/**
 * Splits each hint on the full-width semicolon, trims the parts, drops blanks and duplicates in
 * first-seen order, and rejoins them; ("a；b", "b", null) gives "a；b", and all-blank input gives
 * null.
 */
fun mergeAiHints(vararg hints: String?): String? {
    return hints
        .flatMap { raw ->
            raw.orEmpty().split("；").map { it.trim() }.filter { it.isNotBlank() }
        }
        .distinct()
        .joinToString("；")
        .ifBlank { null }
}

/**
 * Uses the recognized price if there is one, otherwise subtotal divided by quantity; amount 90
 * with quantity 4 gives 22.5, and a missing or zero quantity gives null instead of a division.
 */
fun recognizedUnitPrice(item: SparkImageRecognitionService.OrderRecognitionItem): Double? {
    return roundAiMoney(
        item.price ?: item.amount?.let { amount ->
            val qty = item.quantity?.takeIf { it > 0.0 } ?: return@let null
            amount / qty
        }
    )
}

fun formatMeasureValue(value: Double): String {
    // Values within 0.001 of an integer print without decimals, so 2.0004 gives "2".
    return if (abs(value - value.roundToInt()) < 0.001) {
        value.roundToInt().toString()
    } else {
        // DecimalFormat built without a locale follows the default locale's decimal separator;
        // 2.333 becomes "2.33".
        DecimalFormat("0.##").format(value)
    }
}

/**
 * Converts an amount into a canonical kg or ml token so that different units compare equal: 500 g
 * becomes "0.5kg", 50 of the half-kilogram unit becomes "25kg", and 1.5 l becomes "1500ml".
 * Unknown units and values that are not positive or not finite give null.
 */
fun normalizeMeasureToken(value: Double, unit: String): String? {
    if (value.isInfinite() || value.isNaN() || value <= 0.0) return null
    // The unit is lowercased before the comparison, so "KG" is accepted here.
    return when (unit.lowercase(Locale.getDefault())) {
        "kg", "公斤", "千克" -> "${formatMeasureValue(value)}kg"
        "g", "克" -> "${formatMeasureValue(value / 1000.0)}kg"
        "斤" -> "${formatMeasureValue(value * 0.5)}kg"
        "l", "升" -> "${formatMeasureValue(value * 1000.0)}ml"
        "ml", "毫升" -> "${formatMeasureValue(value)}ml"
        else -> null
    }
}

fun extractNormalizedMeasureTokens(vararg values: String?): List<String> {
    // The pattern is case-sensitive and matches only lowercase Latin units. Alternatives are tried
    // in order, so in "500ml" the l alternative fails on the letter m and ml matches. Distinct
    // tokens across all inputs mean "1000g" and "1kg" collapse to one "1kg".
    val regex = Regex("(\\d+(?:\\.\\d+)?)\\s*(kg|公斤|千克|g|克|斤|l|升|ml|毫升)")
    return values
        .flatMap { raw ->
            regex.findAll(raw.orEmpty()).mapNotNull { match ->
                val amount = match.groupValues.getOrNull(1)?.toDoubleOrNull() ?: return@mapNotNull null
                val unit = match.groupValues.getOrNull(2).orEmpty()
                normalizeMeasureToken(amount, unit)
            }
        }
        .distinct()
}

fun isAmountConsistent(expectedAmount: Double?, actualAmount: Double?): Boolean {
    val expected = positiveAiNumber(expectedAmount) ?: return false
    val actual = positiveAiNumber(actualAmount) ?: return false
    // Both values must be positive, and the tolerance is 3% of the actual amount with a floor of
    // 0.05: expected 102 against actual 100 passes (tolerance 3), while expected 1.06 against
    // actual 1.0 fails (tolerance 0.05).
    val tolerance = max(0.05, actual * 0.03)
    return abs(expected - actual) <= tolerance
}

/**
 * Renders absent or nonpositive values as "-", which keeps the price part of the grouping key in
 * mergeDuplicateDraftLines stable.
 */
fun formatAiValue(value: Double?): String {
    return value?.takeIf { !it.isInfinite() && !it.isNaN() && it > 0.0001 }?.let {
        DecimalFormat("0.##").format(it)
    } ?: "-"
}

/**
 * Resolves a line's unit price in priority order: the explicit price, then subtotal over a
 * positive quantity, then the matched product's catalog price. The result is rounded to cents, or
 * null.
 */
fun effectiveAiLinePrice(line: AiResolvedOrderLine): Double? {
    return roundAiMoney(
        line.price
            ?: line.amount?.let { amount ->
                line.quantity?.takeIf { it > 0.0 }?.let { amount / it }
            }
            ?: line.matchedProduct?.price
    )
}

/**
 * Collapses lines that name the same thing at the same effective price. The key is the matched
 * product id, or for unmatched lines the normalized source name plus specification, followed by
 * the formatted price, such as "product:p1|price:12.5". The same product at two prices stays as
 * two lines, and groupBy keeps first-seen order.
 */
fun mergeDuplicateDraftLines(lines: List<AiResolvedOrderLine>): List<AiResolvedOrderLine> {
    return lines
        .groupBy { line ->
            val baseKey = line.matchedProduct?.id
                ?.let { "product:$it" }
                ?: "raw:${normalizeAiMatchText(line.sourceName)}:${normalizeAiMatchText(line.specification)}"
            "$baseKey|price:${formatAiValue(effectiveAiLinePrice(line))}"
        }
        .values
        .map { group ->
            if (group.size == 1) {
                // A group with a single line is returned untouched and gets no merge hint.
                group.first()
            } else {
                val first = group.first()
                // Null quantities and amounts count as zero in the sums; when a sum is zero, the
                // first line's own value is kept.
                val mergedQty = roundAiQuantity(group.sumOf { it.quantity ?: 0.0 }.takeIf { it > 0.0 })
                val mergedAmount = roundAiMoney(group.sumOf { it.amount ?: 0.0 }.takeIf { it > 0.0 })
                val mergedRemark = group
                    .mapNotNull { it.remark?.trim()?.takeIf { remark -> remark.isNotBlank() } }
                    .distinct()
                    .joinToString("；")
                    .takeIf { it.isNotBlank() }
                // Adding the merge hint leaves resolutionHint non-blank, which makes the merged
                // line adjustable in reconcileDraftTotals.
                val mergedHint = mergeAiHints(
                    *group.map { it.resolutionHint }.toTypedArray(),
                    "已合并重复商品"
                )
                // Candidates from all merged lines are deduplicated by product id, keeping the
                // best score, and the top four by score remain.
                val mergedCandidates = group
                    .flatMap { it.candidateProducts }
                    .groupBy { it.product.id }
                    .mapNotNull { (_, items) -> items.maxByOrNull { it.score } }
                    .sortedByDescending { it.score }
                    .take(4)
                // Price, unit, matchedProduct and every other field not listed here come from the
                // first line of the group.
                first.copy(
                    quantity = mergedQty ?: first.quantity,
                    amount = mergedAmount ?: first.amount,
                    remark = mergedRemark,
                    resolutionHint = mergedHint,
                    candidateProducts = mergedCandidates
                )
            }
        }
}

/**
 * Builds one draft line from a recognized item and records each derivation as a hint. Whichever of
 * quantity, price and subtotal is missing is derived from the other two or from the matched
 * product's catalog price. The passes run in a fixed order: reconcile the recognized values, fill
 * a missing subtotal, then apply the remaining fallbacks.
 */
fun buildResolvedAiLine(
    item: SparkImageRecognitionService.OrderRecognitionItem,
    matchedProduct: Product?,
    matchScore: Int,
    candidateProducts: List<AiProductCandidate> = emptyList()
): AiResolvedOrderLine {
    var quantity = roundAiQuantity(item.quantity)
    var price = roundAiMoney(item.price)
    var amount = roundAiMoney(item.amount)
    val catalogPrice = roundAiMoney(matchedProduct?.price)
    // The set keeps insertion order, so hints appear in the order they were applied and none
    // repeats.
    val resolutionHints = linkedSetOf<String>()

    // When both subtotal and price are known, the subtotal is trusted. Quantity 3, price 10 and
    // subtotal 45 give 30 against 45, which is off by more than the 1.35 tolerance, so the
    // quantity becomes 4.5.
    if (amount != null && price != null) {
        val derivedQty = roundAiQuantity(amount / price)
        if (quantity == null && derivedQty != null) {
            quantity = derivedQty
            resolutionHints += "已按小计补数量"
        } else if (quantity != null && derivedQty != null && !isAmountConsistent(quantity * price, amount)) {
            quantity = derivedQty
            resolutionHints += "已按小计校正数量"
        }
    } else if (amount != null && quantity != null) {
        price = roundAiMoney(amount / quantity)
        if (price != null) resolutionHints += "已按小计反推单价"
    } else if (amount != null && catalogPrice != null) {
        quantity = roundAiQuantity(amount / catalogPrice)
        price = catalogPrice
        if (quantity != null) resolutionHints += "已按小计和本地单价补数量"
    }

    // When no subtotal was recognized, it is computed from quantity and the recognized price, or
    // else from quantity and the catalog price, which then also becomes the line price.
    if (amount == null) {
        if (quantity != null && price != null) {
            amount = roundAiMoney(quantity * price)
            if (amount != null) resolutionHints += "已按数量和单价补小计"
        } else if (quantity != null && catalogPrice != null) {
            amount = roundAiMoney(quantity * catalogPrice)
            price = catalogPrice
            if (amount != null) resolutionHints += "单价沿用本地商品并补小计"
        }
    }

    if (price == null && catalogPrice != null && quantity != null && amount == null) {
        price = catalogPrice
        amount = roundAiMoney(quantity * price)
        if (amount != null) resolutionHints += "单价沿用本地商品"
    }

    if (quantity == null && amount != null && price != null) {
        quantity = roundAiQuantity(amount / price)
        if (quantity != null) resolutionHints += "已按小计反推数量"
    }

    // A non-blank unit from the matched product wins over the recognized unit.
    return AiResolvedOrderLine(
        sourceName = item.productName,
        specification = item.specification,
        unit = matchedProduct?.unit?.takeIf { it.isNotBlank() } ?: item.unit,
        quantity = quantity,
        price = price,
        amount = amount ?: if (quantity != null && price != null) {
            roundAiMoney(quantity * price)
        } else {
            null
        },
        remark = listOfNotNull(item.remark?.trim()?.takeIf { it.isNotBlank() }).joinToString("；").ifBlank { null },
        resolutionHint = resolutionHints.joinToString("；").ifBlank { null },
        matchedProduct = matchedProduct,
        matchScore = matchScore,
        candidateProducts = candidateProducts
    )
}

/**
 * Makes the line amounts add up to the order total read from the receipt, but only when a single
 * line can absorb the difference. Nothing changes when the total is absent, the list is empty or
 * the current sum is already within isAmountConsistent's tolerance.
 */
fun reconcileDraftTotals(
    items: List<AiResolvedOrderLine>,
    totalAmount: Double?
): List<AiResolvedOrderLine> {
    val targetTotal = roundAiMoney(totalAmount) ?: return items
    if (items.isEmpty()) return items

    val currentTotal = roundAiMoney(items.sumOf { it.amount ?: 0.0 }) ?: 0.0
    if (isAmountConsistent(currentTotal, targetTotal)) return items

    // Only a single adjustable line may absorb the difference to the recognized total
    val fillableIndexes = items.indices.filter { index ->
        val line = items[index]
        // A line counts as adjustable when it has a matched product, a positive price from the
        // line or the catalog, and either no subtotal or a derived or merged subtotal, which shows
        // as a non-blank hint.
        val price = positiveAiNumber(line.price) ?: positiveAiNumber(line.matchedProduct?.price)
        line.matchedProduct != null && price != null &&
            (line.amount == null || !line.resolutionHint.isNullOrBlank())
    }

    // A draft with exactly one adjustable line adjusts that line, and a one-line draft is adjusted
    // even when its line is not adjustable; every other draft is returned as is.
    val targetIndex = when {
        fillableIndexes.size == 1 -> fillableIndexes.first()
        items.size == 1 -> 0
        else -> return items
    }

    val otherTotal = items.mapIndexed { index, line ->
        if (index == targetIndex) 0.0 else line.amount ?: 0.0
    }.sum()

    // If the other lines already reach the total, the solved amount is not positive and the draft
    // is returned unchanged.
    val solvedAmount = roundAiMoney(targetTotal - otherTotal) ?: return items
    if (solvedAmount <= 0.0) return items

    // Example: line A has subtotal 30 and no hint, and line B is matched with price 12.5 and no
    // subtotal, against a total of 80. Only B is adjustable, so B gets amount 80 - 30 = 50 and
    // quantity 50 / 12.5 = 4.
    return items.mapIndexed { index, line ->
        if (index != targetIndex) return@mapIndexed line
        val price = roundAiMoney(line.price ?: line.matchedProduct?.price)
        val solvedQuantity = when {
            price != null && price > 0.0 -> roundAiQuantity(solvedAmount / price)
            else -> line.quantity
        }
        // Without any price, the price comes from the solved amount divided by the existing
        // quantity, falling back to the old price.
        val solvedPrice = price ?: if (solvedQuantity != null && solvedQuantity > 0.0) {
            roundAiMoney(solvedAmount / solvedQuantity)
        } else {
            line.price
        }
        line.copy(
            quantity = solvedQuantity ?: line.quantity,
            price = solvedPrice,
            amount = solvedAmount,
            resolutionHint = listOfNotNull(line.resolutionHint, "已按整单总金额校正").joinToString("；")
        )
    }
}

/**
 * Puts a product in the alias group when its category is TOOL or when its name, brand,
 * specification and display name together contain the app string R.string.auto_l10n_bcea1c87f145.
 */
fun looksLikeFilmProduct(product: Product): Boolean {
    val text = listOfNotNull(product.name, product.brand, product.specification, product.getDisplayName())
        .joinToString("")
    return product.category == ProductCategory.TOOL || text.contains(appString(R.string.auto_l10n_bcea1c87f145))
}

/**
 * Gives products in the alias group extra normalized match strings: the fixed alias words, aliases
 * followed by the specification and the brand followed by an alias. Blank combinations are
 * dropped, and any other product gets an empty list.
 */
fun buildProductAliasVariants(product: Product): List<String> {
    if (!looksLikeFilmProduct(product)) return emptyList()
    val spec = product.specification.orEmpty().trim()
    val brand = product.brand.orEmpty().trim()
    return listOf(
        "地膜",
        "薄膜",
        "农膜",
        "棚膜",
        if (spec.isNotBlank()) "地膜$spec" else "",
        if (spec.isNotBlank()) "薄膜$spec" else "",
        if (spec.isNotBlank()) "农膜$spec" else "",
        if (brand.isNotBlank()) "${brand}地膜" else "",
        if (brand.isNotBlank()) "${brand}薄膜" else ""
    ).map { normalizeAiMatchText(it) }
        .filter { it.isNotBlank() }
        .distinct()
}

/**
 * Builds text descriptions of the catalog: per product a full name, a display name with unit, a
 * short name and a line with specification, weight, price and unit, plus an alias line for
 * products in the alias group. Whitespace runs collapse to single spaces and duplicates are
 * removed. Only the first 160 strings across the whole list are kept, so products late in a long
 * list can be left out.
 */
fun buildProductCatalogHints(products: List<Product>): List<String> {
    return products
        .flatMap { product ->
            val fullName = listOfNotNull(product.brand, product.name, product.specification, product.unit)
                .joinToString(" ")
            val displayName = listOfNotNull(product.getDisplayName(), product.unit).joinToString(" ")
            val shortName = listOfNotNull(product.name, product.specification).joinToString(" ")
            val priceHint = buildString {
                append(product.getDisplayName())
                if (!product.specification.isNullOrBlank()) {
                    append(" ${product.specification}")
                }
                product.weight?.let { append(" ${formatMeasureValue(it)}kg") }
                // Formatting with the default locale can produce a comma as the decimal separator.
                append(" 单价${String.format(Locale.getDefault(), "%.2f", product.price)}元")
                append(" 单位${product.unit}")
            }
            buildList {
                add(fullName)
                add(displayName)
                add(shortName)
                add(priceHint)
                if (looksLikeFilmProduct(product)) {
                    add(
                        listOfNotNull(
                            product.getDisplayName(),
                            "也叫地膜/薄膜/农膜",
                            "单位",
                            product.unit
                        ).joinToString(" ")
                    )
                }
            }
        }
        .map { Regex("\\s+").replace(it, " ").trim() }
        .filter { it.isNotBlank() }
        .distinct()
        .take(160)
}

/**
 * Lists normalized name forms for comparison. The display name comes first, and scoreProductMatch
 * takes that first entry as its name variant; alias variants come after the others.
 */
fun productMatchVariants(product: Product): List<String> {
    val variants = listOf(
        product.getDisplayName(),
        listOfNotNull(product.brand, product.name, product.specification).joinToString(""),
        listOfNotNull(product.brand, product.name).joinToString(""),
        listOfNotNull(product.name, product.specification).joinToString(""),
        product.name,
        product.specification
    ).map { normalizeAiMatchText(it) }
        .filter { it.isNotBlank() }
        .distinct()
    return (variants + buildProductAliasVariants(product)).distinct()
}

/**
 * Locale.US makes the weight always print with a dot, so the regex can read it: weight 25.0
 * becomes "25.00kg" and then the token "25kg".
 */
fun productMeasureTokens(product: Product): List<String> {
    return extractNormalizedMeasureTokens(
        product.name,
        product.getDisplayName(),
        product.specification,
        product.weight?.let { "${String.format(Locale.US, "%.2f", it)}kg" }
    )
}

/**
 * Joins the specification, the weight in kg and the price, for example "50kg" and "¥120.00", with
 * middle dots.
 */
fun buildAiCandidateReason(product: Product): String? {
    val reason = listOfNotNull(
        product.specification?.trim()?.takeIf { it.isNotBlank() },
        product.weight?.let { "${formatMeasureValue(it)}kg" },
        "¥${String.format(Locale.getDefault(), "%.2f", product.price)}"
    ).joinToString(" · ")
    return reason.takeIf { it.isNotBlank() }
}

/**
 * Flags a recognized name as too vague to stand alone. Blank names and exact generic category
 * words are weak. Otherwise tokens made only of digits are ignored, and the name is weak when no
 * tokens remain or every remaining token has at most two characters: "AB 50" is weak, while "Urea
 * 50kg" is not.
 */
fun isWeakRecognizedName(value: String?): Boolean {
    val normalized = normalizeAiMatchText(value)
    if (normalized.isBlank()) return true

    val weakPatterns = listOf(
        "肥料", "化肥", "复合肥", "种子", "农药", "地膜", "薄膜", "农膜", "药", "肥"
    )
    if (weakPatterns.any { normalizeAiMatchText(it) == normalized }) return true

    val tokens = tokenizeAiMatchText(value).filter { token ->
        token.any { !it.isDigit() }
    }
    return tokens.isEmpty() || tokens.all { it.length <= 2 }
}

fun isWeakRecognizedName(item: SparkImageRecognitionService.OrderRecognitionItem): Boolean {
    return isWeakRecognizedName(item.productName)
}

/**
 * A weak source name gives way to the matched product's display name, then the top candidate's,
 * then the source itself, then a placeholder. A strong source name is shown as recognized, even
 * when a product was matched.
 */
fun preferredAiLineName(line: AiResolvedOrderLine): String {
    val matchedName = line.matchedProduct?.getDisplayName()
    val candidateName = line.candidateProducts.firstOrNull()?.product?.getDisplayName()
    val source = line.sourceName.trim()
    return when {
        isWeakRecognizedName(source) -> matchedName ?: candidateName ?: source.ifBlank { "待确认商品" }
        source.isNotBlank() -> source
        matchedName != null -> matchedName
        candidateName != null -> candidateName
        else -> "待确认商品"
    }
}

/**
 * Computes edit distance with two rolling rows, so memory grows only with the length of the right
 * string; each cell takes the cheapest of insertion, deletion or substitution. "kitten" against
 * "sitting" gives 3.
 */
fun levenshteinDistance(left: String, right: String): Int {
    if (left == right) return 0
    if (left.isEmpty()) return right.length
    if (right.isEmpty()) return left.length

    val previous = IntArray(right.length + 1) { it }
    val current = IntArray(right.length + 1)

    for (i in left.indices) {
        current[0] = i + 1
        for (j in right.indices) {
            val substitutionCost = if (left[i] == right[j]) 0 else 1
            current[j + 1] = minOf(
                current[j] + 1,
                previous[j + 1] + 1,
                previous[j] + substitutionCost
            )
        }
        // Copying the finished row back lets the next iteration read it as the previous row, which
        // is why the answer is read from previous at the end.
        current.copyInto(previous)
    }
    return previous[right.length]
}

/**
 * Maps edit distance to a percentage of the longer length, from 0 to 100: "abcd" against "abce"
 * has distance 1 over length 4, giving 75. Blank input scores 0.
 */
fun normalizedSimilarityScore(left: String, right: String): Int {
    if (left.isBlank() || right.isBlank()) return 0
    val maxLength = max(left.length, right.length)
    if (maxLength == 0) return 100
    val distance = levenshteinDistance(left, right)
    val similarity = ((maxLength - distance).coerceAtLeast(0)).toDouble() / maxLength.toDouble()
    return (similarity * 100).roundToInt().coerceIn(0, 100)
}

/**
 * Adds up weighted evidence that a catalog product is the recognized item; higher scores are
 * better, and the price penalty can make the total negative. A blank recognized name returns
 * Int.MIN_VALUE, which fails the 24 and 42 thresholds that the callers in this file use.
 */
fun scoreProductMatch(product: Product, item: SparkImageRecognitionService.OrderRecognitionItem): Int {
    val recognizedName = normalizeAiMatchText(item.productName)
    if (recognizedName.isBlank()) return Int.MIN_VALUE

    val variants = productMatchVariants(product)
    val nameVariant = variants.firstOrNull().orEmpty()
    val productName = normalizeAiMatchText(product.name)
    val specVariant = normalizeAiMatchText(product.specification)
    val brandVariant = normalizeAiMatchText(product.brand)
    val fullVariant = normalizeAiMatchText(listOfNotNull(product.brand, product.name, product.specification).joinToString(""))
    val targetPrice = recognizedUnitPrice(item)
    val recognizedMeasureTokens = extractNormalizedMeasureTokens(
        item.productName,
        item.specification,
        item.remark
    )
    val productMeasureTokens = productMeasureTokens(product)

    var score = 0
    // Name bonuses stack: an exact match on the display name also counts as containment in both
    // directions and earns at least 120 + 80 + 72.
    if (recognizedName == nameVariant || recognizedName == fullVariant) score += 120
    if (nameVariant.contains(recognizedName) || fullVariant.contains(recognizedName)) score += 80
    if (recognizedName.contains(nameVariant) || recognizedName.contains(productName)) score += 72
    if (productName.isNotBlank() && recognizedName.contains(productName)) score += 24
    if (brandVariant.isNotBlank() && recognizedName.contains(brandVariant)) score += 16

    // Only the best similarity across all variants counts. It is bucketed, so near-identical names
    // (96 or more) add 100 and anything below 68 adds nothing.
    val bestSimilarity = variants.maxOfOrNull { normalizedSimilarityScore(recognizedName, it) } ?: 0
    score += when {
        bestSimilarity >= 96 -> 100
        bestSimilarity >= 90 -> 78
        bestSimilarity >= 84 -> 58
        bestSimilarity >= 76 -> 40
        bestSimilarity >= 68 -> 24
        else -> 0
    }

    // The same numbers in the same order, such as "3.5_20", add 22 once.
    val recognizedDigits = digitSignature(item.productName)
    if (recognizedDigits.isNotBlank() && variants.any { digitSignature(it) == recognizedDigits }) {
        score += 22
    }

    // Each recognized token found inside any variant adds 16 if it contains a digit and 10
    // otherwise; a repeated token is counted each time it appears.
    tokenizeAiMatchText(item.productName).forEach { token ->
        when {
            variants.any { it.contains(token) } -> score += if (token.any(Char::isDigit)) 16 else 10
        }
    }

    // Specification evidence applies only when a specification was recognized: containment adds
    // 28, similarity adds up to 26 and equal number signatures add 24.
    item.specification?.takeIf { it.isNotBlank() }?.let { rawSpec ->
        val recognizedSpec = normalizeAiMatchText(rawSpec)
        if (recognizedSpec.isNotBlank() && specVariant.isNotBlank() && (specVariant.contains(recognizedSpec) || recognizedSpec.contains(specVariant))) {
            score += 28
        }
        val specSimilarity = normalizedSimilarityScore(recognizedSpec, specVariant)
        score += when {
            specSimilarity >= 92 -> 26
            specSimilarity >= 84 -> 18
            specSimilarity >= 74 -> 10
            else -> 0
        }
        if (digitSignature(rawSpec).isNotBlank() && digitSignature(rawSpec) == digitSignature(product.specification)) {
            score += 24
        }
    }

    // The unit comparison ignores case and requires a non-blank recognized unit.
    if (!item.unit.isNullOrBlank() && item.unit.equals(product.unit, ignoreCase = true)) {
        score += 10
    }

    // Measures compare in canonical form, so "500g" in the item matches a product that weighs 0.5
    // kg and adds 42. Otherwise, identical number sequences across all tokens add 24.
    if (recognizedMeasureTokens.isNotEmpty() && productMeasureTokens.isNotEmpty()) {
        when {
            recognizedMeasureTokens.any { it in productMeasureTokens } -> score += 42
            else -> {
                val itemDigits = recognizedMeasureTokens.joinToString("_") { digitSignature(it) }
                val productDigits = productMeasureTokens.joinToString("_") { digitSignature(it) }
                if (itemDigits.isNotBlank() && itemDigits == productDigits) score += 24
            }
        }
    }

    // Price deviation is measured against the largest of product price, target price and 1.
    // Product 100 against target 97 deviates 0.03 and adds 34; product 10 against target 20
    // deviates 0.5 and subtracts 10; deviations between 0.28 and 0.38 add nothing.
    if (targetPrice != null) {
        val relativeDeviation = abs(product.price - targetPrice) / max(product.price, max(targetPrice, 1.0))
        score += when {
            relativeDeviation <= 0.02 -> 46
            relativeDeviation <= 0.05 -> 34
            relativeDeviation <= 0.10 -> 24
            relativeDeviation <= 0.18 -> 14
            relativeDeviation <= 0.28 -> 6
            relativeDeviation >= 0.55 -> -16
            relativeDeviation >= 0.38 -> -10
            else -> 0
        }
    }

    return score
}

/**
 * Scores every product against one item and returns at most four candidates. Price closeness uses
 * the same relative deviation as scoreProductMatch, so prices below 1 are compared against 1:
 * target 0.5 against product 0.6 deviates 0.1.
 */
fun buildAiProductCandidates(
    products: List<Product>,
    item: SparkImageRecognitionService.OrderRecognitionItem
): List<AiProductCandidate> {
    val targetPrice = recognizedUnitPrice(item)

    fun relativePriceDeviation(candidate: AiProductCandidate): Double? {
        return targetPrice?.let { target ->
            abs(candidate.product.price - target) / max(candidate.product.price, max(target, 1.0))
        }
    }

    // Candidates with equal scores are ordered by price closeness in five bands, from within 0.05
    // to beyond 0.35.
    fun priceBucket(candidate: AiProductCandidate): Int {
        val deviation = relativePriceDeviation(candidate) ?: return 0
        return when {
            deviation <= 0.05 -> 0
            deviation <= 0.12 -> 1
            deviation <= 0.20 -> 2
            deviation <= 0.35 -> 3
            else -> 4
        }
    }

    fun priceDeviation(candidate: AiProductCandidate): Double = relativePriceDeviation(candidate) ?: 0.0

    // Without a recognized price, the deviation defaults to 1.0, so no candidate counts as near
    // the target.
    fun isNearTarget(candidate: AiProductCandidate): Boolean = (relativePriceDeviation(candidate) ?: 1.0) <= 0.20

    // Candidates sort by score, then price bucket, then deviation. Without a recognized price
    // every bucket and deviation is 0, so the order is by score alone.
    return products.asSequence()
        .map { product ->
            AiProductCandidate(
                product = product,
                score = scoreProductMatch(product, item),
                reason = buildAiCandidateReason(product)
            )
        }
        .sortedWith(
            compareBy<AiProductCandidate>(
                { -it.score },
                { priceBucket(it) },
                { priceDeviation(it) }
            )
        )
        .filterIndexed { index, candidate ->
            candidate.score >= 24 || isNearTarget(candidate) || index < 4
        }
        .take(4)
        .toList()
}

/**
 * Tries the phone first, and the first customer whose normalized phone equals the recognized one
 * wins outright, in repository order. Otherwise the best name-scored customer is returned only if
 * it passes the acceptance check below; a blank name with no phone match gives null.
 */
fun findMatchingCustomer(customerName: String?, customerPhone: String?): Customer? {
    val phoneKey = normalizePhoneForMatch(customerPhone)
    if (phoneKey.isNotBlank()) {
        CustomerRepository.getAllCustomers().firstOrNull { customer ->
            normalizePhoneForMatch(customer.phone) == phoneKey
        }?.let { return it }
    }

    val nameKey = normalizeAiMatchText(customerName)
    if (nameKey.isBlank()) return null

    // An exact normalized name scores 100 and containment in either direction scores 80; anything
    // else scores its similarity plus 12 for each recognized token found in the customer name.
    fun customerNameScore(customer: Customer): Int {
        val candidate = normalizeAiMatchText(customer.name)
        return when {
            candidate == nameKey -> 100
            candidate.isNotBlank() && (candidate.contains(nameKey) || nameKey.contains(candidate)) -> 80
            else -> {
                val tokenHits = tokenizeAiMatchText(customerName).count { token -> candidate.contains(token) }
                normalizedSimilarityScore(nameKey, candidate) + tokenHits * 12
            }
        }
    }

    return CustomerRepository.getAllCustomers()
        .maxByOrNull { customerNameScore(it) }
        ?.takeIf { customer ->
            val candidate = normalizeAiMatchText(customer.name)
            // Only the best-scoring customer is checked: it must match exactly, match by
            // containment, or reach a similarity of at least 70, and if it fails, no other
            // customer is tried.
            candidate == nameKey ||
                candidate.contains(nameKey) ||
                (candidate.isNotBlank() && nameKey.contains(candidate)) ||
                normalizedSimilarityScore(nameKey, candidate) >= 70
        }
}

fun findMatchingCustomer(customerName: String?): Customer? {
    return findMatchingCustomer(customerName = customerName, customerPhone = null)
}

/**
 * Settles which customer the order belongs to and writes the recognized details back, after first
 * storing the recognized address as a region. A selected customer is kept when it agrees with the
 * draft by matched id, normalized phone or normalized name. Otherwise the draft's matched customer
 * is used, then any selected customer, then a newly created one. Null comes back only when nothing
 * was selected, matched or recognized.
 */
fun upsertAiCustomer(
    context: Context,
    draft: AiResolvedOrderDraft,
    selectedCustomer: Customer?
): Customer? {
    val recognizedName = draft.customerName?.trim().orEmpty()
    val recognizedPhone = draft.customerPhone?.trim().orEmpty()
    val recognizedAddress = draft.customerAddress?.trim().orEmpty()
    val normalizedPhone = normalizePhoneForMatch(recognizedPhone)

    if (recognizedAddress.isNotBlank()) {
        RegionRepository.addRegion(context, recognizedAddress)
    }

    val existingCustomer = when {
        selectedCustomer != null &&
            (selectedCustomer.id == draft.matchedCustomer?.id ||
                normalizedPhone.isNotBlank() && normalizePhoneForMatch(selectedCustomer.phone) == normalizedPhone ||
                recognizedName.isNotBlank() && normalizeAiMatchText(selectedCustomer.name) == normalizeAiMatchText(recognizedName)) -> {
            selectedCustomer
        }

        draft.matchedCustomer != null -> draft.matchedCustomer
        selectedCustomer != null -> selectedCustomer
        // A new customer is named after the recognized name, or else the phone, or else a fixed
        // placeholder.
        recognizedName.isBlank() && normalizedPhone.isBlank() && recognizedAddress.isBlank() -> null
        else -> CustomerRepository.createCustomer(
            name = recognizedName.ifBlank { recognizedPhone.ifBlank { "AI识别客户" } },
            phone = recognizedPhone,
            address = recognizedAddress
        )
    } ?: return null

    // Existing data wins. The name is filled only when it is blank, and the phone is replaced only
    // when it is blank or equal after normalization, so "555 010" is rewritten as the recognized
    // "555010". Addresses merge through mergeRecognizedAddress.
    val updatedCustomer = existingCustomer.copy(
        name = when {
            existingCustomer.name.isBlank() && recognizedName.isBlank() -> existingCustomer.name
            existingCustomer.name.isBlank() -> recognizedName
            else -> existingCustomer.name
        },
        phone = when {
            recognizedPhone.isBlank() -> existingCustomer.phone
            existingCustomer.phone.isBlank() -> recognizedPhone
            normalizePhoneForMatch(existingCustomer.phone) == normalizedPhone -> recognizedPhone
            else -> existingCustomer.phone
        },
        address = mergeRecognizedAddress(existingCustomer.address, recognizedAddress)
    )

    // The repository is written only when the copied customer differs from the original, so an
    // unchanged customer causes no update.
    if (updatedCustomer != existingCustomer) {
        CustomerRepository.updateCustomer(updatedCustomer)
    }
    return updatedCustomer
}

/**
 * Attaches the source image to the order as a single paper receipt; without a non-blank image URL,
 * the result is an empty list.
 */
fun buildAiPaperReceipts(
    orderId: String,
    createdAt: Long,
    appliedAiOrderContext: AppliedAiOrderContext?
): List<PaperReceipt> {
    val sourceImageUrl = appliedAiOrderContext?.sourceImageUrl?.trim().orEmpty()
    if (sourceImageUrl.isBlank()) return emptyList()
    return listOf(
        PaperReceipt(
            photoUri = sourceImageUrl,
            uploadDate = createdAt,
            description = "AI识别手写单",
            orderId = orderId
        )
    )
}

fun resolveAiOrderDraft(
    result: SparkImageRecognitionService.OrderRecognitionResult,
    products: List<Product>
): AiResolvedOrderDraft {
    val rawItems = result.items.map { item ->
        val candidateProducts = buildAiProductCandidates(products, item)
        // A product is auto-matched only from a score of 42. The first candidate has the highest
        // score, with price closeness breaking ties.
        val bestCandidate = candidateProducts.firstOrNull()?.takeIf { it.score >= 42 }
        buildResolvedAiLine(
            item = item,
            matchedProduct = bestCandidate?.product,
            matchScore = bestCandidate?.score ?: 0,
            candidateProducts = candidateProducts
        )
    }
    // Merging runs before reconciliation, so duplicates are summed first, and the merge hint lets
    // a merged line absorb the difference to the total.
    val items = reconcileDraftTotals(
        items = mergeDuplicateDraftLines(rawItems),
        totalAmount = result.totalAmount
    )

    // The draft total prefers the recognized total and falls back to the sum of the line amounts,
    // which gives null when that sum is not positive.
    return AiResolvedOrderDraft(
        customerName = result.customerName,
        customerPhone = result.customerPhone,
        customerAddress = result.customerAddress,
        matchedCustomer = findMatchingCustomer(result.customerName, result.customerPhone),
        items = items,
        totalAmount = roundAiMoney(result.totalAmount) ?: roundAiMoney(items.sumOf { it.amount ?: 0.0 }),
        orderDateText = result.orderDateText,
        orderTimeMillis = result.orderTimeMillis,
        note = result.note,
        sourceText = result.rawText,
        sourceImageUrl = result.sourceImageUrl
    )
}

/**
 * Switches a line to a product the user picked from its candidates. Recognized numbers are kept
 * wherever they exist, and the candidate's catalog price applies only when the line has neither a
 * price nor a subtotal with a positive quantity. A missing quantity then comes from subtotal over
 * price, and a missing subtotal from price times quantity.
 */
fun applyAiCandidateSelection(
    line: AiResolvedOrderLine,
    candidate: AiProductCandidate
): AiResolvedOrderLine {
    val unitPrice = roundAiMoney(
        line.price
            ?: line.amount?.let { amount ->
                line.quantity?.takeIf { it > 0.0 }?.let { amount / it }
            }
            ?: candidate.product.price
    )
    val quantity = roundAiQuantity(
        line.quantity ?: if (unitPrice != null && unitPrice > 0.0) line.amount?.div(unitPrice) else null
    )
    val amount = roundAiMoney(
        line.amount ?: if (unitPrice != null && quantity != null) unitPrice * quantity else null
    )

    return line.copy(
        unit = candidate.product.unit.takeIf { it.isNotBlank() } ?: line.unit,
        quantity = quantity ?: line.quantity,
        price = unitPrice,
        amount = amount ?: line.amount,
        resolutionHint = mergeAiHints(line.resolutionHint, "已改为候选商品"),
        matchedProduct = candidate.product,
        matchScore = candidate.score,
        candidateProducts = line.candidateProducts
    )
}

/**
 * Converts draft lines into cart entries of product, unit price and whole quantity, and also
 * counts the lines whose quantity had to be rounded. Unmatched lines are dropped unless temporary
 * products are allowed.
 */
fun buildAiCartEntries(
    lines: List<AiResolvedOrderLine>,
    allowTemporaryNonStock: Boolean = false
): Pair<List<Triple<Product, Double, Int>>, Int> {
    val entries = mutableListOf<Triple<Product, Double, Int>>()
    var integerizedCount = 0
    val groups = linkedMapOf<String, MutableList<AiResolvedOrderLine>>()

    lines.forEach { sourceLine ->
        // Unmatched lines are only kept as temporary products that stay out of stock
        val product = sourceLine.matchedProduct ?: run {
            if (!allowTemporaryNonStock) return@forEach
            // Each temporary product gets a fresh random id, so unmatched lines never group
            // together. It has zero stock and the OTHER category, and its price is 0.0 when none
            // can be derived.
            Product(
                id = "$TEMP_RECEIPT_PRODUCT_PREFIX${UUID.randomUUID()}",
                name = sourceLine.sourceName.ifBlank { "未命名临时商品" },
                description = "票据开单临时商品，不参与库存",
                price = effectiveAiLinePrice(sourceLine) ?: 0.0,
                unit = sourceLine.unit?.takeIf { it.isNotBlank() } ?: "件",
                category = ProductCategory.OTHER,
                stock = 0
            )
        }
        val line = if (sourceLine.matchedProduct == null) sourceLine.copy(matchedProduct = product) else sourceLine
        val price = effectiveAiLinePrice(line)
        // Lines group by product id plus the price formatted to two decimals with Locale.US, so
        // the same product at prices that differ by a cent or more gives separate entries.
        val key = "${product.id}|${String.format(Locale.US, "%.2f", price ?: product.price)}"
        groups.getOrPut(key) { mutableListOf() }.add(line)
    }

    groups.values.forEach { groupedLines ->
        val baseProduct = groupedLines.first().matchedProduct ?: return@forEach
        var totalQuantity = 0
        var totalAmount = 0.0
        var effectivePrice = baseProduct.price

        // Quantities become whole numbers of at least one: null counts as 1, 0.4 becomes 1 and 2.5
        // becomes 3, and each quantity that was not already whole is counted as integerized.
        groupedLines.forEach { line ->
            val rawQuantity = line.quantity ?: 1.0
            val roundedQuantity = rawQuantity.roundToInt().coerceAtLeast(1)
            if (abs(rawQuantity - roundedQuantity) > 0.0001) {
                integerizedCount += 1
            }
            totalQuantity += roundedQuantity
            // A recognized subtotal is kept as is, so rounding moves into the price: quantity 2.4
            // with subtotal 30 becomes 2 units at 15.0 each.
            val itemAmount = line.amount ?: line.price?.times(roundedQuantity.toDouble()) ?: baseProduct.price * roundedQuantity
            totalAmount += itemAmount
            val unitPrice = if (roundedQuantity > 0 && line.amount != null) line.amount / roundedQuantity.toDouble() else line.price
            if (unitPrice != null) {
                effectivePrice = unitPrice
            }
        }

        // Each line contributes at least one unit, so the final price is the group's total amount
        // over its total quantity: lines of 2 units for 25 and 3 units for 37.5 become one entry
        // of 5 units at 12.5.
        val qtyInt = totalQuantity.coerceAtLeast(1)
        if (totalQuantity > 0) {
            effectivePrice = totalAmount / totalQuantity.toDouble()
        }

        entries.add(
            Triple(
                baseProduct,
                effectivePrice,
                qtyInt
            )
        )
    }

    return entries to integerizedCount
}

/**
 * Adds entries to an existing cart. An addition merges into the first entry with the same product
 * id and a price within 0.01, summing the quantities and taking the quantity-weighted average
 * price: 2 at 10.0 plus 3 at 10.004 gives 5 at 10.0024. Additions with no such entry are appended,
 * and later additions can merge into them.
 */
fun mergeCartEntries(
    existing: List<Triple<Product, Double, Int>>,
    additions: List<Triple<Product, Double, Int>>
): List<Triple<Product, Double, Int>> {
    val merged = existing.toMutableList()
    additions.forEach { (product, price, quantity) ->
        val index = merged.indexOfFirst { item ->
            item.first.id == product.id && abs(item.second - price) < 0.01
        }
        if (index >= 0) {
            val old = merged[index]
            val newQty = old.third + quantity
            val totalAmount = old.third * old.second + quantity * price
            val finalPrice = if (newQty > 0) totalAmount / newQty.toDouble() else price
            merged[index] = Triple(old.first, finalPrice, newQty)
        } else {
            merged.add(Triple(product, price, quantity))
        }
    }
    return merged
}
