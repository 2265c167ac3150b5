package com.mitezo.pantieskt.callback

interface FetchDataCallback {
    /**
     * json is non-null, so a failure must still pass a string.
     */
    fun onGetDataCompleted(success: Boolean, json: String, msg: String? = null)
}
