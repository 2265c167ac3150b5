package com.mitezo.pantieskt.callback

interface ReadDataCallback {
    /**
     * url is null on failure.
     */
    fun onGetDataCompleted(success: Boolean, url: String?, msg: String? = null)
}
