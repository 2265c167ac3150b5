package com.mitezo.pantieskt.callback

import com.mitezo.pantieskt.beans.BodyDataDaily

interface BodyDataCallback {
    /**
     * list is non-null, so a failure must still pass a list, for example an empty one.
     */
    fun onGetBodyDailyDataCompleted(success: Boolean, list: List<BodyDataDaily>, msg: String? = null)

    fun onChangeToScoreCompleted(success: Boolean, score: Long? = null, msg: String? = null)
}
