/*
 * Two separate steps: init configures the SDK for a phone device, and registerPush asks PushAgent
 * to register. Unless the caller passes its own callback, the outcome is logged with the device
 * token on success or the two failure strings.
 */
package com.mitezo.pantieskt.util

import android.app.Application
import android.content.Context
import com.umeng.commonsdk.UMConfigure
import com.umeng.message.IUmengRegisterCallback
import com.umeng.message.PushAgent

/**
 * 友盟初始化与推送注册；appkey、渠道和推送密钥由SDK从AndroidManifest的meta-data读取。
 */
object UmengInitializer {

    private const val TAG = "UmengInitializer"

    fun init(application: Application) {
        UMConfigure.init(application, UMConfigure.DEVICE_TYPE_PHONE, null)
    }

    fun registerPush(context: Context, callback: IUmengRegisterCallback = object : IUmengRegisterCallback {
        override fun onSuccess(deviceToken: String?) {
            SuperSenseLogger.info(TAG, "push registered, deviceToken: $deviceToken")
        }

        override fun onFailure(s: String?, s1: String?) {
            SuperSenseLogger.recordError(TAG, "push register failed, s: $s, s1: $s1")
        }
    }) {
        // register hands the outcome to the caller only through the callback; this function
        // returns nothing.
        PushAgent.getInstance(context).register(callback)
    }
}
