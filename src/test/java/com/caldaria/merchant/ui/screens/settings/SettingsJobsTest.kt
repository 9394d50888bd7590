/*
 * Drives the settings-area screens of a signed-in app under Robolectric and checks each outcome on
 * the StubServer backend, either through direct OkHttp calls or through the app's repositories.
 * Before each test, signIn starts a server and signs in; after each test, stop shuts both down. A
 * test then shows one screen composable with open, which sets the activity that every UI helper
 * reads. Interaction goes through click, type and replaceText, each followed by one settle step.
 * Asynchronous effects are polled by waitUntil. The semantics-tree helpers walk every Compose root
 * to reach clickables that show no text of their own.
 */
package com.caldaria.merchant.ui.screens.settings

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothManager
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.navigation.compose.rememberNavController
import com.caldaria.merchant.AppScreen
import com.caldaria.merchant.TestApp
import com.caldaria.merchant.auth.data.AuthRepository
import com.caldaria.merchant.data.api.ApiConfig
import com.caldaria.merchant.data.api.ApiSyncService
import com.caldaria.merchant.data.model.Order
import com.caldaria.merchant.data.model.OrderItem
import com.caldaria.merchant.data.model.OrderStatus
import com.caldaria.merchant.data.model.Product
import com.caldaria.merchant.data.model.ProductCategory
import com.caldaria.merchant.data.repository.NoteRepository
import com.caldaria.merchant.di.AuthRepositoryEntryPoint
import com.caldaria.merchant.di.ShopMemberRepositoryEntryPoint
import com.caldaria.merchant.di.ShopRepositoryEntryPoint
import com.caldaria.merchant.openOnOwnClock
import com.caldaria.merchant.stubserver.StubServer
import com.caldaria.merchant.ui.screens.ShopInfoScreen
import com.caldaria.merchant.ui.util.BluetoothOrderPrinter
import com.caldaria.merchant.ui.util.PrintOutputMode
import com.caldaria.merchant.ui.util.PrintPaperFormat
import com.caldaria.merchant.ui.util.PrintSettingsRepository
import com.caldaria.merchant.ui.util.pairXp58Printer
import com.caldaria.merchant.ui.viewmodel.ShopInfoViewModel
import com.elnenia.merchant.wxapi.WXEntryActivity
import com.google.zxing.BarcodeFormat
import com.google.zxing.Result
import com.journeyapps.barcodescanner.BarcodeCallback
import com.journeyapps.barcodescanner.BarcodeResult
import com.journeyapps.barcodescanner.BarcodeView
import com.journeyapps.barcodescanner.DecoratedBarcodeView
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import dagger.hilt.android.EntryPointAccessors
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.nio.charset.Charset
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Account and notepad jobs from the settings screens of a signed-in app, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w392dp-h1600dp")
class SettingsJobsTest {
    /**
     * Set only by open. Because it is lateinit, any UI helper called before open throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var activity: ComponentActivity
    private lateinit var server: StubServer
    /**
     * The signed-in user's current shop, taken right after sign-in; the synced product is stamped
     * with it so that it belongs to this shop.
     */
    private lateinit var shopId: String
    private lateinit var auth: AuthRepository
    /**
     * The address login() sends, and the key under which server.lastCode looks up the mailed reset
     * code.
     */
    private val email = "owner13800000041@shop.example"

    @Before
    fun signIn(): Unit = runBlocking {
        AppScreen.layoutBeforeReading = false
        server = StubServer().start(0)
        TestApp.start()
        auth = TestApp.signIn(server, "13800000041")
        shopId = auth.getCurrentShopId()!!
    }

    @After
    fun stop() {
        // Stops in the reverse order of signIn: the app first, then the server.
        TestApp.stop()
        server.stop()
    }

