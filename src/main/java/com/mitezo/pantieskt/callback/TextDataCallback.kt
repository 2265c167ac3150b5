package com.mitezo.pantieskt.callback

interface TextDataCallback {
    /**
     * url is null when success is false.
     */
    fun onGetDataCompleted(success: Boolean, url: String?, msg: String? = null)
}
