/*
 * Runs image recognition on the chosen product photo and copies whatever fields come back into the
 * add-product form's Compose state holders, which the caller passes in and this function writes in
 * place. Recognized category and spec text are matched against the caller's option lists, with a
 * fallback to a custom spec entry; seed subcategories and units are also registered with their
 * managers. For pesticides, when the API is configured, catalog candidates are fetched as well.
 * Success and failure are reported by toast, and the busy flag is cleared on every path.
 */
package com.caldaria.merchant.ui.screens

import android.net.Uri
import android.widget.Toast
import com.caldaria.merchant.R
import com.caldaria.merchant.data.api.ApiConfig
import com.caldaria.merchant.data.api.PesticideCatalogService
import com.caldaria.merchant.data.model.ProductCategory
import com.caldaria.merchant.data.repository.SeedSubcategoryManager
import com.caldaria.merchant.service.SparkImageRecognitionService

internal suspend fun runProductImageRecognition(
    context: android.content.Context,
    categoryMap: Map<String, ProductCategory>,
    labelPesticide: String,
    imageUri: androidx.compose.runtime.MutableState<Uri?>,
    name: androidx.compose.runtime.MutableState<String>,
    categoryOptions: List<String>,
    selectedCategory: androidx.compose.runtime.MutableState<String>,
    categoryIndex: androidx.compose.runtime.MutableState<Int>,
    fertilizerSpecOptions: List<String>,
    seedSpecOptions: List<String>,
    pesticideSpecOptions: List<String>,
    filmSpecOptions: List<String>,
    otherSpecOptions: List<String>,
    customSpecLabel: String,
    selectedSpec: androidx.compose.runtime.MutableState<String>,
    customSpecInput: androidx.compose.runtime.MutableState<String>,
    nutrientN: androidx.compose.runtime.MutableState<String>,
    nutrientP: androidx.compose.runtime.MutableState<String>,
    nutrientK: androidx.compose.runtime.MutableState<String>,
    description: androidx.compose.runtime.MutableState<String>,
    seedSubcategoryVersion: androidx.compose.runtime.MutableIntState,
    seedSubcategory: androidx.compose.runtime.MutableState<String>,
    weight: androidx.compose.runtime.MutableState<String>,
    brand: androidx.compose.runtime.MutableState<String>,
    registrationNumber: androidx.compose.runtime.MutableState<String>,
    unit: androidx.compose.runtime.MutableState<String>,
    catalogCandidates: androidx.compose.runtime.MutableState<List<com.caldaria.merchant.data.api.PesticideCatalogCandidate>>,
    recognitionError: androidx.compose.runtime.MutableState<String?>,
    isRecognizing: androidx.compose.runtime.MutableState<Boolean>
) {
    try {
        val sourceUri = imageUri.value
        // A null image URI makes !! throw, which the catch block reports like any other failure.
        val result = SparkImageRecognitionService.recognizeProductImage(context, sourceUri!!)

        // Each field below is overwritten only when recognition returned a value, so nulls leave
        // the user's existing input untouched.
        if (result.success) {
            result.productName?.let { name.value = it }

            // Auto-select category if recognized
            result.category?.let { recognizedCat ->
                val matched = categoryOptions.firstOrNull { option ->
                    option.contains(recognizedCat) || recognizedCat.contains(option.replace("类", ""))
                }
                if (matched != null) {
                    selectedCategory.value = matched
                    val index = categoryOptions.indexOf(matched)
                    if (index >= 0) categoryIndex.value = index
                }
            }

            // Auto-select specification
            // First try exact match, then fuzzy match (extract numbers from both)
            result.specification?.let { recognizedSpec ->
                val cat = categoryMap[selectedCategory.value] ?: ProductCategory.OTHER
                val specList = when (cat) {
                    ProductCategory.FERTILIZER -> fertilizerSpecOptions
                    ProductCategory.SEED -> seedSpecOptions
                    ProductCategory.PESTICIDE -> pesticideSpecOptions
                    ProductCategory.TOOL -> filmSpecOptions
                    else -> otherSpecOptions
                }
                // Exact match
                val exactMatch = specList.firstOrNull { it.equals(recognizedSpec, ignoreCase = true) && it != customSpecLabel }
                // Fuzzy match: extract numbers and compare (1年 → "1", 500ml → "500")
                val recognizedNum = recognizedSpec.replace(Regex("[^0-9]"), "")
                // The custom label is excluded so it is never chosen as a match; e.g. recognized
                // "25 KG/bag" misses exact matching, but its digits "25" equal those of "25kg".
                // Digits are concatenated, so "1kg×10" reduces to "110".
                val fuzzyMatch = if (exactMatch == null && recognizedNum.isNotBlank()) {
                    specList.firstOrNull { spec ->
                        spec != customSpecLabel && spec.replace(Regex("[^0-9]"), "") == recognizedNum
                    }
                } else null
                if (exactMatch != null) {
                    selectedSpec.value = exactMatch
                } else if (fuzzyMatch != null) {
                    selectedSpec.value = fuzzyMatch
                } else {
                    // With no match, the spec switches to the custom entry and the raw recognized
                    // text fills its input.
                    selectedSpec.value = customSpecLabel
                    customSpecInput.value = recognizedSpec
                }
            }

            result.nutrientN?.let { nutrientN.value = it }
            result.nutrientP?.let { nutrientP.value = it }
            result.nutrientK?.let { nutrientK.value = it }
            result.description?.let { description.value = it }

            // Seed subcategory from AI recognition
            val currentCatType = categoryMap[selectedCategory.value] ?: ProductCategory.OTHER
            if (currentCatType == ProductCategory.SEED) {
                SeedSubcategoryManager.resolveRecognized(
                    result.seedSubcategory,
                    result.productName,
                    result.description
                )?.let { subcategory ->
                    if (SeedSubcategoryManager.add(subcategory)) seedSubcategoryVersion.intValue += 1
                    seedSubcategory.value = subcategory
                }
            }

            result.weight?.let { weight.value = it }

            // Brand
            result.brand?.let { brand.value = it }

            // Registration number
            result.registrationNumber?.let { registrationNumber.value = it }

            // Unit (单位): save to SpecificationManager and set field
            result.unit?.let { recognizedUnit ->
                com.caldaria.merchant.data.repository.SpecificationManager.addUnit(recognizedUnit)
                unit.value = recognizedUnit
            }

            // Pesticide catalog matching (农药目录匹配)
            if (ApiConfig.isConfigured()) {
                // Either test suffices: the recognized category text containing "农药" or the
                // selected label equaling labelPesticide.
                val isPesticide = result.category?.contains("农药") == true ||
                    selectedCategory.value == labelPesticide
                if (isPesticide) {
                    val catalogResult = PesticideCatalogService.match(
                        registrationNumber = result.registrationNumber,
                        productName = result.productName,
                        brand = result.brand
                    )
                    catalogResult.onSuccess { candidates ->
                        catalogCandidates.value = candidates
                    }
                    // Silently fail - catalog matching is best-effort
                }
            }

            Toast.makeText(context, context.getString(R.string.add_product_ai_success), Toast.LENGTH_SHORT).show()
        } else {
            // On a reported failure the error message may be null; the toast then substitutes an
            // empty string.
            recognitionError.value = result.errorMessage
            Toast.makeText(context, context.getString(R.string.add_product_ai_fail, result.errorMessage ?: ""), Toast.LENGTH_LONG).show()
        }
    } catch (e: Exception) {
        recognitionError.value = e.message
        Toast.makeText(context, context.getString(R.string.add_product_ai_error, e.message ?: ""), Toast.LENGTH_LONG).show()
    } finally {
        // Runs after success, failure or exception alike, so this function never leaves the busy
        // flag set.
        isRecognizing.value = false
    }
}
