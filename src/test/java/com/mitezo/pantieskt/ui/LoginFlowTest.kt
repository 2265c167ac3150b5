/*
 * Follows the launcher path in Robolectric against StubServer: SplashActivity's agreement dialog,
 * LoginActivity's code request and login, and a session that is restored or dropped depending on
 * the stored token. Each screen is opened from the intent the previous one started, and open
 * checks that target before launching. waitFor spins the main looper until an asynchronous result
 * shows. The preferences file named after the package holds the agreement flag and the tokens, and
 * tests write it directly to choose a path. NetManager and UserStore carry the session across
 * screens within a test.
 */
package com.mitezo.pantieskt.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.mitezo.pantieskt.WithStubServer
import com.mitezo.pantieskt.net.NetManager
import com.mitezo.pantieskt.net.UserStore
import com.mitezo.pantieskt.ui.activities.LoginActivity
import com.mitezo.pantieskt.ui.activities.MainActivity
import com.mitezo.pantieskt.ui.activities.NewUserDataActivity
import com.mitezo.pantieskt.ui.activities.SplashActivity
import com.mitezo.pantieskt.ui.widget.MessageDialog
import com.quadalio.sssupersense.R
import kotlinx.android.synthetic.main.activity_login.*
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.server.StubServer

/** First start, login and session restore, from the launcher, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class LoginFlowTest : WithStubServer() {

    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Holds show_user_agreement, token, refresh_token and only_code.
     */
    private val prefs get() = app.getSharedPreferences(app.packageName, Context.MODE_PRIVATE)

    /**
     * Works like a polling loop with a 10 s limit: it idles the main looper, returns the first
     * non-null lookup and fails with the description otherwise.
     */
    private fun <T> waitFor(what: String, get: () -> T?): T {
        val end = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            get()?.let { return it }
            Thread.sleep(10)
        }
        throw AssertionError("timed out waiting for $what")
    }

    /**
     * Returns the newest MessageDialog with a view other than after, so a second dialog can be
     * told apart from one still attached.
     */
    private fun dialog(activity: FragmentActivity, after: MessageDialog? = null) = waitFor("dialog") {
        activity.supportFragmentManager.fragments.filterIsInstance<MessageDialog>().lastOrNull { it !== after && it.view != null }
    }

    private fun MessageDialog.text(id: Int) = requireView().findViewById<TextView>(id).text.toString()

    /**
     * Waits for the next started intent and takes it off the queue.
     */
    private fun started(): Intent = waitFor("started activity") { shadowOf(app).nextStartedActivity }

    private fun <T : Activity> open(type: Class<T>, intent: Intent? = null): T {
        // A wrong navigation fails here, before the activity is launched.
        if (intent != null) assertEquals(type.name, intent.component!!.className)
        return launch(type, intent)
    }

    /** Gets a code and logs in through the login screen; returns the screen it opens. */
    private fun login(activity: LoginActivity, phone: String, code: (String) -> String = { it }): Intent {
        activity.phoneNumberEt.setText(phone)
        // The code is remembered before asking, so an older code is not taken for the new one.
        val before = StubServer.lastSmsCode(phone)
        activity.getCaptchaBtn.performClick()
        // a phone that logged in before still has its old code: wait for the new one
        val sms = waitFor("sms") { StubServer.lastSmsCode(phone)?.takeIf { it != before } }
        // The code lambda lets a caller alter the code; by default it is entered unchanged.
        activity.captchaEt.setText(code(sms))
        activity.loginBtn.performClick()
        // Returns the intent the login started, so the caller checks which screen follows.
        return started()
    }

    @Test
    fun firstStartLogsInNewUserAndLaterStartRestoresSession() {
        // first start: Cancel closes and stores nothing; the dialog shows again
        val first = open(SplashActivity::class.java)
        // Cancel finishes the splash without writing the flag, so its default of true still reads
        // back.
        dialog(first).requireView().findViewById<TextView>(R.id.cancelBtn).performClick()
        assertTrue(first.isFinishing)
        assertTrue(prefs.getBoolean("show_user_agreement", true))
        val splash = open(SplashActivity::class.java)
        val agreement = dialog(splash)
        assertTrue(agreement.text(R.id.messageTv).contains("《隐私政策》"))
        agreement.requireView().findViewById<TextView>(R.id.okBtn).performClick()
        // Accepting stores false, which skips the dialog on later starts.
        assertEquals(false, prefs.getBoolean("show_user_agreement", true))
        val login = open(LoginActivity::class.java, started())

        // get code: the countdown runs; a wrong code shows the server's message
        val phone = "13800001111"
        login.phoneNumberEt.setText(phone)
        login.getCaptchaBtn.performClick()
        val sms = waitFor("sms") { StubServer.lastSmsCode(phone) }
        // During the countdown the button no longer shows the get_captcha text.
        assertNotEquals(app.getString(R.string.get_captcha), login.getCaptchaBtn.text.toString())
        // Picks a code that is surely different from the real one.
        login.captchaEt.setText(if (sms == "000000") "111111" else "000000")
        login.loginBtn.performClick()
        val wrong = dialog(login)
        assertTrue(wrong.text(R.id.messageTv).isNotEmpty())
        // A refused code stores no token.
        assertNull(NetManager.getToken())
        // a failed login lets the user ask for a new code at once
        assertEquals(app.getString(R.string.get_captcha), login.getCaptchaBtn.text.toString())

        login.captchaEt.setText(sms)
        login.loginBtn.performClick()
        // A phone the server has not seen before is sent to NewUserDataActivity.
        open(NewUserDataActivity::class.java, started())
        val token = prefs.getString("token", null)!!
        assertTrue(prefs.getString("refresh_token", null)!!.isNotEmpty())
        assertTrue(prefs.getString("only_code", null)!!.isNotEmpty())

        // a later start restores the session from the stored token
        UserStore.setUserInfo(null)
        // With the user and devices cleared, the user checked after the restart has to come back
        // through the stored token.
        UserStore.devices.clear()
        open(SplashActivity::class.java)
        open(MainActivity::class.java, started())
        assertEquals(phone, UserStore.getUserInfo()!!.telephone)
        assertEquals(token, NetManager.getToken())
    }

    @Test
    fun leavingTheSplashDuringItsSecondOpensNothing() {
        // Skipping the agreement makes the splash go straight to its wait.
        prefs.edit().putBoolean("show_user_agreement", false).commit()
        // The activity is created and destroyed at once, inside the wait.
        Robolectric.buildActivity(SplashActivity::class.java).create().destroy()
        Thread.sleep(1500) // the splash waits one second off the main thread
        // Runs anything the background wait posted back.
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun emptyFieldsAreRefused() {
        val login = open(LoginActivity::class.java)
        // With both fields empty, the code message comes first, so the code is checked before the
        // phone.
        login.loginBtn.performClick()
        val noCode = dialog(login)
        assertEquals(app.getString(R.string.login_captcha_input_title), noCode.text(R.id.messageTv))
        login.captchaEt.setText("123456")
        login.loginBtn.performClick()
        // Passing noCode makes the helper find the new dialog rather than the first one.
        assertEquals(app.getString(R.string.login_phone_input_title), dialog(login, noCode).text(R.id.messageTv))
        login.getCaptchaBtn.performClick()
        // With no phone entered, asking for a code starts no screen.
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun expiredTokenIsRefreshedAndFailedRefreshLogsOut() {
        val phone = "13800002222"
        open(NewUserDataActivity::class.java, login(open(LoginActivity::class.java), phone))
        val token = NetManager.getToken()

        // 401 -> refresh -> the call is retried with the new token
        StubServer.expireTokens()
        // The call succeeds after the expiry, so it was retried with a refreshed token.
        assertEquals(phone, runBlocking { NetManager.restApi.getUserInfo() }.data.telephone)
        assertNotEquals(token, NetManager.getToken())

        // a refresh that fails logs out and opens Login; the known user then goes to Main
        NetManager.saveToken(NetManager.getToken(), "unknown")
        StubServer.expireTokens()
        // The 401 reaches the caller once the refresh has failed.
        assertEquals(401, runBlocking { NetManager.restApi.getUserInfo() }.code)
        assertNull(NetManager.getToken())
        assertNull(NetManager.getOnlyCode())
        // The logout opens the login screen.
        val login = open(LoginActivity::class.java, started())
        // The phone is known by now, so this login leads to MainActivity.
        open(MainActivity::class.java, login(login, phone))
    }

    @Test
    fun failedRestoreLogsOutToLogin() {
        // Stale tokens are stored and the agreement is skipped, so the splash tries a restore at
        // once.
        prefs.edit().putBoolean("show_user_agreement", false).putString("token", "stale")
            .putString("refresh_token", "stale").commit()
        NetManager.init(app)
        open(SplashActivity::class.java)
        open(LoginActivity::class.java, started())
        // The token may be cleared after the login screen opens, so the test waits for it.
        waitFor("token cleared") { if (NetManager.getToken() == null) true else null }
        assertNull(UserStore.getUserInfo())
    }
}
