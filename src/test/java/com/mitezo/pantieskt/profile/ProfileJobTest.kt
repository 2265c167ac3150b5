/*
 * Drives the profile job through its screens against the server: first-run body data, nickname,
 * avatar upload with crop, and later edits, plus the refusals for missing input. Activities the
 * app starts are picked out of the shadow application's queue by class name or action and launched
 * from that intent. Results are handed back by hand through receiveResult. Each step is checked
 * both on screen and through getUserInfo on the server. waitFor runs the main looper between polls
 * and gives up after 15 real seconds.
 */
package com.mitezo.pantieskt.profile

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.view.*
import android.widget.TextView
import androidx.fragment.app.*
import com.bumptech.glide.request.*
import com.contrarywind.view.WheelView
import com.mitezo.pantieskt.WithStubServer
import com.mitezo.pantieskt.net.NetManager
import com.mitezo.pantieskt.ui.activities.*
import com.mitezo.pantieskt.ui.fragments.UserProfileFragment
import com.mitezo.pantieskt.ui.widget.MessageDialog
import com.quadalio.sssupersense.R
import com.yalantis.ucrop.*
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import stubs.server.StubServer
import java.io.File
import java.time.Duration

/** The user's data and profile, with the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class ProfileJobTest : WithStubServer() {

    /**
     * A getter, so the current application is fetched on each use.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Returns the first result that is neither null nor false. Boolean conditions can therefore be
     * awaited and yield true, while other types yield their value.
     */
    private fun <T> waitFor(what: String, get: () -> T?): T {
        val end = System.currentTimeMillis() + 15_000
        while (true) {
            idle(); get()?.takeIf { it != false }?.let { return it }
            assertTrue("timed out: $what", System.currentTimeMillis() < end); Thread.sleep(10)
        }
    }

    private fun login(phone: String) = runBlocking {
        NetManager.restApi.getAuthCode(phone)
        // The login body is built as JSON by hand, using the SMS code the server recorded for the
        // phone.
        val body = """{"telephone":"$phone","authCode":"${StubServer.lastSmsCode(phone)}"}""".toRequestBody("application/json".toMediaType())
        NetManager.restApi.login(body).data.run { NetManager.saveToken(token, refreshToken) }
    }

    private fun server() = runBlocking { NetManager.restApi.getUserInfo().data }
    /**
     * Birthday, height and weight as the server holds them, in that order.
     */
    private fun body() = server().run { listOf(birthday, userHeight, bodyWeight) }
    private fun <T : Activity> open(c: Class<T>, i: Intent? = null) = launch(c, i)
    /**
     * Launches c from the intent the app itself started for it.
     */
    private fun <T : Activity> started(c: Class<T>) = open(c, next(c.name))

    /**
     * Takes started intents off the queue until one matches, waiting if none does yet.
     * Non-matching intents taken along the way are dropped.
     */
    private fun next(n: String): Intent = // the next started activity of that class or action
        waitFor(n) { generateSequence { shadowOf(app).nextStartedActivity }.firstOrNull { n == it.component?.className || n == it.action } }

    /**
     * Views are used as they are and activities by their decor view; anything else throws
     * ClassCastException.
     */
    private fun Any.v() = this as? View ?: (this as Activity).window.decorView
    /**
     * performClick must return true, meaning a click listener handled it.
     */
    private fun click(a: Any, id: Int) { assertTrue(a.v().findViewById<View>(id).performClick()); idle() }
    private fun text(a: Any, id: Int) = a.v().findViewById<TextView>(id).text.toString()
    /**
     * Message text of the newest MessageDialog.
     */
    private fun message(a: FragmentActivity) =
        idle().let { text(a.supportFragmentManager.fragments.filterIsInstance<MessageDialog>().last().requireView(), R.id.messageTv) }

    /**
     * Every WheelView under v, depth first in layout order, so indexes follow the picker's
     * left-to-right layout.
     */
    private fun wheels(v: View): List<WheelView> = if (v is WheelView) listOf(v) else
        (v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { wheels(g.getChildAt(it)) } } ?: emptyList()

    /** Opens a picker, turns its wheels (index to rows), taps OK. */
    private fun pick(a: FragmentActivity, open: Int, tag: String, vararg turns: Pair<Int, Int>) {
        // A turn (i, rows) scrolls wheel i by rows times the height of its first child. For
        // example 0 to 6 moves the first wheel six rows.
        click(a, open)
        val d = a.supportFragmentManager.findFragmentByTag(tag)!!.requireView()
        // Three simulated seconds let the scroll settle on a row before OK is tapped.
        for ((i, rows) in turns) wheels(d)[i].let { it.smoothScrollBy(0, rows * it.getChildAt(0).height) }
            .also { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3)) }
        click(d, R.id.okBtn)
    }

    /** The url Glide has shown as the avatar. */
    private fun shownUrl(a: Any) = (a.v().findViewById<View>(R.id.avatarIv).getTag(com.bumptech.glide.R.id.glide_custom_view_target_tag) as? Request)?.takeIf { it.isComplete }
        ?.let { SingleRequest::class.java.getDeclaredField("model").apply { isAccessible = true }.get(it) }

    @Test
    fun profileJob() {
        login("13800003001")
        val form = open(NewUserDataActivity::class.java)
        // Turns the date picker's first wheel one row.
        pick(form, R.id.birthdayLayout, "DatePickerDialog", 0 to 1)
        // Turns the first wheel six rows and the second 21, which must yield the height and weight
        // asserted below.
        pick(form, R.id.bodyDataLayout, "BodyDataPickerDialog", 0 to 6, 1 to 21)
        click(form, R.id.submitBtn)
        val main = started(MainActivity::class.java)
        // The form's values reach the server once MainActivity has started.
        assertEquals(listOf("1991-01-01", 175f, 70f), body())

        // profile tab: nickname from the server
        val profile = waitFor("profile") { main.supportFragmentManager.fragments.filterIsInstance<UserProfileFragment>().firstOrNull()?.view }
        // The nickname shown comes from the server.
        waitFor("nickname") { text(profile, R.id.userNameTv) == "用户3001" }

        // avatar: pick, compress, crop, send; the new avatar is shown
        click(profile, R.id.editUserInfoLayout)
        val edit = started(EditUserInfoActivity::class.java)
        click(edit, R.id.changeAvatarLayout)
        // IntArray(3) answers three permissions, all 0, which is PERMISSION_GRANTED.
        edit.onRequestPermissionsResult(100, shadowOf(edit).lastRequestedPermission.requestedPermissions, IntArray(3))
        // A 300 by 200 PNG in the cache directory, to pick as the avatar.
        val img = File(app.cacheDir, "a.png").apply { outputStream().use { Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) } }
        val pick = next(Intent.ACTION_GET_CONTENT)
        // a picked image that is gone can't be sent: the screen says so
        shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, Intent().setData(Uri.fromFile(File(app.cacheDir, "gone.png"))))
        waitFor("gone") { edit.supportFragmentManager.fragments.any { it is MessageDialog } }
        assertEquals("图片上传失败", message(edit))
        shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, Intent().setData(Uri.fromFile(img)))
        val crop = started(UCropActivity::class.java)
        // Waits until the crop screen finishes, then takes its result intent.
        val result = waitFor("crop") { crop.isFinishing }.let { shadowOf(crop).resultIntent }
        // The cropped bytes, kept to compare with what the server serves.
        val cropped = File(UCrop.getOutput(result)!!.path!!).readBytes()
        shadowOf(edit).receiveResult(crop.intent, shadowOf(crop).resultCode, result)
        // shownUrl reads the model of the avatar's completed Glide request through a private
        // field, and null while no completed request exists. The wait ends when the server's icon
        // equals the URL shown on screen.
        val icon = waitFor("avatar") { server().icon?.takeIf { it == shownUrl(edit) } }
        assertTrue(icon.endsWith(".png"))
        // What the server serves at that URL must be the cropped file, byte for byte.
        assertArrayEquals(cropped, okhttp3.OkHttpClient().newCall(okhttp3.Request.Builder().url(icon).build()).execute().body!!.bytes())

        // nickname: typed, handed back, sent
        click(edit, R.id.changeUserNameLayout)
        val name = started(EditUserNameActivity::class.java)
        name.findViewById<TextView>(R.id.userNameEt).text = "阿明"
        assertTrue(shadowOf(name).clickMenuItem(R.id.finish))
        // The name screen's result goes back to the edit screen, as the system would deliver it.
        shadowOf(edit).receiveResult(name.intent, shadowOf(name).resultCode, shadowOf(name).resultIntent)
        waitFor("name") { text(edit, R.id.userNameTv) == "阿明" }
        assertEquals("阿明", server().nickname)
        // Returning from the edit screen makes the profile tab show the new name at once.
        shadowOf(main).receiveResult(edit.intent, Activity.RESULT_OK, null)
        assertEquals("阿明", text(profile, R.id.userNameTv))
        waitFor("icon") { shownUrl(profile) == icon }

        // user data: shown and edited
        click(profile, R.id.itemMyInfo)
        val data = started(UserDataActivity::class.java)
        // The data screen shows the date with dots, and height and weight without decimals.
        assertEquals(listOf("1991.01.01", "175", "70"), listOf(R.id.birthdayTv, R.id.heightEt, R.id.weightEt).map { text(data, it) })
        // One row on the date picker's first wheel gives the next year; two rows on the weight
        // wheel add 2.
        pick(data, R.id.birthdayLayout, "DatePickerDialog", 0 to 1)
        pick(data, R.id.weightEt, "BodyDataPickerDialog", 1 to 2)
        click(data, R.id.submitBtn)
        // The screen closes once its save finishes.
        waitFor("saved") { data.isFinishing }
        assertEquals(listOf("1992-01-01", 175f, 72f), body())
    }

    @Test
    fun missingBodyDataOrNameIsRefused() {
        login("13800003002")
        val form = open(NewUserDataActivity::class.java)
        // An empty form is refused, with the weight complaint first.
        click(form, R.id.submitBtn)
        assertEquals("请选择体重", message(form))
        form.findViewById<TextView>(R.id.weightEt).text = "70"
        // With the weight filled in, the height is missing next.
        click(form, R.id.submitBtn)
        assertEquals("请选择身高", message(form))
        // A short real wait gives any request sent anyway time to reach the server.
        Thread.sleep(300)
        // The server still holds no weight.
        assertEquals(0f, server().bodyWeight)

        val name = open(EditUserNameActivity::class.java)
        assertTrue(shadowOf(name).clickMenuItem(R.id.finish))
        // An empty name is refused and the screen stays open.
        assertEquals("请输入用户名", message(name))
        assertFalse(name.isFinishing)
    }
}
