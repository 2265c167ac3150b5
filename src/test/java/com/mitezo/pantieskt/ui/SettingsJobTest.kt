/*
 * Drives the settings, profile, account-cancel, guide and push-tap flows end to end under
 * Robolectric against StubServer. Each test logs in a fresh phone number through NetManager's REST
 * API, launches activities, and follows the intents they start through the shadow application's
 * started-activity queue. Helpers open the next started activity after checking its class, find
 * the newest MessageDialog fragment, and poll conditions while draining the main looper, because
 * server replies arrive off the main thread. serverCode calls the server with a plain OkHttp
 * client, so it shows whether a token is still accepted there. Tests then check prefs, database
 * rows, WebView URLs and dialog text to confirm each step's effect.
 */
package com.mitezo.pantieskt.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.FragmentActivity
import androidx.room.RoomDatabase
import androidx.viewpager.widget.ViewPager
import com.mitezo.pantieskt.WithStubServer
import com.mitezo.pantieskt.db.AppDataBaseHelper
import com.mitezo.pantieskt.net.NetManager
import com.mitezo.pantieskt.ui.activities.*
import com.mitezo.pantieskt.ui.fragments.UserProfileFragment
import com.mitezo.pantieskt.ui.widget.MessageDialog
import com.quadalio.sssupersense.R
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.server.StubServer

