/*
 * Hosts ProductSpecCard with the form's category, spec and weight held in Compose state, so each
 * callback the card fires updates the state and the card recomposes from it. Only the category,
 * spec and weight callbacks are wired; every other field gets a constant and a no-op. The test
 * switches category through the dropdown and watches the pesticide subcategory field appear. It
 * then checks how typed spec text and typed weights become the values the form stores.
 */
package com.caldaria.merchant.ui.components.product

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import com.caldaria.merchant.data.model.ProductCategory
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ProductSpecCardTest {
    @get:Rule
    val compose = createComposeRule()

    @Test
    fun categoryMenuSwitchesTheCardAndTypedSpecsAndWeightsAreStoredAsTheFormReadsThem() {
        // Display labels map to ProductCategory. The keys are the menu options, and
        // currentCategory is looked up from the selected label on every recomposition with
        // getValue, which throws for a label missing from this map.
        val categories = mapOf("化肥" to ProductCategory.FERTILIZER, "农药" to ProductCategory.PESTICIDE)
        // The form's state, which the card reports into through its callbacks.
        var category by mutableStateOf("化肥")
        // Open and closed flags for the two menus, fed back into the card so its expanded
        // callbacks actually open them.
        var categoryOpen by mutableStateOf(false)
        var spec by mutableStateOf("")
        var specOpen by mutableStateOf(false)
        var weight by mutableStateOf("")
        compose.setContent {
            ProductSpecCard(
                selectedCategory = category, onCategoryChange = { category = it }, categoryOptions = categories.keys.toList(),
                expandedCategory = categoryOpen, onExpandedCategoryChange = { categoryOpen = it },
                categoryIconMap = emptyMap(), categoryMap = categories,
                pesticideSubcategory = null, onPesticideSubcategoryChange = {}, pesticideSubcategoryExpanded = false,
                onPesticideSubcategoryExpandedChange = {}, seedSubcategory = null, onSeedSubcategoryChange = {},
                seedSubcategoryOptions = emptyList(), seedSubcategoryExpanded = false, onSeedSubcategoryExpandedChange = {},
                onAddSeedSubcategory = {}, stock = "0", onStockChange = {}, lowStockThreshold = "", onLowStockThresholdChange = {},
                criticalStockThreshold = "", onCriticalStockThresholdChange = {}, nutrientN = "", onNutrientNChange = {},
                nutrientP = "", onNutrientPChange = {}, nutrientK = "", onNutrientKChange = {}, growthCycle = "",
                onGrowthCycleChange = {}, accumulatedTemperature = "", onAccumulatedTemperatureChange = {},
                weight = weight, onWeightChange = { weight = it }, selectedSpec = spec, onSpecChange = { spec = it },
                specOptions = listOf("40kg/袋", "自定义: 20kg/桶"), expandedSpec = specOpen, onExpandedSpecChange = { specOpen = it },
                customSpecLabel = "自定义", customSpecInput = "", onShowCustomSpecDialog = {}, onManageSpecifications = {},
                packageSpecification = "", onPackageSpecificationChange = {}, packageSpecOptions = emptyList(),
                onShowCustomPackageSpecDialog = {}, onManagePackageSpecifications = {},
                cardBorderColor = Color.LightGray, currentCategory = categories.getValue(category)
            )
        }
        // Before the switch, the pesticide-only subcategory field must not be present.
        compose.onNodeWithText("农药类别").assertDoesNotExist()
        // Excluding editable nodes leaves a single non-editable node showing the current category.
        // Invoking OnClick through semantics opens the menu without a touch gesture.
        compose.onNode(hasText("化肥") and !hasSetTextAction()).performSemanticsAction(SemanticsActions.OnClick)
        // Choosing the menu item fires onCategoryChange with the label, which is stored as is and
        // re-derives currentCategory.
        compose.onNodeWithText("农药").performSemanticsAction(SemanticsActions.OnClick)
        assertEquals("农药", category)
        compose.onNodeWithText("农药类别").assertExists()

        // Typed text is kept as a custom spec, "无" clears it, and a stored custom option is picked whole.
        val specField = hasSetTextAction() and hasText("规格")
        // Text typed into the spec field comes back with the custom label and a colon and space in
        // front: 500ml becomes 自定义: 500ml.
        compose.onNode(specField).performTextReplacement("500ml")
        assertEquals("自定义: 500ml", spec)
        // The word 无 clears the spec to an empty string instead of becoming a custom spec.
        compose.onNode(specField).performTextReplacement("无")
        assertEquals("", spec)
        // The stored option 自定义: 20kg/桶 is listed as just 20kg/桶, since the exact-text lookup
        // finds that. Choosing it returns the full option string unchanged.
        compose.onNode(specField).performSemanticsAction(SemanticsActions.OnClick)
        compose.onNodeWithText("20kg/桶").performSemanticsAction(SemanticsActions.OnClick)
        assertEquals("自定义: 20kg/桶", spec)

        // The weight keeps digits and one point; a second point drops the edit.
        val weightField = hasSetTextAction() and hasText("单件重量")
        // 12.5kg reports 12.5: the letters go and the digits and point stay.
        compose.onNode(weightField).performTextReplacement("12.5kg")
        assertEquals("12.5", weight)
        // After the rejected edit, weight still holds 12.5 from the previous step.
        compose.onNode(weightField).performTextReplacement("1.2.5")
        assertEquals("12.5", weight)
    }
}
