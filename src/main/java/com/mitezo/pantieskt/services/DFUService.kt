/*
 * Subclasses the Nordic DFU library's base service so its notifications open SplashActivity, with
 * the library's debug mode turned off.
 */
package com.mitezo.pantieskt.services

import android.app.Activity
import com.mitezo.pantieskt.ui.activities.SplashActivity
import no.nordicsemi.android.dfu.DfuBaseService

class DFUService : DfuBaseService() {
    override fun getNotificationTarget(): Class<out Activity> {
        return SplashActivity::class.java
    }

    override fun isDebug(): Boolean {
        return false
    }
}
