/*
 * Receives the tap on a push notification and routes the user into the app. The push SDK hands the
 * message to onMessage, which logs the body extra and starts either SplashActivity or
 * MainActivity. This screen then finishes itself half a second later on the main thread.
 */
package com.mitezo.pantieskt.ui.activities

import android.content.Intent
import android.os.Bundle
import com.mitezo.pantieskt.net.UserStore
import com.mitezo.pantieskt.util.SuperSenseLogger
import com.quadalio.sssupersense.R
import com.umeng.message.UmengNotifyClickActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 消息点击打开应用回调页面
 */
class PushNotificationActivity : UmengNotifyClickActivity(), CoroutineScope by CoroutineScope(Dispatchers.Default) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_push)
    }

    override fun onMessage(intent: Intent?) {
        super.onMessage(intent)
        // The body is read from the activity's own launching intent, not from the intent argument.
        val bodyText = this.intent.getStringExtra("body")
        SuperSenseLogger.debug(LOG_TAG, "body: $bodyText")
        // When isMinDateMissing is true the app goes through the splash screen; otherwise
        // MainActivity opens directly.
        if (UserStore.isMinDateMissing) {
            SuperSenseLogger.debug(LOG_TAG, "启动APP")
            startActivity(Intent(this@PushNotificationActivity, SplashActivity::class.java))
        } else {
            SuperSenseLogger.debug(LOG_TAG, "APP在线， 打开MainActivity")
            startActivity(Intent(this@PushNotificationActivity, MainActivity::class.java))
        }

        // close this page after a short delay, on the main thread
        launch {
            delay(500L)
            withContext(Dispatchers.Main) {
                finish()
            }
        }
    }

    companion object {
        private val LOG_TAG = "PushNotificationActivity"
    }
}