    @Test
    fun passwordIsChangedAndThenResetByEmailCodeFromTheAccountCard() {
        openSettings()
        click("修改密码")
        // The first field gets the account's current password; the new one goes into both the new
        // and the confirm fields.
        type("auto_l10n_33abf70fd5e2", "secret123")
        type("auto_l10n_d22c9c008539", "newpass456")
        type("确认密码", "newpass456")
        click("确定")

        // The change is asynchronous, so the test polls until a login with the new password yields
        // an accessToken; only after that does it check that the old password is refused.
        waitUntil { login("newpass456").has("accessToken") }
        assertFalse(login("secret123").has("accessToken"))

        // Forgotten since: reset with the code mailed to the account's address.
        click("修改密码")
        click("auto_l10n_25a7dbc56278")
        click("auto_l10n_084f68942b21")
        // The code exists only once the screen has asked the server to mail it, so the test waits
        // for lastCode to be non-null before typing it.
        waitUntil { server.lastCode(email) != null }
        type("auto_l10n_3e3d59a25863", server.lastCode(email))
        type("auto_l10n_d22c9c008539", "mailpass789")
        type("确认密码", "mailpass789")
        click("确定")
        waitUntil { login("mailpass789").has("accessToken") }
    }

    @Test
    fun accountIsDeletedOnlyOnceTheConfirmationWordIsTyped() {
        openSettings()
        click("注销账号")
        type("注销", "删除")
        assertFalse(enabled("确认注销"))

        // Replaces the whole field content rather than appending, so the field ends up holding
        // only the expected word.
        replaceText("删除", "注销")
        assertTrue(enabled("确认注销"))
        click("确认注销")

        // Success is judged from the server side: once the account is gone, logging in with its
        // password no longer returns a token.
        waitUntil { !login("secret123").has("accessToken") }
    }

    @Test
    fun notesAreAddedEditedSearchedPinnedAndDeletedOnTheServer() {
        open { NotepadScreen(rememberNavController()) }
        click("auto_l10n_2cf11f397b9d")
        type("auto_l10n_c241d96ecd11", "化肥到货")
        type("auto_l10n_8e207dcf36b7", "复合肥二十袋")
        click("auto_l10n_4c8e3c1cdf45")
        waitUntil { serverNote()?.optString("content") == "复合肥二十袋" }

        // Tapping the card's title opens the editor, where the content field is found by its
        // current text.
        click("化肥到货")
        replaceText("复合肥二十袋", "复合肥三十袋")
        click("auto_l10n_f1006632e451")
        waitUntil { serverNote()?.optString("content") == "复合肥三十袋" }

        // The search keeps the notes whose title or text holds the words typed.
        type("auto_l10n_7db20020ba61", "尿素")
        // A word that appears in neither the title nor the content hides the card. A word that
        // appears only in the content brings it back, showing that the content is searched too.
        waitUntil { "化肥到货" !in texts() }
        replaceText("尿素", "三十袋")
        waitUntil { "化肥到货" in texts() }

        // The card's two icon buttons: pin, then delete.
        clickIconOfCard("化肥到货", 0)
        waitUntil { serverNote()?.optBoolean("isPinned") == true }
        clickIconOfCard("化肥到货", 1)
        // The delete icon opens a confirmation; the test waits for its button text before tapping
        // it.
        waitUntil { AppScreen.texts(activity).contains("auto_l10n_f8bd5fb7a239") }
        click("auto_l10n_f8bd5fb7a239")
        // The deleted note is still returned by pull, carrying isDeleted true, which is what the
        // test waits for.
        waitUntil { serverNote()?.optBoolean("isDeleted") == true }
        assertFalse(AppScreen.texts(activity).contains("化肥到货"))
    }

    @Test
    fun desktopLoginQrFromAnOriginTheCodeDoesNotAllowIsRefused() {
        // Camera permission is granted up front for the scanner dialog that the confirm action
        // opens.
        shadowOf(TestApp.app).grantPermissions(Manifest.permission.CAMERA)
        openSettings()
        click(activity.getString(com.caldaria.merchant.R.string.desktop_login_confirm_action))

        // The QR carries a state value and a server parameter naming an origin that the parser
        // rejects.
        val qr = "heji://wechat-qr-login?state=ab12cd34&server=https%3A%2F%2Fdesk.untrusted.example"
        // No camera frames exist here, so the scan result is delivered straight to the callback
        // taken from the scanner view.
        scannerCallback().barcodeResult(BarcodeResult(Result(qr, null, null, BarcodeFormat.QR_CODE), null))

        val failed = activity.getString(com.caldaria.merchant.R.string.desktop_login_failed)
        waitUntil { AppScreen.texts(activity).contains(failed) }
        // Refused before any confirmation is offered.
        assertTrue(AppScreen.texts(activity).none { it.contains("ab12cd34") })
    }

