/*
 * Drives the two customer dialogs with a Compose test rule: creating a customer from the selection
 * dialog, and editing an existing one. Both must refuse to save without a name, showing the
 * empty-name message and leaving their callback uncalled. After a name is entered, the edit dialog
 * must pass back a customer that keeps untouched fields such as the phone.
 */
package com.caldaria.merchant.ui.components

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.caldaria.merchant.FakeAndroidKeyStore
import com.caldaria.merchant.data.model.Customer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CustomerDialogsTest {
    @get:Rule
    val compose = createComposeRule()

    @Test
    fun newCustomerFromTheSelectionDialogNeedsAName() {
        // The selection dialog reads the signed-in shop through AuthRepository, whose store uses the key store.
        FakeAndroidKeyStore.install()
        // Stays null unless onCustomerSelected fires, so it also proves that nothing was saved.
        var selected: Customer? = null
        compose.setContent { CustomerSelectionDialog(onDismiss = {}, onCustomerSelected = { selected = it }) }

        compose.onNodeWithText("新建客户").performSemanticsAction(SemanticsActions.OnClick)
        compose.onNodeWithText("保存").performSemanticsAction(SemanticsActions.OnClick)

        compose.onNodeWithText("客户名称不能为空").assertExists()
        assertNull(selected)
    }

    @Test
    fun editRefusesAnEmptyNameThenSaves() {
        val customer = Customer(id = "c1", name = "王大田", phone = "13876543210", address = "前进牧场100号")
        var saved: Customer? = null
        compose.setContent { EditCustomerDialog(customer = customer, onDismiss = {}, onCustomerUpdated = { saved = it }) }

        // Clearing the pre-filled name is what puts the dialog into its empty-name state.
        compose.onNode(hasSetTextAction() and hasText("王大田")).performTextClearance()
        compose.onNodeWithText("保存").performSemanticsAction(SemanticsActions.OnClick)
        compose.onNodeWithText("客户名称不能为空").assertExists()
        assertNull(saved)

        // Once cleared, the field is found by its label text instead, since the old name is no
        // longer there to match.
        compose.onNode(hasSetTextAction() and hasText("客户名称", substring = true)).performTextInput("李四")
        compose.onNodeWithText("保存").performSemanticsAction(SemanticsActions.OnClick)
        assertEquals("李四", saved?.name)
        assertEquals("13876543210", saved?.phone)
    }
}
