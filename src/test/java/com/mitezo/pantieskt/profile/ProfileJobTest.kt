package com.mitezo.pantieskt.profile

import android.app.Activity
import android.content.Context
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
import com.yalantis.ucrop.UCrop
import com.yalantis.ucrop.UCropActivity
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.AfterClass
import org.junit.Assert.*
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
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
        val body = """{"telephone":"$phone","authCode":"${StubServer.lastSmsCode(phone)}"}"""
            .toRequestBody("application/json".toMediaType())
        val r = NetManager.restApi.login(body).data
        NetManager.saveToken(r.token, r.refreshToken)
    }

    /** The next started activity of that class or action (skipping earlier ones). */
    private fun next(name: String): Intent = waitFor(name) {
        generateSequence { shadowOf(app).nextStartedActivity }.firstOrNull { it.component?.className == name || it.action == name }
    }

    private fun server() = runBlocking { NetManager.restApi.getUserInfo() }.data
    private fun click(v: View) { assertTrue(v.performClick()); idle() }
    private fun click(a: Activity, id: Int) = click(a.findViewById<View>(id))
    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()
    private fun dialog(a: FragmentActivity, tag: String) = a.supportFragmentManager.findFragmentByTag(tag) as DialogFragment
    private fun message(a: FragmentActivity) = idle().let { a.supportFragmentManager }.fragments.filterIsInstance<MessageDialog>()
        .last().requireView().findViewById<TextView>(R.id.messageTv).text.toString()

    private fun wheels(v: View): List<WheelView> =
        if (v is WheelView) listOf(v) else (v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { wheels(g.getChildAt(it)) } } ?: emptyList()

    /** Turns a wheel by [rows] rows as a finger would, and lets it settle. */
    private fun spin(w: WheelView, rows: Int) {
        val row = w.getChildAt(0).height
        assertTrue(row > 0)
        w.smoothScrollBy(0, rows * row)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
    }

    /** The url Glide has shown in [v], once its load is complete. */
    private fun shownUrl(v: View) = (v.getTag(com.bumptech.glide.R.id.glide_custom_view_target_tag) as? Request)
        ?.takeIf { it.isComplete }?.let { SingleRequest::class.java.getDeclaredField("model").apply { isAccessible = true }.get(it) }

    @Test
    fun newUserDataThenProfileAvatarNicknameAndUserData() {
        login("13800003001")
        app.getSharedPreferences(app.packageName, Context.MODE_PRIVATE).edit().putBoolean("hasShowGuide", true).commit()
        val form = Robolectric.buildActivity(NewUserDataActivity::class.java).setup().get()
        click(form, R.id.birthdayLayout)
        val date = dialog(form, "DatePickerDialog")
        spin(wheels(date.requireView())[0], 1)
        click(date.requireView().findViewById(R.id.okBtn))
        assertEquals("1991.01.01", text(form, R.id.birthdayTv))
        click(form, R.id.bodyDataLayout)
        val body = dialog(form, "BodyDataPickerDialog")
        wheels(body.requireView()).let { spin(it[0], 6); spin(it[1], 21) }
        click(body.requireView().findViewById(R.id.okBtn))
        click(form, R.id.submitBtn)
        val mainReq = next(MainActivity::class.java.name)
        assertTrue(form.isFinishing)
        server().run { assertEquals("1991-01-01", birthday); assertEquals(175f, userHeight); assertEquals(70f, bodyWeight) }

        // profile tab: the nickname from the server
        val main = Robolectric.buildActivity(MainActivity::class.java, mainReq).setup().get()
        val profile = waitFor("profile tab") { main.supportFragmentManager.fragments.filterIsInstance<UserProfileFragment>().firstOrNull()?.view }
        waitFor("nickname") { profile.findViewById<TextView>(R.id.userNameTv).text.toString() == "用户3001" }

        // avatar: pick, compress, crop, send; the new avatar is shown
        click(profile.findViewById(R.id.editUserInfoLayout))
        val editReq = next(EditUserInfoActivity::class.java.name)
        val edit = Robolectric.buildActivity(EditUserInfoActivity::class.java, editReq).setup().get()
        click(edit, R.id.changeAvatarLayout)
        edit.onRequestPermissionsResult(100, shadowOf(edit).lastRequestedPermission.requestedPermissions, IntArray(3))
        val pick = next(Intent.ACTION_GET_CONTENT)
        val img = File(app.cacheDir, "picked.png").apply {
            outputStream().use { Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, Intent().setData(Uri.fromFile(img)))
        val cropReq = next(UCropActivity::class.java.name)
        val crop = Robolectric.buildActivity(UCropActivity::class.java, cropReq).setup().get()
        waitFor("cropped") { crop.isFinishing }
        val result = shadowOf(crop).resultIntent
        val cropped = File(UCrop.getOutput(result)!!.path!!).readBytes()
        shadowOf(edit).receiveResult(cropReq, shadowOf(crop).resultCode, result)
        waitFor("avatar shown") { server().icon?.let { it == shownUrl(edit.findViewById(R.id.avatarIv)) } == true }
        val icon = server().icon!!
        assertTrue(icon.endsWith(".png"))
        assertArrayEquals(cropped, OkHttpClient().newCall(okhttp3.Request.Builder().url(icon).build()).execute().body!!.bytes())

        // nickname: typed in EditUserName, handed back, sent
        click(edit, R.id.changeUserNameLayout)
        val nameReq = next(EditUserNameActivity::class.java.name)
        val name = Robolectric.buildActivity(EditUserNameActivity::class.java, nameReq).setup().get()
        name.findViewById<TextView>(R.id.userNameEt).text = "阿明"
        assertTrue(shadowOf(name).clickMenuItem(R.id.finish))
        shadowOf(edit).receiveResult(nameReq, shadowOf(name).resultCode, shadowOf(name).resultIntent)
        waitFor("nickname sent") { text(edit, R.id.userNameTv) == "阿明" }
        assertEquals("阿明", server().nickname)
        shadowOf(main).receiveResult(editReq, Activity.RESULT_OK, null)
        assertEquals("阿明", profile.findViewById<TextView>(R.id.userNameTv).text.toString())
        waitFor("profile avatar") { shownUrl(profile.findViewById(R.id.avatarIv)) == icon }

        // user data: shows the stored values, edits the weight
        click(profile.findViewById(R.id.itemMyInfo))
        val data = Robolectric.buildActivity(UserDataActivity::class.java, next(UserDataActivity::class.java.name)).setup().get()
        assertEquals(listOf("1991.01.01", "175", "70"), listOf(R.id.birthdayTv, R.id.heightEt, R.id.weightEt).map { text(data, it) })
        click(data, R.id.weightEt)
        val picker = dialog(data, "BodyDataPickerDialog")
        spin(wheels(picker.requireView())[1], 2)
        click(picker.requireView().findViewById(R.id.okBtn))
        click(data, R.id.submitBtn)
        waitFor("saved") { data.isFinishing }
        server().run { assertEquals("1991-01-01", birthday); assertEquals(175f, userHeight); assertEquals(72f, bodyWeight) }
    }

    @Test
    fun missingBodyDataOrNameIsRefused() {
        login("13800003002")
        val form = Robolectric.buildActivity(NewUserDataActivity::class.java).setup().get()
        click(form, R.id.submitBtn)
        assertEquals("请选择体重", message(form))
        form.findViewById<TextView>(R.id.weightEt).text = "70"
        click(form, R.id.submitBtn)
        assertEquals("请选择身高", message(form))
        Thread.sleep(300); idle()
        assertFalse(form.isFinishing)
        assertEquals(0f, server().bodyWeight)

        val name = Robolectric.buildActivity(EditUserNameActivity::class.java).setup().get()
        assertTrue(shadowOf(name).clickMenuItem(R.id.finish))
        assertEquals("请输入用户名", message(name))
        assertFalse(name.isFinishing)
    }
}