    @Test
    fun helpShowsTheAnswerOfATappedQuestion() {
        // Tapping a question shows its answer; startsWith is used because the answer runs on past
        // the text that is matched.
        open { HelpScreen(rememberNavController()) }
        click("如何添加商品？")
        waitUntil { texts().any { it.startsWith("在库存页点右上角的添加按钮") } }
    }

    @Test
    fun printSettingsKeepThePaperChosenForTheLaserPrinter() {
        open { PrintSettingsScreen(rememberNavController()) }
        click("激光/喷墨打印机")
        click("A5  148×210mm")

        // The settings are read right after the two taps, so the choice must be saved as each
        // option is tapped.
        val saved = PrintSettingsRepository.getSettings(TestApp.app)
        assertTrue(saved.defaultSystemPaper == PrintPaperFormat.A5 && saved.defaultOutputMode == PrintOutputMode.SYSTEM)
    }

    @Test
    fun aReceiptContentSwitchedOffLeavesTheUnitPriceOffReceipts() {
        // The second argument opens the screen on its bluetooth settings; tapping 单价 switches the
        // unit price off the receipt.
        open { PrintSettingsScreen(rememberNavController(), "bluetooth") }
        click("单价")

        val bluetooth = PrintSettingsRepository.getSettings(TestApp.app).bluetooth
        val order = Order(
            id = "o1", orderNumber = "DD001", customerName = "王大田", customerPhone = "", address = "",
            items = listOf(OrderItem("o1-1", "p1", "复合肥", price = 150.0, quantity = 2.0, unit = "袋")),
            totalAmount = 300.0, status = OrderStatus.PENDING, createdAt = System.currentTimeMillis()
        )
        // The receipt is built with the saved format and settings and decoded as GBK, the encoding
        // the printer bytes are read in.
        val receipt = String(BluetoothOrderPrinter(TestApp.app).buildOrderReceipt(order, bluetooth.format, bluetooth), Charset.forName("GBK"))
        // One item at 150.00 × 2 gives a total of 300.00. The name and the total must print, but
        // the unit price string must not; "￥300.00" does not contain "150.00", so the checks
        // cannot overlap.
        assertTrue("复合肥" in receipt && "￥300.00" in receipt && "150.00" !in receipt)
    }

    @Test
    fun shopInfoSetsTheReceiptYearStartOnTheServer() {
        val app = TestApp.app
        // The view model is assembled by hand from the Hilt entry points the app registers,
        // instead of being injected.
        val viewModel = ShopInfoViewModel(
            EntryPointAccessors.fromApplication(app, AuthRepositoryEntryPoint::class.java).authRepository(),
            EntryPointAccessors.fromApplication(app, ShopRepositoryEntryPoint::class.java).shopRepository(),
            EntryPointAccessors.fromApplication(app, ShopMemberRepositoryEntryPoint::class.java).shopMemberRepository(),
        )
        open { ShopInfoScreen(rememberNavController(), viewModel) }
        // The year start shown before the edit, loaded from the server's shop record.
        waitUntil { "9月15日" in texts() }
        click("修改")
        // Month 3 and day 1 must read back as 3月1日 on screen and as 3 and 1 in the server's shop
        // fields.
        type("月", "3")
        type("日", "1")
        click("确定")

        waitUntil { "3月1日" in texts() }
        val shop = JSONObject(get("/api/shops/my"))
        assertTrue(shop.getInt("receiptYearStartMonth") == 3 && shop.getInt("receiptYearStartDay") == 1)
    }

