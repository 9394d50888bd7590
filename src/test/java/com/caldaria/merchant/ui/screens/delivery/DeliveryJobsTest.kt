/*
 * Drives delivery batches and delivery tasks on their screens in a full app signed in to the stub
 * server. Before each test a pending order o1 is added locally with one batch, b1, and then
 * pushed. Each screen is shown through openOnOwnClock. The test finds nodes by walking Compose
 * semantics or through AppScreen, and answers pickers and TTS through Robolectric shadows. Results
 * are checked by polling the server's JSON with a private OkHttp client. Driver tests register a
 * second account, approve it as DELIVERY with the owner's token, and only then switch the app's
 * session to it.
 */
package com.caldaria.merchant.ui.screens.delivery

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.SystemClock
import android.speech.tts.TextToSpeech
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.navigation.compose.rememberNavController
import com.caldaria.merchant.AppScreen
import com.caldaria.merchant.TestApp
import com.caldaria.merchant.data.api.ApiConfig
import com.caldaria.merchant.data.api.ApiSyncService
import com.caldaria.merchant.data.model.DeliveryBatch
import com.caldaria.merchant.data.model.DeliveryStatus
import com.caldaria.merchant.data.model.DeliveryTask
import com.caldaria.merchant.data.model.Order
import com.caldaria.merchant.data.model.OrderItem
import com.caldaria.merchant.data.model.OrderRepository
import com.caldaria.merchant.data.model.OrderStatus
import com.caldaria.merchant.data.model.TaskStatus
import com.caldaria.merchant.data.repository.DeliveryRepository
import com.caldaria.merchant.data.repository.DeliveryTaskRepository
import com.caldaria.merchant.di.AuthRepositoryEntryPoint
import com.caldaria.merchant.di.ShopMemberRepositoryEntryPoint
import com.caldaria.merchant.openOnOwnClock
import com.caldaria.merchant.stubserver.StubServer
import com.caldaria.merchant.ui.screens.task.CreateDeliveryTaskScreen
import com.caldaria.merchant.ui.screens.task.DeliveryTaskDetailScreen
import com.caldaria.merchant.ui.screens.task.DeliveryTaskViewModel
import com.caldaria.merchant.ui.screens.task.DeliveryTasksScreen
import com.caldaria.merchant.ui.screens.task.DriverTaskScreen
import dagger.hilt.android.EntryPointAccessors
import com.caldaria.merchant.ui.util.LoadingWebView
import com.caldaria.merchant.ui.util.PrintFrameworkRecord
import java.io.File
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowToast

