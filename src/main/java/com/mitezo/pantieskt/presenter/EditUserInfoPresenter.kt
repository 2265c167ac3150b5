/*
 * Edits the signed-in user's profile through the REST API on the IO dispatcher and reports each
 * outcome to the attached ProfileCallback on the main thread. Changing the avatar posts the image,
 * then refetches the whole user record into UserStore. Changing the name posts the nickname and
 * patches the cached record in place.
 */
package com.mitezo.pantieskt.presenter

import com.mitezo.pantieskt.beans.dataConvert
import com.mitezo.pantieskt.callback.ProfileCallback
import com.mitezo.pantieskt.net.NetManager
import com.mitezo.pantieskt.net.UserStore
import com.mitezo.pantieskt.util.SuperSenseLogger
import com.mitezo.pantieskt.util.toRequestBody
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class EditUserInfoPresenter: BasePresenter<ProfileCallback>() {
    companion object{
        val TAG = "EditUserInfoPresenter"
    }
    override fun initData() {

    }


    fun updateAvatar(avatar:String){
        launch(Dispatchers.IO) {
            try {
                val params = mutableMapOf<String,String>()
                params["imgBaseStr"] =avatar
                params["imgSuffix"] ="png"
                // The converted response is discarded; any exception here skips the refetch and
                // goes straight to the catch branch.
                NetManager.restApi.updateUserInfo(params.toRequestBody()).dataConvert()
                UserStore.setUserInfo(NetManager.restApi.getUserInfo().dataConvert())
                withContext(Dispatchers.Main){
                    view?.onUpdateAvatarCompleted(true)
               }
            }catch (e:Exception){
                SuperSenseLogger.recordErrorWithException(TAG, "", e)
                withContext(Dispatchers.Main){
                    view?.onUpdateAvatarCompleted(false, e.message)
                }
            }
        }
    }
    fun updateUserName(name:String){
        // This check runs on the caller's thread, so the failure callback fires synchronously;
        // whitespace-only names such as " " pass.
        if (name.isEmpty()){
            SuperSenseLogger.recordError(TAG,"用户名为空")
            view?.onUpdateUserNameCompleted(false, "用户名为空")
            return
        }
        launch(Dispatchers.IO) {
            try {
                val params = mutableMapOf<String,String>()
                params["nickname"] =name
                NetManager.restApi.updateUserInfo(params.toRequestBody()).dataConvert()
                // When no user is cached, nothing is patched, but success is still reported.
                UserStore.getUserInfo()?.nickname =name
                withContext(Dispatchers.Main){
                    view?.onUpdateUserNameCompleted(true)
                }
            }catch (e:Exception){
                SuperSenseLogger.recordErrorWithException(TAG, "", e)
                withContext(Dispatchers.Main){
                    view?.onUpdateUserNameCompleted(false,e.message)
                }
            }
        }
    }
}