    @Test
    fun ownerDeletesAllTheShopsDataOnTheServer() {
        // A product is synced first so there is data to delete; check throws IllegalStateException
        // if the sync reports failure.
        check(runBlocking {
            ApiSyncService.syncSingleProduct(Product(
                id = "p1", name = "玉米种子", description = "", price = 25.0, unit = "袋",
                category = ProductCategory.SEED, stock = 10, shopId = shopId
            ))
        }.success)
        val keyword = "auto_l10n_3c06abe11651"
        open { DataManagementScreen(rememberNavController()) }
        // The delete button shows once the signed-in member is known to be the owner.
        waitUntil { texts().count { it == keyword } == 2 }
        click(keyword)
        // The confirmation field is labelled with the same text that must be typed into it.
        type(keyword, keyword)
        click("确定")

        // Success means the server's pull returns an empty products array for this shop's token.
        waitUntil { post("/api/sync/pull", JSONObject(), ApiConfig.accessToken).getJSONArray("products").length() == 0 }
    }

    @Test
    fun aTestPageIsSentToTheChosenBluetoothPrinter() {
        shadowOf(TestApp.app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        // The shadow adapter is switched on, and pairXp58Printer pairs a device whose returned
        // sink is read for whatever the app sends it.
        val adapter = TestApp.app.getSystemService(BluetoothManager::class.java)!!.adapter
        shadowOf(adapter).setEnabled(true)
        val sink = pairXp58Printer(adapter)

        open { PrintSettingsScreen(rememberNavController(), "bluetooth") }
        // The device entry is labelled with its name and address; tapping it makes it the chosen
        // printer.
        click("XP-58 (00:11:22:33:44:55)")
        click("打印测试页")

        // The test page is written asynchronously, so the test waits until the sink has bytes,
        // reads that many, and decodes them as GBK.
        waitUntil { sink.available() > 0 }
        val page = ByteArray(sink.available()).also { sink.read(it) }
        assertTrue(String(page, Charset.forName("GBK")).contains("打印机：XP-58"))
    }

    @Test
    fun aBackupSavedFromTheDataCardRestoresADeletedNote() {
        // The note is created before the backup so that it is inside the saved package.
        val note = NoteRepository.createNote("进货", "下周进尿素")
        // The user picks the backup document; the test supplies that document's streams.
        val file = File(TestApp.app.cacheDir, "full.zip")
        val document = Uri.parse("content://com.android.externalstorage.documents/document/full.zip")
        // Both suppliers point at the same cache file, so the restore reads exactly the bytes the
        // save wrote.
        shadowOf(TestApp.app.contentResolver).registerOutputStreamSupplier(document) { FileOutputStream(file) }
        shadowOf(TestApp.app.contentResolver).registerInputStreamSupplier(document) { FileInputStream(file) }
        open { DataManagementScreen(rememberNavController()) }

        click("保存完整数据包")
        pickDocument(document)
        waitUntil { texts().any { it.startsWith("备份已保存") } }
        click("确定")

        // Deleted after the backup, so only the restore can bring the note back.
        NoteRepository.deleteNote(note.id)
        click("从备份文件恢复")
        pickDocument(document)
        waitUntil { NoteRepository.getAllNotes().any { it.title == "进货" } }
    }

    @Test
    fun theUserSwitchesToAnotherShopTheyWorkIn() {
        // A second shop owned by another account, whose invite code the signed-in user applies
        // with; approval makes the user a member of two shops.
        val (owner, code) = otherShop("13800000051", "河东农资")
        post("/api/shops/apply-to-join", JSONObject().put("inviteCode", code).put("realName", "王店主").put("phone", "13800000041"), ApiConfig.accessToken)
        approve(owner)
        val other = JSONObject(get("/api/shops/my", owner)).getString("id")
        // The app is told to reload memberships so that the settings screen sees the second shop
        // and offers the switcher.
        runBlocking { auth.refreshShopMemberships() }
        openSettings()
        waitUntil { "切换店铺" in texts() }
        click("切换店铺")
        click("切换")

        // The switch must land in both places: the app's current shop id and the shop the server
        // returns for the user's token.
        waitUntil { auth.getCurrentShopId() == other }
        assertTrue(JSONObject(get("/api/shops/my")).getString("id") == other)
    }

    @Test
    fun aShopIsJoinedWithItsInviteCodeAndLeftOnceApproved() {
        // A pending application elsewhere gives a second membership, which shows the shop switcher.
        post("/api/shops/apply-to-join", JSONObject().put("inviteCode", otherShop("13800000051", "河东农资").second).put("realName", "王店主"), ApiConfig.accessToken)
        // The shop actually joined and later left through the UI.
        val (owner, code) = otherShop("13800000052", "河西农资")
        runBlocking { auth.refreshShopMemberships() }
        openSettings()
        waitUntil { "切换店铺" in texts() }
        click("切换店铺")
        click("申请加入")
        // Typed in lower case; the application must still go through.
        type("邀请码", code.lowercase())
        // The first 申请加入 tap opens the form, and this one submits it.
        click("申请加入")
        waitUntil { "河西农资" in texts() }

        approve(owner)
        clickDescribed("刷新")
        // The refresh comes back from the server before the approved shop offers to leave.
        waitUntil { "退出店铺" in texts() }
        // The first tap asks to leave and the second confirms; the shop must then disappear both
        // from the screen and from the server's membership list.
        click("退出店铺")
        click("退出店铺")
        waitUntil { "河西农资" !in texts() }
        val memberships = JSONArray(get("/api/shops/my-memberships"))
        assertTrue((0 until memberships.length()).none { memberships.getJSONObject(it).getJSONObject("shop").getString("name") == "河西农资" })
    }

    @Test
    fun weChatBoundOnTheServerIsUnboundFromTheAccountCard() {
        // Bound directly on the server, so the screen has to learn the bound state from the
        // server.
        post("/api/auth/wechat/bind", JSONObject().put("code", "wx-auth"), ApiConfig.accessToken)
        openSettings()
        val unbind = "auto_l10n_952abf92e10d"
        waitUntil { unbind in texts() }
        // Tapped twice: once to start the unbind and once on the confirmation that shows the same
        // label.
        click(unbind)
        click(unbind)

        waitUntil { !JSONObject(get("/api/auth/wechat/status")).getBoolean("bound") }
        assertFalse(unbind in texts())
    }

    @Test
    fun weChatIsBoundWithTheCodeWeChatAnswers() {
        // Installs WeChat in the test app, so the SDK's auth request can start WeChat's activity.
        TestApp.installWeChat()
        openSettings()
        click("auto_l10n_0d69b4552b10")

        // The SDK hands the auth request to WeChat; WeChat answers through the app's WXEntryActivity.
        assertTrue(shadowOf(TestApp.app).nextStartedActivity?.component?.packageName == "com.tencent.mm")
        // Plays WeChat's reply: a successful SendAuth response carrying a code, delivered to a
        // freshly created WXEntryActivity.
        Robolectric.buildActivity(WXEntryActivity::class.java).create().get()
            .onResp(SendAuth.Resp().apply { errCode = BaseResp.ErrCode.ERR_OK; code = "wx-settings-41" })
        waitUntil { JSONObject(get("/api/auth/wechat/status")).getBoolean("bound") }
        waitUntil { "auto_l10n_952abf92e10d" in texts() }
    }

    @Test
    fun feedbackIsSentWithAPickedImage() {
        // The picker hands back a small PNG as a document Uri.
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        val image = Uri.parse("content://com.android.providers.media.documents/document/image%3A41")
        shadowOf(TestApp.app.contentResolver).registerInputStreamSupplier(image) { ByteArrayInputStream(png) }
        open { FeedbackScreen(rememberNavController()) }
        type("auto_l10n_3b0cc509927b", "扫码枪偶尔连不上")
        click("添加")
        pickDocument(image)
        click("auto_l10n_587d5249cb92")

        // server.feedback() is parsed as a JSON array; exactly one entry must arrive.
        waitUntil { JSONArray(server.feedback()).length() == 1 }
        val sent = JSONArray(server.feedback()).getJSONObject(0)
        assertTrue(sent.getString("content") == "扫码枪偶尔连不上")
        // The first image URL in the feedback is downloaded and compared byte for byte with the
        // picked PNG.
        val uploaded = OkHttpClient().newCall(Request.Builder().url(sent.getJSONArray("images").getString(0)).build()).execute().use { it.body!!.bytes() }
        assertTrue(uploaded.contentEquals(png))
    }

    /** Another owner's shop, made straight on the backend: that owner's token and the shop's invite code. */
    private fun otherShop(phone: String, name: String): Pair<String, String> {
        // Registers a new account using the SMS code the server recorded for that phone, then
        // creates the shop with that account's token.
        post("/api/auth/sms/send-register-code", JSONObject().put("phone", phone), null)
        val register = JSONObject().put("email", "").put("password", "secret1").put("phone", phone).put("verifyCode", server.lastCode(phone))
        val token = post("/api/auth/register", register, null).getString("accessToken")
        return token to post("/api/shops", JSONObject().put("name", name), token).getString("inviteCode")
    }

    /** The owner of [ownerToken] approves the signed-in user's application. */
    private fun approve(ownerToken: String) {
        // Reads the member list with the owner's token and takes the first PENDING entry; first
        // throws NoSuchElementException if nobody is pending.
        val members = JSONArray(get("/api/shops/members", ownerToken))
        val member = (0 until members.length()).map { members.getJSONObject(it) }.first { it.optString("status") == "PENDING" }
        // Approval is a PUT with role STAFF, which is why post takes a method.
        post("/api/shops/members/${member.getString("id")}/approve", JSONObject().put("role", "STAFF"), ownerToken, "PUT")
    }

    /** Clicks the clickable holding the icon described as [description]. */
    private fun clickDescribed(description: String) {
        // Finds the first node whose content description contains the text, then climbs to the
        // nearest ancestor that has an OnClick. The `parent!!` throws if no ancestor is clickable.
        var node = nodes().first { it.config.getOrNull(SemanticsProperties.ContentDescription)?.contains(description) == true }
        while (node.config.getOrNull(SemanticsActions.OnClick) == null) node = node.parent!!
        node.config[SemanticsActions.OnClick].action!!.invoke()
        step()
    }

    /** Answers the document picker the screen just opened with [document]. */
    private fun pickDocument(document: Uri) {
        // Takes the activity the screen last started for a result and answers it with RESULT_OK
        // and the Uri as the data; this fails if the screen started none.
        val picker = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(document))
        AppScreen.settle()
    }

