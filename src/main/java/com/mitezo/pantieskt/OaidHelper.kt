/*
 * Holds one MdidSdk instance and the last OAID reported through setOaid. init releases any earlier
 * SDK before creating a new one that reports to OaidListener's shared instance, so only one SDK
 * stays registered.
 */
package com.mitezo.pantieskt

import android.content.Context
import com.bun.miitmdid.core.MdidSdk

object OaidHelper {
    private var sdk: MdidSdk? = null
    private var oaid: String? = null

    fun release() {
        if (sdk != null) {
            sdk!!.UnInitSdk()
        }
        sdk = null
    }

    fun setOaid(oaid: String?) {
        this.oaid = oaid
    }

    fun init(context: Context?) {
        release()
        sdk = MdidSdk()
        if (sdk != null) {
            sdk!!.InitSdk(context, OaidListener.instance)
        }
    }

}