/** Settings, account, web pages, guide and push taps, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class SettingsJobTest : WithStubServer() {

    /**
     * Both are getters, so every use reads the current application. The tests seed and read flags
     * such as hasShowGuide and auto_connect in the private preferences file named after the
     * package.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val prefs get() = app.getSharedPreferences(app.packageName, Context.MODE_PRIVATE)

    /**
     * Polls cond every 10 ms for up to 10 seconds, idling the main looper after each sleep so
     * callbacks posted by background work can run. A condition that is already true returns at
     * once, without idling. Once the deadline passes, the assertion fails with the given label.
     */
    private fun waitFor(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!cond()) {
            assertTrue("timed out: $what", System.currentTimeMillis() < end)
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    /**
     * Requests an SMS code first so StubServer holds one for this phone, then logs in with it and
     * stores both tokens through NetManager. runBlocking makes the suspend calls synchronous, and
     * the final !! fails the test if no token came back.
     */
    private fun login(phone: String): String = runBlocking {
        NetManager.restApi.getAuthCode(phone)
        val body = """{"telephone":"$phone","authCode":"${StubServer.lastSmsCode(phone)}"}"""
            .toRequestBody("application/json".toMediaType())
        val r = NetManager.restApi.login(body).data
        NetManager.saveToken(r.token, r.refreshToken)
        r.token!!
    }

    /** The code the server answers for a request made with [token] (401 once it is dropped). */
    private fun serverCode(token: String): Int {
        // The raw token goes into the Authorization header, bypassing NetManager's client, so the
        // app's own token handling cannot alter the answer. The code is pulled from the JSON body
        // by regex, so a body without a "code" field makes find return null and the !! throw.
        val req = Request.Builder().url(StubServer.baseUrl + "userInfo/getUserInfo").header("Authorization", token).build()
        val text = OkHttpClient().newCall(req).execute().body!!.string()
        return Regex("\"code\":(\\d+)").find(text)!!.groupValues[1].toInt()
    }

    /**
     * Each call consumes one queued intent, so checking an intent also removes it from the queue.
     */
    private fun nextStarted(): Intent = shadowOf(app).nextStartedActivity ?: throw AssertionError("no activity started")

    /**
     * With no intent given, it takes the next started one and asserts its target class before
     * launching. A test thereby verifies where a click navigated and also gets the live activity.
     */
    private fun <T : Activity> open(type: Class<T>, intent: Intent? = null): T {
        val next = intent ?: nextStarted()
        assertEquals(type.name, next.component!!.className)
        return launch(type, next)
    }

    /**
     * performClick returns true only when a click listener ran, so the assertion catches a view
     * that has no handler.
     */
    private fun click(a: Activity, id: Int) = assertTrue(a.findViewById<View>(id).performClick())

    /**
     * Idles first so a dialog's pending fragment transaction is committed, then returns the last
     * MessageDialog. It throws when there is none and, unlike shown, does not require the dialog's
     * view to exist.
     */
    private fun dialog(a: FragmentActivity): MessageDialog {
        shadowOf(Looper.getMainLooper()).idle()
        return a.supportFragmentManager.fragments.filterIsInstance<MessageDialog>().last()
    }

    /**
     * Returns null until a MessageDialog with a created view exists, so polling can wait for
     * dialogs raised by a server reply.
     */
    private fun shown(a: FragmentActivity) =
        a.supportFragmentManager.fragments.filterIsInstance<MessageDialog>().lastOrNull { it.view != null }

    private fun MessageDialog.text() = requireView().findViewById<TextView>(R.id.messageTv).text.toString()
    private fun MessageDialog.ok() = requireView().findViewById<View>(R.id.okBtn).performClick()

    /**
     * Counts rows in day_data directly through Room's open helper, without going through any DAO.
     */
    private fun dayRows(db: RoomDatabase) =
        db.openHelper.writableDatabase.query("SELECT COUNT(*) FROM day_data").use { it.moveToFirst(); it.getInt(0) }

    @Test
    fun settingsJob() {
        val token = login("13800000001")
        // first start: Main shows the guide once
        val main = launch(MainActivity::class.java)
        val guide = open(GuideActivity::class.java)
        val pager = guide.findViewById<ViewPager>(R.id.contentVp)
        // Seven pages have indexes 0 to 6, so six next clicks reach the last page, where the
        // finish button is used.
        assertEquals(7, pager.adapter!!.count)
        repeat(6) { click(guide, R.id.nextBtn); shadowOf(Looper.getMainLooper()).idle() }
        assertEquals(6, pager.currentItem)
        click(guide, R.id.finishBtn)
        assertTrue(guide.isFinishing)
        Robolectric.buildActivity(GuideActivity::class.java).setup().destroy()
        assertTrue(prefs.getBoolean("hasShowGuide", false))

        // profile tab: health tips, help center (guide, manual), more settings
        waitFor("profile tab") { main.supportFragmentManager.fragments.any { it is UserProfileFragment } }
        val profile = main.supportFragmentManager.fragments.filterIsInstance<UserProfileFragment>().single()
        profile.requireView().findViewById<View>(R.id.itemTips).performClick()
        val tips = open(HealthTipsActivity::class.java)
        // lastLoadedUrl stays null until the page calls loadUrl, so the URL is only checked after
        // it appears.
        waitFor("tips page") { shadowOf(tips.findViewById<WebView>(R.id.webView)).lastLoadedUrl != null }
        assertTrue(shadowOf(tips.findViewById<WebView>(R.id.webView)).lastLoadedUrl.endsWith("pages/tips.html"))
        profile.requireView().findViewById<View>(R.id.itemHelpCenter).performClick()
        val help = open(HelpCenterActivity::class.java)
        click(help, R.id.itemGuide)
        val fromHelp = open(GuideActivity::class.java)
        // Unlike a guide launched directly (see the back-and-skip test), the jump button here
        // closes the screen without a confirmation dialog.
        click(fromHelp, R.id.jumpBtn) // no exit question from the help center
        assertTrue(fromHelp.isFinishing)
        click(help, R.id.itemInstructions)
        val manual = open(ManualActivity::class.java)
        waitFor("manual page") { shadowOf(manual.findViewById<WebView>(R.id.webView)).lastLoadedUrl != null }
        assertTrue(shadowOf(manual.findViewById<WebView>(R.id.webView)).lastLoadedUrl.endsWith("pages/manual.html"))

        profile.requireView().findViewById<View>(R.id.itemMore).performClick()
        val more = open(MoreSettingsActivity::class.java)
        val auto = more.findViewById<SwitchCompat>(R.id.autoConnectBtn)
        assertTrue(auto.isChecked)
        // The switch is marked pressed so the click counts as a user toggle for any listener that
        // checks isPressed.
        auto.isPressed = true
        auto.performClick()
        // The default of true means a missing key fails the check just as an unchanged value
        // would.
        assertFalse(prefs.getBoolean("auto_connect", true))
        click(more, R.id.aboutUsLayout)
        val about = open(AboutUsActivity::class.java)
        waitFor("about page") { shadowOf(about.findViewById<WebView>(R.id.webView)).lastLoadedUrl != null }
        assertTrue(shadowOf(about.findViewById<WebView>(R.id.webView)).lastLoadedUrl.endsWith("pages/about.html"))
        click(more, R.id.privacyPolicyBtn); open(PrivacyPolicyActivity::class.java)
        click(more, R.id.userAgreementBtn); val agreement = open(UserAgreementActivity::class.java)
        click(more, R.id.feedbackLayout); val feedback = open(FeedbackActivity::class.java)
        // The script-running pages load no plain-http content.
        for (page in listOf(about, agreement, feedback))
            assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, page.findViewById<WebView>(R.id.webView).settings.mixedContentMode)

        // log out: server logout, tables cleared, token gone, Login opens
        val db = AppDataBaseHelper::class.java.getDeclaredField("database")
            .apply { isAccessible = true }.get(AppDataBaseHelper.getInstance()) as RoomDatabase
        // One seeded row means the later count of zero proves logout cleared the table, rather
        // than the table having been empty all along.
        db.openHelper.writableDatabase.execSQL("INSERT INTO day_data VALUES (1, '[]')")
        click(more, R.id.logoutLayout)
        // Logout first asks for confirmation; the OK click is what starts it.
        dialog(more).ok()
        // peek leaves the Login intent queued, unlike nextStarted, which would consume it.
        waitFor("login opens") { shadowOf(app).peekNextStartedActivity()?.component?.className == LoginActivity::class.java.name }
        assertNull(NetManager.getToken())
        assertEquals(0, dayRows(db))
        // A 401 shows the token was invalidated on the server, not only removed locally.
        assertEquals(401, serverCode(token))
    }

    @Test
    fun cancelAccountNeedsTheRightCode() {
        // Each test uses its own phone number, so per-phone SMS codes and accounts do not mix
        // between tests.
        val token = login("13800000002")
        val step1 = launch(CancelAccountActivity::class.java)
        click(step1, R.id.nextBtn)
        val step2 = open(CancelAccountStep2Activity::class.java)
        val codeBtn = step2.findViewById<TextView>(R.id.getVerifyCodeBtn)
        // The button text is saved so that a change in it marks the countdown start, after which
        // the code request has reached the server.
        val before = codeBtn.text.toString()
        click(step2, R.id.getVerifyCodeBtn)
        waitFor("countdown") { codeBtn.text.toString() != before }
        val code = StubServer.lastSmsCode("13800000002")!!
        // an empty code is refused before any request
        click(step2, R.id.completedBtn)
        assertEquals("请输入验证码", dialog(step2).text())
        dialog(step2).ok()
        // a wrong code is refused by the server; the account stays
        val wrong = if (code == "000000") "111111" else "000000"
        step2.findViewById<TextView>(R.id.verifyCodeEt).text = wrong
        click(step2, R.id.completedBtn)
        // This confirms the dialog shown on submit. The server's answer then arrives as a newer
        // dialog, which the next line waits for.
        dialog(step2).ok()
        waitFor("failure shown") { shown(step2)?.text() == "验证码错误" }
        dialog(step2).ok()
        // A 200 shows that the refused code left the account and its token valid.
        assertEquals(200, serverCode(token))
        step2.findViewById<TextView>(R.id.verifyCodeEt).text = code
        click(step2, R.id.completedBtn)
        dialog(step2).ok()
        waitFor("success shown") { shown(step2)?.text() == step2.getString(R.string.cancel_account_success) }
        dialog(step2).ok()
        assertEquals(LoginActivity::class.java.name, nextStarted().component!!.className)
        assertNull(NetManager.getToken())
        assertEquals(401, serverCode(token))
    }

    @Test
    fun backOnMainAsksAndGuideSkipAsksOnFirstStart() {
        // commit writes synchronously, so the flag is stored before Main reads it.
        prefs.edit().putBoolean("hasShowGuide", true).commit()
        login("13800000003")
        val main = launch(MainActivity::class.java)
        // takeIf ignores any other started activity, so only a guide launch makes the check fail.
        assertNull(shadowOf(app).peekNextStartedActivity()?.takeIf { it.component?.className == GuideActivity::class.java.name })
        // A true result means Main consumed the back key. It only finishes once the confirmation
        // dialog is accepted.
        assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)))
        assertFalse(main.isFinishing)
        dialog(main).ok()
        assertTrue(main.isFinishing)

        // Launched directly, the guide's jump button asks before closing, unlike when it is opened
        // from the help center.
        val guide = launch(GuideActivity::class.java)
        click(guide, R.id.jumpBtn)
        assertFalse(guide.isFinishing)
        dialog(guide).ok()
        assertTrue(guide.isFinishing)
    }

    @Test
    fun pushTapOpensSplashWithoutDataElseMain() {
        val push = launch(PushNotificationActivity::class.java)
        // No user info is stored at this point, so the tap is routed to SplashActivity.
        push.onMessage(Intent())
        assertEquals(SplashActivity::class.java.name, nextStarted().component!!.className)
        // This stores a UserInfo with minDate set, parsed with the matching date format. After it,
        // the same tap is routed to MainActivity.
        com.mitezo.pantieskt.net.UserStore.setUserInfo(
            com.google.gson.GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create().fromJson("""{"minDate":"2026-12-01 00:00:00"}""", com.mitezo.pantieskt.beans.UserInfo::class.java))
        push.onMessage(Intent())
        assertEquals(MainActivity::class.java.name, nextStarted().component!!.className)
        // UserStore is cleared so the next test starts without user info.
        com.mitezo.pantieskt.net.UserStore.setUserInfo(null)
    }
}
