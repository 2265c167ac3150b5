/*
 * Reports only whether an action succeeded, with no message or data.
 */
package com.mitezo.pantieskt.callback

interface ActionCallback {
    fun onActionCompleted(success: Boolean)
}
