package com.caldaria.merchant.ui.screens

import com.caldaria.merchant.AppScreen
import com.caldaria.merchant.TestApp
import com.caldaria.merchant.data.model.Customer
import com.caldaria.merchant.data.model.Order
import com.caldaria.merchant.data.model.OrderItem
import com.caldaria.merchant.data.model.OrderRepository
import com.caldaria.merchant.data.model.OrderStatus
import com.caldaria.merchant.data.repository.CustomerRepository
import com.caldaria.merchant.stubserver.StubServer
import com.caldaria.merchant.ui.screens.SignedInRoutes.clickDescribed
import com.caldaria.merchant.ui.screens.SignedInRoutes.open
import com.caldaria.merchant.ui.screens.SignedInRoutes.pulledItem
import com.caldaria.merchant.ui.screens.SignedInRoutes.waitUntil
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Customer jobs from the customer routes, signed in against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w392dp-h1400dp-xhdpi")
class CustomerJobsTest {
    private lateinit var server: StubServer

    @Before
    fun signIn() {
        TestApp.start()
        server = StubServer().start(0)
        runBlocking { TestApp.signIn(server, "13800000162") }
    }

    @After
    fun stop() {
        SignedInRoutes.close()
        TestApp.stop()
        server.stop()
    }

    @Test
    fun aCustomerIsAddedOnlyWithANameThenEditedAndDeletedOnTheServer() {
        val activity = open("customers")
        AppScreen.click(activity, "新增客户")
        AppScreen.click(activity, "保存")
        AppScreen.waitFor(activity, "客户名称不能为空")
        AppScreen.type(activity, "客户姓名", "王大田")
        AppScreen.type(activity, "联系电话", "13900000001")
        AppScreen.type(activity, "地址", "前进村")
        AppScreen.click(activity, "保存")
        waitUntil(activity) { CustomerRepository.getAllCustomers().any { it.name == "王大田" } }
        val id = CustomerRepository.getAllCustomers().single().id
        waitUntil(activity) { pulledItem(server, "customers", id) != null }

        AppScreen.waitFor(activity, "王大田")
        clickDescribed(activity, "编辑")
        AppScreen.type(activity, "客户姓名", "王大田二")
        AppScreen.click(activity, "保存修改")
        waitUntil(activity) { pulledItem(server, "customers", id)?.optString("name") == "王大田二" }

        clickDescribed(activity, "删除")
        AppScreen.click(activity, "删除")
        waitUntil(activity) { pulledItem(server, "customers", id)?.optBoolean("isDeleted") == true }
        assertTrue(CustomerRepository.getAllCustomers().none { it.id == id })
        assertEquals(null, CustomerRepository.getCustomerById(id))
    }

    @Test
    fun aCustomersDetailShowsTheirOrders() {
        val activity = open("customer_detail/c1") {
            CustomerRepository.addCustomer(Customer(id = "c1", name = "李小禾", phone = "13900000002", address = "红星村"))
            OrderRepository.addOrder(
                Order(
                    id = "o1", orderNumber = "DD001", customerId = "c1", customerName = "李小禾", customerPhone = "", address = "红星村",
                    items = listOf(OrderItem("o1-1", "p1", "复合肥", price = 150.0, quantity = 2.0, unit = "袋")),
                    totalAmount = 300.0, status = OrderStatus.PENDING, createdAt = System.currentTimeMillis()
                )
            )
        }
        AppScreen.waitFor(activity, "DD001")
        assertTrue(AppScreen.texts(activity).contains("¥300.00"))
    }

    @Test
    fun theListIsSearchedByNameOrPhone() {
        val activity = open("customer_list") {
            CustomerRepository.addCustomer(Customer(id = "c1", name = "王大田", phone = "13900000001", address = "前进村"), syncToCloud = false)
            CustomerRepository.addCustomer(Customer(id = "c2", name = "李小禾", phone = "13900000002", address = "红星村"), syncToCloud = false)
        }
        AppScreen.waitFor(activity, "李小禾")
        AppScreen.type(activity, "搜索客户姓名或电话", "0001")
        waitUntil(activity) { AppScreen.texts(activity).let { "王大田" in it && "李小禾" !in it } }
    }
}
