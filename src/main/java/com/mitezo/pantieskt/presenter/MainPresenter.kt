/*
 * Runs the main screen's startup and update checks on IO coroutines and reports each result to the
 * attached view on the main thread. init fills UserStore with user info and devices when nothing
 * is cached. checkForUpdate and checkForFirmwareUpdate keep a per-day date in the app's private
 * SharedPreferences so that non-forced prompts appear at most once a day. uploadUMToken sends a
 * push token and only logs failures. Callbacks pass a success flag, and failures also pass the
 * exception message. While view is null, results are dropped.
 */
package com.mitezo.pantieskt.presenter

import android.content.Context
import android.text.TextUtils
import com.mitezo.pantieskt.beans.UpdateAppInfo
import com.mitezo.pantieskt.beans.dataConvert
import com.mitezo.pantieskt.callback.AppUpdateCallback
import com.mitezo.pantieskt.net.NetManager
import com.mitezo.pantieskt.net.UserStore
import com.mitezo.pantieskt.util.CommonUtil
import com.mitezo.pantieskt.util.SuperSenseLogger
import com.mitezo.pantieskt.util.toRequestBody
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Log tag used by every logger call in this presenter.
 */
private const val TAG = "MainPresenter"

class MainPresenter : BasePresenter<AppUpdateCallback>() {


    /**
     * 初始化数据
     */
    fun init() {
        // Network and storage work runs on Dispatchers.IO, and each view callback switches to
        // Dispatchers.Main first.
        launch(Dispatchers.IO) {
            try {
                // User info and devices are loaded only when no user info is cached. User info is
                // set after the device list is in, so if either fetch throws, a later init() loads
                // both again.
                if (UserStore.getUserInfo() == null) {
                    val userInfo = NetManager.restApi.getUserInfo().dataConvert()
                    val deviceList = NetManager.restApi.getDeviceList().dataConvert()
                    UserStore.devices.also {
                        it.clear()
                        it.addAll(deviceList)
                    }
                    UserStore.setUserInfo(userInfo)
                }

                withContext(Dispatchers.Main) {
                    // Success is reported both after a fresh load and when cached user info
                    // skipped the fetch.
                    view?.onInitCompleted(true)
                }
            } catch (e: Exception) {
                SuperSenseLogger.recordErrorWithException(TAG, "", e)
                withContext(Dispatchers.Main) {
                    view?.onInitCompleted(false, e.message)
                }
            }
        }
    }


    override fun initData() {

    }