/** Delivery batch and task jobs from their screens in a signed-in app, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w392dp-h1600dp")
class DeliveryJobsTest {
    /**
     * Set by open; stop only tears it down when a test opened a screen.
     */
    private lateinit var activity: ComponentActivity
    private lateinit var server: StubServer
    /**
     * The shop of the signed-in owner; tasks and batch screens are built for it.
     */
    private lateinit var shopId: String

    /**
     * Declared Unit, so JUnit sees a void method whatever the runBlocking block's last call
     * returns.
     */
    @Before
    fun signIn(): Unit = runBlocking {
        // The server starts before the app, because sign-in talks to it.
        server = StubServer().start(0)
        TestApp.start()
        // Fails setup if the sign-in gives no current shop.
        shopId = TestApp.signIn(server, "13800000042").getCurrentShopId()!!
        // The order store outlives the test's application; an order left by an earlier test
        // would carry that test's shop.
        OrderRepository.clearAllOrders()
        // 10 bags at 150 each make the order total of 1500.
        val item = OrderItem("o1-1", "p1", "复合肥", price = 150.0, quantity = 10.0, unit = "袋")
        // Batch number 1 carries 4 of the 10 bags and starts PENDING.
        val batch = DeliveryBatch("b1", 1, "o1", listOf(item.copy(quantity = 4.0)), DeliveryStatus.PENDING, null, null, null, customerName = "王大田")
        OrderRepository.addOrder(Order(
            id = "o1", orderNumber = "DD001", customerName = "王大田", customerPhone = "13900000001", address = "前进村",
            items = listOf(item), totalAmount = 1500.0, status = OrderStatus.PENDING,
            createdAt = System.currentTimeMillis(), deliveryBatches = listOf(batch)
        ))
        // Stored locally only; the order sync below carries the batch to the server.
        DeliveryRepository.addDeliveryBatch(batch, syncToCloud = false)
        // Sends the order as built, with its batch, so the server knows o1 and b1 before any
        // screen opens.
        ApiSyncService.syncSingleOrder(OrderRepository.getOrderById("o1")!!, useOrderDataDirectly = true)
    }

    @After
    fun stop() {
        // The screen is taken down and its last dispatches run before Robolectric clears the main
        // looper: a dispatch cleared there stays pending in Compose's static main-thread dispatcher,
        // and no later screen in this JVM would take another state change.
        if (::activity.isInitialized) {
            // An empty view replaces the screen so its composition is disposed.
            activity.setContentView(View(activity))
            // Runs the dispatches that disposal queued, while the main looper still exists.
            AppScreen.settle()
        }
        // The app stops first, then the server it talks to.
        TestApp.stop()
        server.stop()
    }

    @Test
    fun batchDeliveredOnTheServerIsListedInTheDeliveryRecords() {
        // The callbacks do nothing; the test only watches the screen and the server.
        open { DeliveryBatchDetailScreen(shopId, "o1", "b1", {}, {}, { _, _ -> }, { _, _ -> }) }
        waitUntil { "更改状态" in texts() }
        click("更改状态")
        click("已配送")
        click("确定")
        // Both the server and the local repository must report DELIVERED.
        waitUntil { serverBatchStatus() == "DELIVERED" && DeliveryRepository.getDeliveryBatchById("b1")?.deliveryStatus == DeliveryStatus.DELIVERED }

        open { DeliveryRecordsScreen(rememberNavController()) }
        // The record shows the customer and the batch number.
        waitUntil { "王大田 · 第1批" in texts() }

        // The header's vehicle button (an icon alone) opens the vehicle management.
        fun composeRoot(view: View): ViewRootForTest? = view as? ViewRootForTest
            ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { composeRoot(group.getChildAt(it)) } }
        val root = composeRoot(activity.window.decorView)!!
        // Finds, depth-first, the first clickable node that has no description and whose children
        // carry neither text nor a description. The header's icon-only vehicle button must be the
        // first such node.
        fun unlabelled(node: SemanticsNode): SemanticsNode? =
            if (node.config.getOrNull(SemanticsActions.OnClick) != null && node.config.getOrNull(SemanticsProperties.ContentDescription) == null &&
                node.children.all { it.config.getOrNull(SemanticsProperties.Text) == null && it.config.getOrNull(SemanticsProperties.ContentDescription) == null }
            ) node else node.children.firstNotNullOfOrNull(::unlabelled)
        // Calls the click action directly, with no touch event.
        unlabelled(root.semanticsOwner.unmergedRootSemanticsNode)!!.config[SemanticsActions.OnClick].action!!.invoke()
        waitUntil { "添加车辆" in texts() }
    }

    @Test
    fun deliveringBeyondTheWarehouseStockGoesAheadOnceConfirmed() {
        // The batch leaves from a warehouse that holds none of its product.
        val warehouseId = post("/api/warehouses", JSONObject().put("name", "一号库"), ApiConfig.accessToken).getString("id")
        // Pushes p1 to the server, so the batch's product exists there.
        post("/api/sync/push", JSONObject().put("products", JSONArray().put(JSONObject().put("id", "p1").put("name", "复合肥"))), ApiConfig.accessToken)
        val order = OrderRepository.getOrderById("o1")!!
        val batches = order.deliveryBatches.map { it.copy(warehouseId = warehouseId) }
        // The order is synced again with its batch moved to that warehouse and a fresh updatedAt.
        runBlocking { ApiSyncService.syncSingleOrder(order.copy(deliveryBatches = batches, updatedAt = System.currentTimeMillis()), useOrderDataDirectly = true) }

        open { DeliveryBatchDetailScreen(shopId, "o1", "b1", {}, {}, { _, _ -> }, { _, _ -> }) }
        waitUntil { "更改状态" in texts() }
        click("更改状态")
        click("已配送")
        click("确定")
        // The server asks for a confirmation; once given, the update is sent again as confirmed.
        waitUntil { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        // The dialog is a platform AlertDialog, so its positive button is pressed through the
        // shadow.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The confirmed update is what finally marks the batch DELIVERED on the server.
        waitUntil { serverBatchStatus() == "DELIVERED" }
    }

    @Test
    fun aProofPhotoAndTheCustomersSignatureReachTheServer() {
        open { DeliveryBatchDetailScreen(shopId, "o1", "b1", {}, {}, { _, _ -> }, { _, _ -> }) }
        waitUntil { "相册" in texts() }
        // The gallery picker answers with a photo on the device.
        val photo = File(activity.cacheDir, "proof-3.jpg").apply { writeBytes(ByteArray(64) { it.toByte() }) }
        click("相册")
        // The gallery button started an activity for result; its intent is answered below.
        val picker = shadowOf(activity).nextStartedActivityForResult
        // Replies as if the user had picked the file.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        // The screen lists the first proof.
        waitUntil { "凭证 1" in texts() }

        // The customer signs with one stroke across the pad and submits.
        click("签名")
        waitUntil { "提交签名" in texts() }
        // The stroke is made of raw touch events, so the pad gets real motion.
        drawAcrossTheSignaturePad()
        click("提交签名")
        // The screen confirms the signature with the customer's name.
        waitUntil { "已签名: 王大田" in texts() }
        // Both images are uploaded and the batch on the server points at them.
        waitUntil { get("/api/orders?ids=o1").let { "order_media/delivery_proof_" in it && "order_media/customer_signature_b1" in it } }
    }

    @Test
    @Config(shadows = [LoadingWebView::class])
    fun theBatchsDeliveryNoteIsPrinted() {
        // Cleared first, so a page left by an earlier test cannot satisfy the wait.
        PrintFrameworkRecord.lastPage = ""
        open { DeliveryBatchDetailScreen(shopId, "o1", "b1", {}, {}, { _, _ -> }, { _, _ -> }) }
        waitUntil { "更改状态" in texts() }
        // The print action is an icon, found by its content description.
        clickDescribed("打印配送单")
        // Picks the A4 page size.
        click("A4")
        // The page handed to the system print service is this batch's delivery note.
        waitUntil { "复合肥" in PrintFrameworkRecord.lastPage && "王大田" in PrintFrameworkRecord.lastPage }
    }

    @Test
    fun taskIsCreatedFromAPendingOrderAndPublished() {
        createTaskFromThePendingOrder()
        click("立即发布")

        // A published task on the server whose JSON mentions o1 is enough.
        waitUntil { serverTasks().any { it.optString("status").equals("published", true) && it.toString().contains("o1") } }
    }

    @Test
    @Config(shadows = [LoadingWebView::class])
    fun taskIsCreatedFromAPendingOrderAndPrinted() {
        PrintFrameworkRecord.lastPage = ""
        createTaskFromThePendingOrder()
        // The print choice in the dialog that follows creation.
        click("打印")
        // The page handed to the system print service is the delivery note of the task's order.
        waitUntil { "复合肥" in PrintFrameworkRecord.lastPage && "王大田" in PrintFrameworkRecord.lastPage }
    }

    @Test
    fun taskIsAcceptedMovedOnAndCompletedFromItsDetail() {
        // The owner creates a published task with o1 and no driver.
        val task = runBlocking {
            DeliveryTaskRepository().createTask(DeliveryTask(shopId = shopId, status = TaskStatus.PUBLISHED, orderIds = listOf("o1"))).getOrThrow()
        }
        val viewModel = viewModel()
        open { DeliveryTaskDetailScreen(task.id, null, viewModel) }
        waitUntil { "接单" in texts() }
        click("接单")
        // Accepting must both set the status on the server and give the task a driver.
        waitUntil { serverTask(task.id).let { it.optString("status").equals("accepted", true) && it.optString("driver_id").isNotBlank() } }

        waitUntil { "更新状态" in texts() }
        click("更新状态")
        // The status option is labelled with the enum's name.
        click("IN_PROGRESS")
        waitUntil { serverTask(task.id).optString("status").equals("in_progress", true) }
        waitUntil { "更新状态" in texts() }
        click("更新状态")
        click("COMPLETED")
        // A completed task no longer offers a status update.
        waitUntil { serverTask(task.id).optString("status").equals("completed", true) && "更新状态" !in texts() }
    }

    @Test
    fun aDriverSeesTheTaskAssignedToThem() {
        // The task is already assigned to the driver when the screen opens.
        val task = signInAsDriverWithTask(TaskStatus.PUBLISHED)
        val viewModel = viewModel()
        open { DriverTaskScreen(null, viewModel) }
        // The server gives the task its order's customer and address.
        waitUntil { texts().any { it.contains(task.taskNumber) } && "王大田" in texts() && "前进村" in texts() }
    }

    @Test
    fun aDriverHearsTheirTaskUploadsAProofAndCompletesIt() {
        // The driver has accepted the task already.
        val task = signInAsDriverWithTask(TaskStatus.ACCEPTED)
        val viewModel = viewModel()
        open { DriverTaskScreen(null, viewModel) }
        waitUntil { texts().any { it.contains(task.taskNumber) } }
        // The screen's engine reports ready (Robolectric's engine never calls back by itself).
        val tts = ShadowTextToSpeech.getLastTextToSpeechInstance()!!
        shadowOf(tts).onInitListener.onInit(TextToSpeech.SUCCESS)
        AppScreen.settle()
        // Reads the task aloud once the engine reports it is ready.
        click("朗读")
        val spoken = shadowOf(tts).lastSpokenText
        // The spoken text must name the task number and the customer; it is the message if the
        // assertion fails.
        assertTrue(spoken, task.taskNumber in spoken && "王大田" in spoken)

        // The gallery picker answers with a photo.
        click("上传凭证")
        val picker = shadowOf(activity).nextStartedActivityForResult
        // A content Uri is enough here; the server check below only looks for the file name.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.parse("content://media/proof-1.jpg")))
        // The proof has reached the server and is counted on screen.
        waitUntil { serverTask(task.id).toString().contains("proof-1.jpg") && "查看凭证 (1)" in texts() }

        click("完成配送")
        // With a proof in place, completion reaches the server.
        waitUntil { serverTask(task.id).optString("status").equals("completed", true) }
    }

    @Test
    fun aDeliveryTheServerCannotCompleteStaysOpen() {
        val task = signInAsDriverWithTask(TaskStatus.ACCEPTED)
        val viewModel = viewModel()
        open { DriverTaskScreen(null, viewModel) }
        // Waits for the upload button, which an accepted task offers.
        waitUntil { "上传凭证" in texts() }
        click("上传凭证")
        val picker = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.parse("content://media/proof-5.jpg")))
        waitUntil { "查看凭证 (1)" in texts() }

        // Stopping the server makes the completion's network call fail.
        server.stop()
        // Toasts shown so far; a new one marks the failure.
        val toasts = ShadowToast.shownToastCount()
        click("完成配送")
        // Reads the view model's own copy of the task.
        fun status() = viewModel.uiState.value.tasks.single { it.id == task.id }.status
        // Ends on either a new toast or a local completion, so the assertion below decides which
        // one happened.
        waitUntil { ShadowToast.shownToastCount() > toasts || status() == TaskStatus.COMPLETED }
        // The task stays ACCEPTED locally.
        assertEquals(TaskStatus.ACCEPTED, status())
    }

    @Test
    fun aProofPhotoIsAddedOnTheTaskDetailAndRevoked() {
        val task = signInAsDriverWithTask(TaskStatus.ACCEPTED)
        val viewModel = viewModel()
        open { DeliveryTaskDetailScreen(task.id, null, viewModel) }
        // The upload buttons show once the signed-in member is known to be a driver.
        waitUntil { "相册" in texts() }
        // The gallery upload from the task's detail screen.
        click("相册")
        val picker = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.parse("content://media/proof-2.jpg")))
        // The proof has reached the server before the list is opened.
        waitUntil { serverTask(task.id).toString().contains("proof-2.jpg") }

        // The driver's list previews the proof and revokes it.
        open { DriverTaskScreen(null, viewModel) }
        waitUntil { "查看凭证 (1)" in texts() }
        click("查看凭证 (1)")
        // Lets the preview open before its delete control is searched for.
        AppScreen.settle()
        // The preview's control is found by the description in this resource string.
        clickDescribed(activity.getString(com.caldaria.merchant.R.string.auto_l10n_267eb6438a84))
        // The proof is gone both from the server and from the list's counter.
        waitUntil { !serverTask(task.id).toString().contains("proof-2.jpg") && "查看凭证 (1)" !in texts() }
    }

    @Test
    fun theMerchantsTaskListSortsTasksIntoItsTabs() {
        // One task for each of three tabs, all with o1.
        val tasks = listOf(TaskStatus.DRAFT, TaskStatus.ACCEPTED, TaskStatus.COMPLETED).map { status ->
            runBlocking { DeliveryTaskRepository().createTask(DeliveryTask(shopId = shopId, status = status, orderIds = listOf("o1"))).getOrThrow() }
        }
        val viewModel = viewModel()
        open { DeliveryTasksScreen(null, viewModel) }
        // Each card starts with its place and number ("1. T…"); each tab shows its one task.
        fun shown() = texts().filter { Regex("\\d+\\. T\\d+").matches(it) }.map { it.substringAfter(". ") }
        waitUntil { "待发布 (1)" in texts() && "配送中 (1)" in texts() && "已完成 (1)" in texts() }
        // The first tab is showing when the screen opens, and it lists only the draft task.
        assertEquals(listOf(tasks[0].taskNumber), shown())
        click("配送中 (1)")
        // The delivering tab lists only the accepted task.
        waitUntil { shown() == listOf(tasks[1].taskNumber) }
        click("已完成 (1)")
        // The done tab lists only the completed task.
        waitUntil { shown() == listOf(tasks[2].taskNumber) }
    }

    /** Creates a task from the pending order on its screen, up to the publish/print dialog. */
    private fun createTaskFromThePendingOrder() {
        val viewModel = viewModel()
        open { CreateDeliveryTaskScreen(null, viewModel) }
        // The pending orders come from the server; the picker lists what has arrived.
        waitUntil { viewModel.uiState.value.pendingOrders.isNotEmpty() }
        click("请选择待配送的订单")
        waitUntil { "#DD001" in texts() }
        // Selects the order by its order number.
        click("#DD001")
        click("确定 (已选 1 个)")
        click("创建配送任务")
        // Stops at the dialog that offers publishing or printing.
        waitUntil { "立即发布" in texts() }
    }

    /** A driver joins the shop, is approved as DELIVERY and signs in; the task is assigned to them. */
    private fun signInAsDriverWithTask(status: TaskStatus): DeliveryTask {
        // After this the app is signed in as the driver.
        val memberId = signInAsDriver()
        return runBlocking {
            // The task names the driver's member id, so it shows in the driver's own list.
            DeliveryTaskRepository().createTask(DeliveryTask(
                shopId = shopId, driverId = memberId, driverName = "李师傅",
                status = status, orderIds = listOf("o1")
            )).getOrThrow()
        }
    }

    /** A driver joins the shop with its invite code, the owner approves them as DELIVERY and they sign in; gives their member id. */
    private fun signInAsDriver(): String {
        // Read with the owner's token, which the app still holds at this point.
        val inviteCode = JSONObject(get("/api/shops/my")).getString("inviteCode")
        val phone = "13800000043"
        post("/api/auth/sms/send-register-code", JSONObject().put("phone", phone), null)
        // Registration uses the code the server recorded for this phone.
        post("/api/auth/register", JSONObject().put("email", "driver@shop.example").put("password", "secret123")
            .put("phone", phone).put("verifyCode", server.lastCode(phone)), null)
        // A login on its own gives the driver's token for the join call.
        val driverToken = post("/api/auth/login", JSONObject().put("email", "driver@shop.example").put("password", "secret123"), null)
            .getString("accessToken")
        // The join response's id is the member id returned at the end.
        val memberId = post("/api/shops/join", JSONObject().put("inviteCode", inviteCode).put("realName", "李师傅"), driverToken).getString("id")
        // put sends ApiConfig.accessToken, so the approval has to run while the app is still
        // signed in as the owner.
        put("/api/shops/members/$memberId/approve", JSONObject().put("role", "DELIVERY"))
        // The app's auth repository comes from Hilt, so the sign-out and sign-in below change the
        // app's session.
        val auth = EntryPointAccessors.fromApplication(TestApp.app, AuthRepositoryEntryPoint::class.java).authRepository()
        runBlocking {
            auth.logout()
            auth.loginWithEmail("driver@shop.example", "secret123").getOrThrow()
        }
        return memberId
    }

    /**
     * Built by hand with the app's Hilt repositories, so tests can read its uiState directly.
     */
    private fun viewModel() = DeliveryTaskViewModel(
        DeliveryTaskRepository(),
        EntryPointAccessors.fromApplication(TestApp.app, ShopMemberRepositoryEntryPoint::class.java).shopMemberRepository(),
        EntryPointAccessors.fromApplication(TestApp.app, AuthRepositoryEntryPoint::class.java).authRepository(),
        TestApp.app
    )

    /** Shows [content] on the main thread as the app does; endless animations wait instead of asking for frames for ever. */
    private fun open(content: @Composable () -> Unit) {
        // Each call replaces the activity that texts, click and stop use.
        activity = openOnOwnClock(content)
        AppScreen.settle()
    }

    /** Draws one stroke with touch input across the signature pad, which lies between its hint and its clear button. */
    private fun drawAcrossTheSignaturePad() {
        // Assumes the first root holds exactly one compose root; single() fails otherwise.
        val root = composeRoots(AppScreen.roots(activity).first()).single()
        fun bounds(text: String): Rect {
            fun find(node: SemanticsNode): SemanticsNode? =
                if (node.config.getOrNull(SemanticsProperties.Text)?.any { it.text == text } == true) node else node.children.firstNotNullOfOrNull(::find)
            return find(root.semanticsOwner.unmergedRootSemanticsNode)!!.boundsInRoot
        }
        // The vertical middle between the hint's bottom and the clear button's top is assumed to
        // lie inside the pad.
        val y = (bounds("请在此处签名").bottom + bounds("清除").top) / 2
        // Starts 20 px right of the hint's left edge.
        val x = bounds("请在此处签名").left + 20
        // Every event shares this down time, as one gesture.
        val down = SystemClock.uptimeMillis()
        fun touch(action: Int, step: Int) {
            // Each step is 16 ms later and 20 px further right, so ten steps cover 200 px in 160
            // ms.
            root.view.dispatchTouchEvent(MotionEvent.obtain(down, down + step * 16L, action, x + step * 20, y, 0))
            // Each event is processed before the next one is sent.
            AppScreen.settle(1)
        }
        touch(MotionEvent.ACTION_DOWN, 0)
        (1..10).forEach { touch(MotionEvent.ACTION_MOVE, it) }
        touch(MotionEvent.ACTION_UP, 10)
    }

    /**
     * Collects every compose root under the view, depth-first.
     */
    private fun composeRoots(view: View): List<ViewRootForTest> = (view as? ViewRootForTest)?.let(::listOf)
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { composeRoots(group.getChildAt(it)) } } ?: emptyList()

    /** Clicks the control whose content description is [description], in any window (dialogs too). */
    private fun clickDescribed(description: String) {
        // The match is on a whole description entry, not a substring.
        fun find(node: SemanticsNode): SemanticsNode? =
            if (node.config.getOrNull(SemanticsProperties.ContentDescription)?.contains(description) == true) {
                // Walks up from the match to the nearest clickable node, the match included; it
                // throws if there is none.
                generateSequence(node) { it.parent }.first { it.config.getOrNull(SemanticsActions.OnClick) != null }
            } else node.children.firstNotNullOfOrNull(::find)
        // Searches every root, dialogs included, once with no wait. It throws if nothing matches.
        AppScreen.roots(activity).flatMap(::composeRoots).firstNotNullOf { find(it.semanticsOwner.unmergedRootSemanticsNode) }
            .config[SemanticsActions.OnClick].action!!.invoke()
        AppScreen.settle()
    }

    private fun texts() = AppScreen.texts(activity)

    private fun click(text: String) = AppScreen.click(activity, text)

    /**
     * Each round settles first and then checks. 360 rounds with 80 ms sleeps give up after about
     * 29 seconds.
     */
    private fun waitUntil(condition: () -> Boolean) {
        repeat(360) {
            AppScreen.settle(1)
            if (condition()) return
            Thread.sleep(80)
        }
        // The failure lists what the screen showed at the end.
        throw AssertionError("never came true; the screen shows ${texts()}")
    }

    private fun serverBatchStatus(): String? {
        // Null while the server has no o1.
        val order = get("/api/orders?ids=o1").let { JSONArray(it) }.optJSONObject(0) ?: return null
        // Only the first batch is read; o1 has just b1.
        val batch = order.optJSONArray("delivery_batches")?.optJSONObject(0) ?: return null
        // Falls back to deliveryStatus when there is no "status" key.
        return batch.optString("status", batch.optString("deliveryStatus"))
    }

    /**
     * Lists tasks with whichever token ApiConfig holds at the time.
     */
    private fun serverTasks(): List<JSONObject> = JSONArray(get("/api/tasks")).let { a -> (0 until a.length()).map { a.getJSONObject(it) } }

    /**
     * Throws if the server has no task with that id.
     */
    private fun serverTask(id: String): JSONObject = serverTasks().first { it.optString("id") == id }

    private fun post(path: String, body: JSONObject, token: String?): JSONObject = call(path, "POST", body, token)

    /**
     * Sends the app's current token.
     */
    private fun put(path: String, body: JSONObject): JSONObject = call(path, "PUT", body, ApiConfig.accessToken)

    /**
     * Sends the Authorization header only when a token is given, and parses the reply as a JSON
     * object.
     */
    private fun call(path: String, method: String, body: JSONObject, token: String?): JSONObject {
        val request = Request.Builder().url(server.baseUrl() + path)
            .method(method, body.toString().toRequestBody("application/json".toMediaType()))
            .apply { if (token != null) header("Authorization", "Bearer $token") }
            .build()
        return OkHttpClient().newCall(request).execute().use { JSONObject(it.body!!.string()) }
    }

    /**
     * Returns the raw body, so callers can parse either an array or an object.
     */
    private fun get(path: String): String {
        val request = Request.Builder().url(server.baseUrl() + path).header("Authorization", "Bearer ${ApiConfig.accessToken}").build()
        return OkHttpClient().newCall(request).execute().use { it.body!!.string() }
    }

    @Test
    fun aTaskPublishedHereStaysAcceptedInTheDriversListOnceItsProofIsUploaded() {
        createTaskFromThePendingOrder()
        click("立即发布")
        // Waits for the publish to reach the server before switching to the driver.
        waitUntil { serverTasks().any { it.optString("status").equals("published", true) } }
        signInAsDriver()
        val viewModel = viewModel()
        open { DriverTaskScreen(null, viewModel) }
        // The published task is offered to the driver for acceptance.
        waitUntil { "接单" in texts() }
        click("接单")
        waitUntil { "上传凭证" in texts() }

        click("上传凭证")
        val picker = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.parse("content://media/proof-4.jpg")))
        // The task keeps its place in the driver's list, accepted, with its proof.
        waitUntil { "查看凭证 (1)" in texts() && TaskStatus.ACCEPTED.displayName in texts() }
        // Completes the task with its uploaded proof.
        click("完成配送")
        // The completed task on the server carries the proof.
        waitUntil { serverTasks().any { it.optString("status").equals("completed", true) && it.toString().contains("proof-4.jpg") } }
    }

    @Test
    fun completingWithoutAProofTellsTheDriverWhy() {
        val task = signInAsDriverWithTask(TaskStatus.ACCEPTED)
        val viewModel = viewModel()
        open { DriverTaskScreen(null, viewModel) }
        waitUntil { "完成配送" in texts() }
        click("完成配送")
        // The toast must be exactly this resource string.
        waitUntil { ShadowToast.getTextOfLatestToast() == activity.getString(com.caldaria.merchant.R.string.auto_l10n_5094f2a39ae6) }
        // Completion without a proof leaves the task accepted on the server.
        assertTrue(serverTask(task.id).optString("status").equals("accepted", true))
    }

    @Test
    fun aTaskCreatedFromAnOrderIsOneTaskAndShowsItsOrdersCustomer() {
        createTaskFromThePendingOrder()
        // single() fails unless creating from one order made exactly one task.
        val task = serverTasks().single()
        val viewModel = viewModel()
        open { DeliveryTasksScreen(null, viewModel) }
        // The list is awaited before the detail screen opens.
        waitUntil { "待发布 (1)" in texts() }
        open { DeliveryTaskDetailScreen(task.getString("id"), null, viewModel) }
        // zipWithNext pairs each text with the one after it, so each label must be directly
        // followed by its value.
        waitUntil { texts().zipWithNext().containsAll(listOf("客户" to "王大田", "电话" to "13900000001", "地址" to "前进村")) }
    }
}
