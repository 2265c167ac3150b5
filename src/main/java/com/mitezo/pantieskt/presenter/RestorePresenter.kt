/*
 * Reloads the user profile and device list into UserStore and tells the view whether that worked,
 * and logs the user out.
 */
package com.mitezo.pantieskt.presenter

import com.mitezo.pantieskt.beans.dataConvert
import com.mitezo.pantieskt.callback.ActionCallback
import com.mitezo.pantieskt.net.NetManager
import com.mitezo.pantieskt.net.UserStore
import com.mitezo.pantieskt.util.SuperSenseLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class RestorePresenter: BasePresenter<ActionCallback>() {
  companion object {
    val tag get() = TAG
    private const val TAG = "RestorePresenter"
  }

  fun getInitData() {
    launch(Dispatchers.IO) {
      try {
        UserStore.setUserInfo(NetManager.restApi.getUserInfo().dataConvert())
        val deviceList = NetManager.restApi.getDeviceList().dataConvert()
        // Replaces the stored devices instead of appending, so repeated calls leave no duplicates;
        // if the user info request throws, this list is left as it was.
        UserStore.devices.run {
          clear()
          addAll(deviceList)
        }
        withContext(Dispatchers.Main) {
          view?.onActionCompleted(true)
        }
      } catch (e: Exception) {
        SuperSenseLogger.recordErrorWithException(tag, "", e)
        withContext(Dispatchers.Main) {
          view?.onActionCompleted(false)
        }
      }
    }
  }

  fun logout() {
    // Local user data is cleared before the server call, and a failed server logout is only
    // logged.
    UserStore.clear()

    launch {
      try {
        NetManager.restApi.logout().dataConvert()
      } catch (e: Exception) {
        SuperSenseLogger.recordException(tag, e)
      }
    }
  }

  override fun initData() {
  }
}
