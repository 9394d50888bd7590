/*
 * Checks that a product's digit signature joins its number runs with underscores, and that match
 * scoring uses it to prefer the product whose numbers agree with a recognised order line.
 */
package com.caldaria.merchant.ui.components

import com.caldaria.merchant.data.model.Product
import com.caldaria.merchant.data.model.ProductCategory
import com.caldaria.merchant.service.SparkImageRecognitionService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ProductMatchingRulesTest {
    private fun product(id: String, name: String, spec: String) = Product(
        id = id, name = name, description = "", price = 150.0, unit = "袋",
        category = ProductCategory.FERTILIZER, stock = 10, specification = spec
    )

    @Test
    fun digitSignatureTellsApartProductsThatDifferOnlyInTheirNumbers() {
        assertEquals("15_15_15_50", digitSignature("NPK 15-15-15 50kg"))
        assertEquals("", digitSignature(null))

        val wanted = product("p1", "复合肥15-15-15", "50kg")
        val other = product("p2", "复合肥17-17-17", "50kg")
        val recognized = SparkImageRecognitionService.OrderRecognitionItem(productName = "复合肥 15-15-15", specification = "50kg")
        // The two names differ only in their nutrient numbers and the specifications are equal, so
        // the numbers are what separate the scores.
        assertTrue(scoreProductMatch(wanted, recognized) > scoreProductMatch(other, recognized))
    }
}
