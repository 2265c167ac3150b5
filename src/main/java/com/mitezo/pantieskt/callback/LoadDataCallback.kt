package com.mitezo.pantieskt.callback

interface LoadDataCallback {
    /**
     * url is null on failure.
     */
    fun onGetDataCompleted(success: Boolean, url: String?, msg: String? = null)
}