    private fun texts() = AppScreen.texts(activity)

    /** Shows [content] as the app does, on this test's own main-thread clock. */
    private fun open(content: @Composable () -> Unit) {
        activity = openOnOwnClock(content)
    }

    /**
     * One settle step, run after every interaction.
     */
    private fun step() = AppScreen.settle(1)

    private fun openSettings() {
        open { SettingsScreenNew(rememberNavController()) }
        // The password item is the marker that the settings screen has rendered.
        waitUntil { AppScreen.texts(activity).contains("修改密码") }
    }

    /** The callback the scanner dialog handed its camera view (the camera itself never runs here). */
    private fun scannerCallback(): BarcodeCallback {
        var found: DecoratedBarcodeView? = null
        // Depth-first walk through each root; the last DecoratedBarcodeView visited wins.
        fun walk(view: View) {
            if (view is DecoratedBarcodeView) found = view
            if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i))
        }
        waitUntil { AppScreen.roots(activity).forEach(::walk); found != null }
        // Reads BarcodeView's private callback field by reflection, so a test can hand it a result
        // directly.
        return BarcodeView::class.java.getDeclaredField("callback").apply { isAccessible = true }.get(found!!.barcodeView) as BarcodeCallback
    }

    private fun click(text: String) {
        AppScreen.click(activity, text)
        step()
    }

    private fun type(label: String, value: String) {
        AppScreen.type(activity, label, value)
        step()
    }

    private fun waitUntil(condition: () -> Boolean) {
        // Settles before each check; 360 rounds with 80 ms sleeps give roughly 29 seconds of
        // waiting. A timeout reports what the screen showed.
        repeat(360) {
            step()
            if (condition()) return
            Thread.sleep(80)
        }
        throw AssertionError("never came true; the screen shows ${AppScreen.texts(activity)}")
    }

    /**
     * Flattens the unmerged semantics tree of every Compose root under AppScreen.roots, parents
     * before children.
     */
    private fun nodes(): List<SemanticsNode> {
        fun all(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap(::all)
        fun composeRoots(view: View): List<ViewRootForTest> = when (view) {
            is ViewRootForTest -> listOf(view)
            is ViewGroup -> (0 until view.childCount).flatMap { composeRoots(view.getChildAt(it)) }
            else -> emptyList()
        }
        return AppScreen.roots(activity).flatMap(::composeRoots).flatMap { all(it.semanticsOwner.unmergedRootSemanticsNode) }
    }

    /**
     * A node shows a text if it holds that text itself, or if a non-clickable descendant does. A
     * clickable card therefore matches its title, but not the labels of buttons nested inside it.
     */
    private fun SemanticsNode.shows(text: String): Boolean =
        config.getOrNull(SemanticsProperties.Text)?.any { it.text == text } == true ||
            children.any { it.config.getOrNull(SemanticsActions.OnClick) == null && it.shows(text) }

    /**
     * Takes the first clickable node showing the text; it counts as enabled when it lacks the
     * Disabled property. Throws if no such node exists.
     */
    private fun enabled(text: String): Boolean =
        !nodes().first { it.config.getOrNull(SemanticsActions.OnClick) != null && it.shows(text) }.config.contains(SemanticsProperties.Disabled)

    /** Clicks the [index]th clickable inside the clickable card showing [title]. */
    private fun clickIconOfCard(title: String, index: Int) {
        // Collects the nearest clickable descendants without descending into them, so the index
        // counts the card's own buttons in tree order.
        val card = nodes().first { it.config.getOrNull(SemanticsActions.OnClick) != null && it.shows(title) }
        fun clickables(node: SemanticsNode): List<SemanticsNode> = node.children.flatMap {
            if (it.config.getOrNull(SemanticsActions.OnClick) != null) listOf(it) else clickables(it)
        }
        clickables(card)[index].config[SemanticsActions.OnClick].action!!.invoke()
        step()
    }

    /** Replaces the text of the field now holding [current]. */
    private fun replaceText(current: String, value: String) {
        // Matches the field by its exact current text, and SetText replaces the whole value.
        nodes().first { it.config.getOrNull(SemanticsProperties.EditableText)?.text == current }
            .config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
        step()
    }

    /**
     * Null when pull returns no notes array or no note with this title.
     */
    private fun serverNote(): JSONObject? =
        post("/api/sync/pull", JSONObject(), ApiConfig.accessToken).optJSONArray("notes")?.let { notes ->
            (0 until notes.length()).map { notes.getJSONObject(it) }.firstOrNull { it.optString("title") == "化肥到货" }
        }

    /**
     * Defaults to the app's current access token; otherShop's owner tokens are passed explicitly.
     */
    private fun get(path: String, token: String? = ApiConfig.accessToken): String {
        val request = Request.Builder().url(server.baseUrl() + path).header("Authorization", "Bearer $token").build()
        return OkHttpClient().newCall(request).execute().use { it.body!!.string() }
    }

    /**
     * The caller judges success by whether the response holds an accessToken.
     */
    private fun login(password: String): JSONObject =
        post("/api/auth/login", JSONObject().put("email", email).put("password", password), null)

    /** A plain call to the stand-in server, outside the app's own client. */
    private fun post(path: String, body: JSONObject, token: String?, method: String = "POST"): JSONObject {
        // The Authorization header is left off when the token is null; the response body must be a
        // JSON object, or JSONObject throws.
        val request = Request.Builder()
            .url(server.baseUrl() + path)
            .method(method, body.toString().toRequestBody("application/json".toMediaType()))
            .apply { if (token != null) header("Authorization", "Bearer $token") }
            .build()
        return OkHttpClient().newCall(request).execute().use { JSONObject(it.body!!.string()) }
    }
}
