package com.mitezo.pantieskt.callback

interface FetchDataCallback {
    /**
     * json is null on failure.
     */
    fun onGetDataCompleted(success: Boolean, json: String?, msg: String? = null)
}
