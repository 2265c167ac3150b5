package com.mitezo.pantieskt.profile

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import com.bumptech.glide.request.Request
import com.bumptech.glide.request.SingleRequest
import com.contrarywind.view.WheelView
import com.mitezo.pantieskt.net.NetManager
import com.mitezo.pantieskt.ui.activities.*
import com.mitezo.pantieskt.ui.fragments.UserProfileFragment
import com.mitezo.pantieskt.ui.widget.MessageDialog
import com.quadalio.sssupersense.R
import com.yalantis.ucrop.*
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import stubs.server.StubServer
import java.io.File
import java.time.Duration

/** New-user data, profile header, avatar, nickname and user data, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class ProfileJobTest {
    companion object {
        @BeforeClass @JvmStatic
        fun startServer() {
            StubServer.start()
            System.setProperty("api.base_url", StubServer.baseUrl)
        }

        @AfterClass @JvmStatic
        fun stopServer() = StubServer.stop()
    }

    private val app get() = RuntimeEnvironment.getApplication()
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun <T> waitFor(what: String, get: () -> T?): T {
        val end = System.currentTimeMillis() + 15_000
        while (true) {
            idle()
            get()?.takeIf { it != false }?.let { return it }
            assertTrue("timed out: $what", System.currentTimeMillis() < end)
            Thread.sleep(10)
        }
    }

    private fun login(phone: String) = runBlocking {
        NetManager.restApi.getAuthCode(phone)
        val body = """{"telephone":"$phone","authCode":"${StubServer.lastSmsCode(phone)}"}""".toRequestBody("application/json".toMediaType())
        NetManager.restApi.login(body).data.run { NetManager.saveToken(token, refreshToken) }
    }

    private fun server() = runBlocking { NetManager.restApi.getUserInfo() }.data
    private fun <T : Activity> open(c: Class<T>, i: Intent? = null) = Robolectric.buildActivity(c, i).setup().get()

    /** The intent of the next started activity of that class or action (earlier ones skipped). */
    private fun next(c: Any): Intent = waitFor("$c") {
        val want = (c as? Class<*>)?.name ?: c
        generateSequence { shadowOf(app).nextStartedActivity }.firstOrNull { want == it.component?.className || want == it.action }
    }

    private fun click(v: View, id: Int) { assertTrue(v.findViewById<View>(id).performClick()); idle() }
    private fun click(a: Activity, id: Int) = click(a.window.decorView, id)
    private fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()
    private fun text(a: Activity, id: Int) = text(a.window.decorView, id)
    private fun dialog(a: FragmentActivity, tag: String) = (a.supportFragmentManager.findFragmentByTag(tag) as DialogFragment).requireView()
    private fun message(a: FragmentActivity) = idle().let { a.supportFragmentManager.fragments }
        .filterIsInstance<MessageDialog>().last().requireView().let { text(it, R.id.messageTv) }

    private fun wheels(v: View): List<WheelView> = if (v is WheelView) listOf(v) else
        (v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { wheels(g.getChildAt(it)) } } ?: emptyList()

    /** Turns the picker's wheels (index to rows) as a finger would, then taps OK. */
    private fun pick(d: View, vararg turns: Pair<Int, Int>) {
        for ((i, rows) in turns) wheels(d)[i].let { it.smoothScrollBy(0, rows * it.getChildAt(0).height) }
            .also { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3)) }
        click(d, R.id.okBtn)
    }

    /** The url Glide has shown in the view, once loaded. */
    private fun shownUrl(v: View) = (v.getTag(com.bumptech.glide.R.id.glide_custom_view_target_tag) as? Request)?.takeIf { it.isComplete }
        ?.let { SingleRequest::class.java.getDeclaredField("model").apply { isAccessible = true }.get(it) }

    @Test
    fun newUserDataThenProfileAvatarNicknameAndUserData() {
        login("13800003001")
        app.getSharedPreferences(app.packageName, 0).edit().putBoolean("hasShowGuide", true).commit()
        val form = open(NewUserDataActivity::class.java)
        click(form, R.id.birthdayLayout)
        pick(dialog(form, "DatePickerDialog"), 0 to 1)
        click(form, R.id.bodyDataLayout)
        pick(dialog(form, "BodyDataPickerDialog"), 0 to 6, 1 to 21)
        click(form, R.id.submitBtn)
        val main = open(MainActivity::class.java, next(MainActivity::class.java))
        assertTrue(form.isFinishing)
        server().run { assertEquals(listOf("1991-01-01", 175f, 70f), listOf(birthday, userHeight, bodyWeight)) }

        // profile tab: the nickname from the server
        val profile = waitFor("profile") { main.supportFragmentManager.fragments.filterIsInstance<UserProfileFragment>().firstOrNull()?.view }
        waitFor("nickname") { text(profile, R.id.userNameTv) == "用户3001" }

        // avatar: pick, compress, crop, send; the server's new avatar is shown
        click(profile, R.id.editUserInfoLayout)
        val editReq = next(EditUserInfoActivity::class.java)
        val edit = open(EditUserInfoActivity::class.java, editReq)
        click(edit, R.id.changeAvatarLayout)
        edit.onRequestPermissionsResult(100, shadowOf(edit).lastRequestedPermission.requestedPermissions, IntArray(3))
        val img = File(app.cacheDir, "picked.png")
        img.outputStream().use { Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        shadowOf(edit).receiveResult(next(Intent.ACTION_GET_CONTENT), Activity.RESULT_OK, Intent().setData(Uri.fromFile(img)))
        val cropReq = next(UCropActivity::class.java)
        val crop = open(UCropActivity::class.java, cropReq)
        val result = waitFor("cropped") { crop.isFinishing }.let { shadowOf(crop).resultIntent }
        val cropped = File(UCrop.getOutput(result)!!.path!!).readBytes()
        shadowOf(edit).receiveResult(cropReq, shadowOf(crop).resultCode, result)
        val icon = waitFor("avatar shown") { server().icon?.takeIf { it == shownUrl(edit.findViewById(R.id.avatarIv)) } }
        assertTrue(icon.endsWith(".png"))
        assertArrayEquals(cropped, OkHttpClient().newCall(okhttp3.Request.Builder().url(icon).build()).execute().body!!.bytes())

        // nickname: typed in EditUserName, handed back, sent
        click(edit, R.id.changeUserNameLayout)
        val nameReq = next(EditUserNameActivity::class.java)
        val name = open(EditUserNameActivity::class.java, nameReq)
        name.findViewById<TextView>(R.id.userNameEt).text = "阿明"
        assertTrue(shadowOf(name).clickMenuItem(R.id.finish))
        shadowOf(edit).receiveResult(nameReq, shadowOf(name).resultCode, shadowOf(name).resultIntent)
        waitFor("nickname sent") { text(edit, R.id.userNameTv) == "阿明" }
        assertEquals("阿明", server().nickname)
        shadowOf(main).receiveResult(editReq, Activity.RESULT_OK, null)
        assertEquals("阿明", text(profile, R.id.userNameTv))
        waitFor("profile avatar") { shownUrl(profile.findViewById(R.id.avatarIv)) == icon }

        // user data: shows the stored values, edits them
        click(profile, R.id.itemMyInfo)
        val data = open(UserDataActivity::class.java, next(UserDataActivity::class.java))
        assertEquals(listOf("1991.01.01", "175", "70"), listOf(R.id.birthdayTv, R.id.heightEt, R.id.weightEt).map { text(data, it) })
        click(data, R.id.birthdayLayout)
        pick(dialog(data, "DatePickerDialog"), 0 to 1)
        click(data, R.id.weightEt)
        pick(dialog(data, "BodyDataPickerDialog"), 1 to 2)
        click(data, R.id.submitBtn)
        waitFor("saved") { data.isFinishing }
        server().run { assertEquals(listOf("1992-01-01", 175f, 72f), listOf(birthday, userHeight, bodyWeight)) }
    }

    @Test
    fun missingBodyDataOrNameIsRefused() {
        login("13800003002")
        val form = open(NewUserDataActivity::class.java)
        click(form, R.id.submitBtn)
        assertEquals("请选择体重", message(form))
        form.findViewById<TextView>(R.id.weightEt).text = "70"
        click(form, R.id.submitBtn)
        assertEquals("请选择身高", message(form))
        Thread.sleep(300); idle()
        assertFalse(form.isFinishing)
        assertEquals(0f, server().bodyWeight)

        val name = open(EditUserNameActivity::class.java)
        assertTrue(shadowOf(name).clickMenuItem(R.id.finish))
        assertEquals("请输入用户名", message(name))
        assertFalse(name.isFinishing)
    }
}
