/*
 * Works the unit picker in ProductBasicInfoCard together with its unit manager: a unit is added in
 * the manager, picked from the menu, then renamed while selected. Units are stored in
 * SpecificationManager, and the selected unit lives in test state that onUnitChange updates. Each
 * check looks at one or both of these. openUnitMenu reopens the menu before each step.
 */
package com.caldaria.merchant.ui.components.product

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyChild
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.caldaria.merchant.data.repository.SpecificationManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UnitManagerDialogTest {
    @get:Rule
    val compose = createComposeRule()

    @Test
    fun unitAddedInTheManagerCanBePickedForTheProduct() {
        // The unit menu and the manager list both read SpecificationManager's stored units.
        var unit by mutableStateOf("袋")
        compose.setContent {
            ProductBasicInfoCard(name = "", onNameChange = {}, unit = unit, onUnitChange = { unit = it }, cardBorderColor = Color.LightGray)
        }
        // Finds the unit field by its exact editable text, read from unit at each call, so the
        // helper still finds the field after the selected unit changes.
        fun openUnitMenu() = compose.onNode(SemanticsMatcher.expectValue(SemanticsProperties.EditableText, AnnotatedString(unit))).performSemanticsAction(SemanticsActions.OnClick)
        openUnitMenu()
        // Clicking this menu entry brings up the manager, whose 新增单位 field is typed into next.
        compose.onNodeWithText("auto_l10n_5b579539ca6a").performSemanticsAction(SemanticsActions.OnClick)
        compose.onNode(hasSetTextAction() and hasText("新增单位")).performTextInput("亩")
        // The add control is the clickable node inside the 新增单位 field's subtree.
        compose.onNode(hasClickAction() and hasAnyAncestor(hasSetTextAction() and hasText("新增单位"))).performClick()

        // The new unit must be stored in SpecificationManager, not only held by the dialog, and
        // the manager's list must show it.
        assertTrue("亩" in SpecificationManager.getUnits())
        compose.onNodeWithText("亩").assertExists()
        // Clicked before the menu is opened again to pick the new unit.
        compose.onNodeWithText("auto_l10n_634f0dae4830").performClick()

        openUnitMenu()
        compose.onNodeWithText("亩").performSemanticsAction(SemanticsActions.OnClick)
        assertEquals("亩", unit)

        // Renaming the selected unit moves the product onto the new name.
        openUnitMenu()
        compose.onNodeWithText("auto_l10n_5b579539ca6a").performSemanticsAction(SemanticsActions.OnClick)
        // Takes the first clickable sibling of the plain 亩 text in the manager's list, the row
        // control the rename starts from.
        compose.onAllNodes(hasClickAction() and hasParent(hasAnyChild(hasText("亩") and !hasClickAction())))[0].performSemanticsAction(SemanticsActions.OnClick)
        // The rename field is prefilled with the current name, so it is matched by 亩 and replaced
        // with 亩地.
        compose.onNode(hasSetTextAction() and hasText("亩")).performTextReplacement("亩地")
        compose.onNodeWithText("auto_l10n_18800b85f91d").performClick()
        assertEquals("亩地", unit)
        // Only one stored unit starts with 亩 afterwards: the rename replaces the entry rather than
        // adding a second one, and the product's unit follows it.
        assertEquals(listOf("亩地"), SpecificationManager.getUnits().filter { it.startsWith("亩") })
    }
}
