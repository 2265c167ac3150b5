/*
 * Delivers daily body data and a score-conversion outcome that may carry a Long task id.
 */
package com.mitezo.pantieskt.callback

import com.mitezo.pantieskt.beans.BodyDataDaily

interface BodyDataCallback {
    /**
     * list is null on failure.
     */
    fun onGetBodyDailyDataCompleted(success: Boolean, list: List<BodyDataDaily>?, msg: String? = null)

    fun onChangeToScoreCompleted(success: Boolean, taskId: Long? = null, msg: String? = null)
}
