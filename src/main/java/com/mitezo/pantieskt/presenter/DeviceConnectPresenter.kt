/*
 * Binds, removes and chooses the default device for a DeviceCallback view. Each network action
 * runs on Dispatchers.IO and calls NetManager.restApi. It then updates the shared
 * UserStore.devices list and reports back to the view on Dispatchers.Main. Bind and remove refetch
 * the whole list from the server after success, while switching the default only rewrites the
 * local list. An exception at any step skips the remaining steps and is logged, then sent to the
 * view as a failure with its message.
 */
package com.mitezo.pantieskt.presenter

import com.mitezo.pantieskt.beans.DeviceListItem
import com.mitezo.pantieskt.beans.dataConvert
import com.mitezo.pantieskt.callback.DeviceCallback
import com.mitezo.pantieskt.net.NetManager
import com.mitezo.pantieskt.net.UserStore
import com.mitezo.pantieskt.util.SuperSenseLogger
import com.mitezo.pantieskt.util.toRequestBody
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class DeviceConnectPresenter : BasePresenter<DeviceCallback>() {
  companion object {
    val TAG = "DeviceConnectPresenter"
  }

  fun bindService(nickname: String, macAddress: String) {
    launch(Dispatchers.IO) {
      try {
        val params = mutableMapOf<String, Any>(
          "macAddress" to macAddress, "nickname" to nickname, "priority" to true
        )
        // The result of dataConvert is discarded; it matters only in that an exception from it
        // skips the refetch and reports failure.
        val bindRes = NetManager.restApi.addBindDevice(params.toRequestBody())
        bindRes.dataConvert()

        // 重新获取一下设备列表
        val deviceListRes = NetManager.restApi.getDeviceList()
        val deviceListData = deviceListRes.dataConvert<List<DeviceListItem>>()
        // The list is replaced in place, so anything holding UserStore.devices, such as
        // refreshDevices, sees the new contents; priorityDevice is read only after the
        // replacement.
        UserStore.devices.clear()
        UserStore.devices.addAll(deviceListData)
        val defaultItem = UserStore.priorityDevice
        if (defaultItem != null) {
          // 更新默认设备信息
          UserStore.getUserInfo()?.device = defaultItem
        }

        // 绑定成功后返回当前默认设备
        withContext(Dispatchers.Main) {
          view?.onBindResult(
            true, UserStore.priorityDevice
          )
        }
      } catch (e: Exception) {
        SuperSenseLogger.recordErrorWithException(TAG, "", e)
        withContext(Dispatchers.Main) {
          view?.onBindResult(false, null, e.message)
        }
      }
    }
  }

  fun refreshDevices() {
    // Runs synchronously with no network call and reports the cached list as it stands.
    view?.onGetBindDeviceListCompleted(true, UserStore.devices)
  }

  fun removeDevice(item: DeviceListItem) {
    launch(Dispatchers.IO) {
      try {
        val params = mutableMapOf<String, Any?>(
          "id" to item.id, "macAddress" to item.macAddress
        )
        val delRes = NetManager.restApi.deleteDevice(params.toRequestBody())
        delRes.dataConvert()

        // 删除设备成功后重新获取一下设备列表
        val deviceListRes = NetManager.restApi.getDeviceList()
        val deviceListData = deviceListRes.dataConvert<List<DeviceListItem>>()
        UserStore.devices.clear()
        UserStore.devices.addAll(deviceListData)
        val defaultItem = UserStore.priorityDevice
        if (defaultItem != null) {
          // 更新默认设备信息
          UserStore.getUserInfo()?.device = defaultItem
        }
        withContext(Dispatchers.Main) {
          view?.onDelDeviceCompleted(true, item)
        }
      } catch (e: Exception) {
        SuperSenseLogger.recordException(TAG, e)
        withContext(Dispatchers.Main) {
          view?.onDelDeviceCompleted(false, item, e.message)
        }
      }
    }
  }

  fun switchDefaultDevice(item: DeviceListItem) {
    launch(Dispatchers.IO) {
      try {
        val params = mutableMapOf<String, Any?>(
          "id" to item.id
        )
        val switchRes = NetManager.restApi.modifyDefaultDevice(params.toRequestBody())
        switchRes.dataConvert()

        // 在本地更新默认设备，并将其移到列表首位
        val currentDevices = UserStore.devices
        // Items whose id equals item.id get priority true and all others false; e.g. [A*, B, C]
        // with item C gives flags A false, B false, C true, then C is moved to the front, giving
        // [C, A, B]. If no id matches, every flag is false and the order stays.
        currentDevices.forEach {
          it.priority = item.id == it.id
        }
        val newDefault = currentDevices.find {
          it.priority
        }
        if (newDefault != null) {
          currentDevices.remove(newDefault)
          currentDevices.add(0, newDefault)
        }
        withContext(Dispatchers.Main) {
          view?.onChangeDefaultDeviceResult(true, UserStore.devices)
        }
      } catch (e: Exception) {
        SuperSenseLogger.recordErrorWithException(TAG, "", e)
        withContext(Dispatchers.Main) {
          view?.onChangeDefaultDeviceResult(false, msg = e.message)
        }
      }
    }
  }

  override fun initData() {

  }
}