    /**
     * 检查是否需要更新
     *
     * @param context 上下文
     */
    fun checkForUpdate(context: Context) {
        launch(Dispatchers.IO) {
            try {
                // The type argument is nullable, so a null result means no upgrade info, and that
                // null is still passed on to the view.
                val upgradeInfo = NetManager.restApi.getAppUpgradeInfo().dataConvert<UpdateAppInfo?>()
                //如果强制更新则回调到具体的activity中进行数据加载
                if (upgradeInfo?.isForced == true) {
                    withContext(Dispatchers.Main) {
                        view?.onCheckAppUpdateCompleted(true, upgradeInfo)
                    }
                    return@launch
                }

                val sharedPreferences = context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE)
                val lastCheckUpdateTime = sharedPreferences.getString("lastCheckUpdateTime", "")
                SuperSenseLogger.debug(TAG, "last check update time: $lastCheckUpdateTime")
                SuperSenseLogger.debug(TAG, "today: ${CommonUtil.formatDate(CommonUtil.parseToday())}")
                // No stored date means the app has never recorded a check, so the upgrade info is
                // shown.
                if (lastCheckUpdateTime == null || TextUtils.isEmpty(lastCheckUpdateTime)) {
                    SuperSenseLogger.debug(TAG, "当天尚未检查APP更新")
                    withContext(Dispatchers.Main) {
                        view?.onCheckAppUpdateCompleted(true, upgradeInfo)
                    }
                } else {
                    // Both sides are parsed dates, and compareTo gives 0 only when the stored date
                    // equals today.
                    val diff = CommonUtil.parseDate(lastCheckUpdateTime).compareTo(CommonUtil.parseToday())
                    //如果当天已经检查过更新则不提示更新更新
                    if (diff == 0) {
                        SuperSenseLogger.debug(TAG, "当天已检查过APP更新")
                        // On a same-day repeat the callback still reports success but leaves out
                        // the upgrade info, so nothing is offered again.
                        withContext(Dispatchers.Main) { view?.onCheckAppUpdateCompleted(true) }
                    } else {
                        SuperSenseLogger.debug(TAG, "当天尚未检查APP更新")
                        withContext(Dispatchers.Main) {
                            view?.onCheckAppUpdateCompleted(true, upgradeInfo)
                        }
                    }
                }
                // This write is reached after every non-forced path, same-day repeats included. It
                // is skipped only when an exception jumps to the catch.
                sharedPreferences.edit().putString("lastCheckUpdateTime", CommonUtil.formatDate(CommonUtil.parseToday())).apply()
            } catch (e: Exception) {
                SuperSenseLogger.recordException(TAG, e)
                withContext(Dispatchers.Main) {
                    view?.onCheckAppUpdateCompleted(false, null, e.message)
                }
            }
        }
    }

    /**
     * 检查是否需要固件更新
     *
     * @param context 上下文
     */
    fun checkForFirmwareUpdate(context: Context, firmwareVersion: String, hardwareVersion: String) {
        // Unlike checkForUpdate, the date check runs on the caller's thread before any coroutine
        // starts. On the same-day path the view is called directly from that thread.
        val sharedPreferences = context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE)
        val lastCheckFirmwareUpdateTime = sharedPreferences.getString("lastCheckFirmwareUpdateTime", "")
        SuperSenseLogger.debug(TAG, "last check firmware update time: $lastCheckFirmwareUpdateTime")
        SuperSenseLogger.debug(TAG, "today: ${CommonUtil.formatDate(CommonUtil.parseToday())}")

        if (lastCheckFirmwareUpdateTime != null && !TextUtils.isEmpty(lastCheckFirmwareUpdateTime)) {
            val diff = CommonUtil.parseDate(lastCheckFirmwareUpdateTime).compareTo(CommonUtil.parseToday())
            //如果当天已经检查过固件更新则不需要更新
            if (diff == 0) {
                SuperSenseLogger.debug(TAG, "当天已检查过固件更新")
                view?.onCheckFirmwareUpdateCompleted(true)
                return
            }
        }
        // The date is saved before the request is sent, so a failed request still counts as
        // today's check and is not retried until the date changes.
        sharedPreferences.edit().putString("lastCheckFirmwareUpdateTime", CommonUtil.formatDate(CommonUtil.parseToday())).apply()
        launch(Dispatchers.IO) {
            try {
                // Both versions go in one request body built from the map. A null result reaches
                // the view as success with no firmware info.
                val updateAppInfo = NetManager.restApi.getAppFirmwareInfo(mapOf(
                        "firmwareVersion" to firmwareVersion,
                        "hardwareVersion" to hardwareVersion
                ).toRequestBody()).dataConvert<UpdateAppInfo?>()
                withContext(Dispatchers.Main) {
                    view?.onCheckFirmwareUpdateCompleted(true, updateAppInfo)
                }
            } catch (e: Exception) {
                SuperSenseLogger.recordException(TAG, e)

                withContext(Dispatchers.Main) {
                    view?.onCheckFirmwareUpdateCompleted(false, null, e.message)
                }
            }
        }
    }

    /**
     * 将友盟推送SDK获取的Token上传到服务器
     *
     */
    fun uploadUMToken(token: String) {
        // The work is fire-and-forget: no view callback is made on either success or failure.
        launch(Dispatchers.IO) {
            try {
                val resp = NetManager.restApi.updateUserInfo(
                        mapOf<String, Any?>(
                                "deviceToken" to token
                        ).toRequestBody()
                )
                // The converted value is discarded. The call is kept so that any exception it
                // raises reaches the catch below and is recorded.
                resp.dataConvert<Any>()
            } catch (e: Exception) {
                SuperSenseLogger.recordException(TAG, e)
            }
        }
    }
}
