/*
 * Keeps a process-wide list of live activities so the newest can be found and the others finished.
 */
package com.mitezo.pantieskt.manager

import android.app.Activity

/**
 * 管理Activity栈：BaseMvpActivity在onCreate时加入，在onDestroy时移除，栈顶为最后加入的Activity。
 */
object ActivityCollector {

    private val activities = mutableListOf<Activity>()

    fun addActivity(activity: Activity) {
        activities.add(activity)
    }

    fun removeActivity(activity: Activity) {
        activities.remove(activity)
    }

    fun getTopActivity(): Activity {
        // Throws NoSuchElementException when no activity is registered.
        return activities.last()
    }

    /**
     * 关闭除栈顶以外的所有Activity
     */
    fun clearNonTopActivities() {
        // Works on the copy made by dropLast, and with one or no activities it finishes nothing.
        activities.dropLast(1).forEach { it.finish() }
    }
}
