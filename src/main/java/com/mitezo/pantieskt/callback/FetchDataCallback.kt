package com.mitezo.pantieskt.callback

interface FetchDataCallback {
    /**
     * url is null on failure.
     */
    fun onGetDataCompleted(success: Boolean, url: String?, msg: String? = null)
}
