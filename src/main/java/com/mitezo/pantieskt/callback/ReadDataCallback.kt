package com.mitezo.pantieskt.callback

interface ReadDataCallback {
    /**
     * result is non-null, so a value must be passed even on failure.
     */
    fun onGetDataCompleted(success: Boolean, result: String, msg: String? = null)
}
