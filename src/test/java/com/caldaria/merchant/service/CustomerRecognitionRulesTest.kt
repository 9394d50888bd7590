/*
 * Exercises the customer rules behind recognition import: phone normalisation, the three duplicate
 * kinds checked against an existing list, and reading drafts from a model's chat-style JSON reply
 * or from plain text lines. The existing list holds one live customer with a phone, one without,
 * and one deleted, so each duplicate kind and the deleted case can be hit.
 */
package com.caldaria.merchant.service

import com.caldaria.merchant.data.model.Customer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class CustomerRecognitionRulesTest {
    private val existing = listOf(
        Customer(id = "c1", name = "张三", phone = "13800138000", address = "东村一组"),
        Customer(id = "c2", name = "李四", phone = "", address = "西村"),
        Customer(id = "c3", name = "王五", phone = "13900139000", address = "南村", isDeleted = true),
    )

    @Test
    fun duplicatesAreToldApartByPhoneThenNameAndAddress() {
        // The +86 country code, spaces and hyphens are dropped, leaving the 11-digit number.
        assertEquals("13800138000", normalizeCustomerPhone("+86 138-0013-8000"))
        assertEquals(CustomerDuplicateKind.EXACT, findCustomerDuplicateKind("张三", "+86 138 0013 8000", "", existing))
        assertEquals(CustomerDuplicateKind.PHONE, findCustomerDuplicateKind("张小三", "13800138000", "", existing))
        // The address is trimmed before comparing, so the padded spaces still match.
        assertEquals(CustomerDuplicateKind.NAME_ADDRESS, findCustomerDuplicateKind("李四", "", " 西村 ", existing))
        // A deleted customer and a name alone match nothing.
        assertNull(findCustomerDuplicateKind("王五", "13900139000", "南村", existing))
        assertNull(findCustomerDuplicateKind("李四", "", "", existing))
    }

    @Test
    fun recognisedListsAreReadFromTheModelOrFromRawLines() {
        // The drafts sit inside a fenced json block in the message content, which the parser has
        // to see through; the name is trimmed and the phone's leading 86 and spaces are removed.
        val content = "```json\n" + JSONObject().put(
            "customers",
            JSONArray().put(JSONObject().put("name", " 赵六 ").put("phone", "86 137 0000 1111").put("address", "北村"))
        ) + "\n```"
        val modelResponse = JSONObject().put(
            "choices",
            JSONArray().put(JSONObject().put("message", JSONObject().put("content", content)))
        ).toString()
        assertEquals(
            listOf(RecognizedCustomerDraft("赵六", "13700001111", "北村", "")),
            parseCustomerModelResponse(modelResponse)
        )
        assertEquals(emptyList<RecognizedCustomerDraft>(), parseCustomerModelResponse(""))

        assertEquals(
            listOf(RecognizedCustomerDraft("孙七", "13600002222", "东村三组", "")),
            parseCustomerRawText("客户名单\n孙七：136-0000-2222，东村三组\n")
        )
    }
}
