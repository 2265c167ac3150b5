/*
 * Fetches one web link for a page type in a coroutine on the IO dispatcher, then reports the
 * result to the attached view on the main thread. The URL of the first list entry is sent on
 * success. An empty list or any exception sends a failure callback with a message. Callbacks are
 * skipped while no view is attached.
 */
package com.mitezo.pantieskt.presenter

import com.mitezo.pantieskt.beans.WebLinkResult
import com.mitezo.pantieskt.beans.dataConvert
import com.mitezo.pantieskt.callback.LinkCallback
import com.mitezo.pantieskt.net.NetManager
import com.mitezo.pantieskt.ui.activities.CommonWebActivity
import com.mitezo.pantieskt.util.SuperSenseLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CommonWebViewPresenter : BasePresenter<LinkCallback>() {

    fun getWebLink(type: CommonWebActivity.PageType) {
        launch(Dispatchers.IO) {
            // This when has no else branch, so adding a PageType value needs a new index here.
            val index = when (type) {
                CommonWebActivity.PageType.TYPE_ABOUT -> 0
                CommonWebActivity.PageType.TYPE_MANUAL -> 1
                CommonWebActivity.PageType.TYPE_TIPS -> 2
            }
            try {
                val resp = NetManager.restApi.getWebContentList(index)
                val result = resp.dataConvert<WebLinkResult>()
                // Any entries after the first are ignored.
                if (result.datalist.isNullOrEmpty()) {
                    withContext(Dispatchers.Main) {
                        view?.onGetLinkCompleted(false, message = "初始化失败")
                    }
                } else {
                    withContext(Dispatchers.Main) {
                        view?.onGetLinkCompleted(true, result.datalist[0].webUrl)
                    }
                }
            } catch (e: Exception) {
                SuperSenseLogger.recordException(TAG, e)
                // The exception message can be null, so the view may get no message.
                withContext(Dispatchers.Main) {
                    view?.onGetLinkCompleted(false,message = e.message)
                }
            }
        }
    }

    override fun initData() {

    }


    companion object {
        val TAG = "WebViewPresenter"
    }

}
