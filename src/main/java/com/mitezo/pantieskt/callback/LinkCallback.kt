/*
 * Delivers an optional link string with a success flag and message.
 */
package com.mitezo.pantieskt.callback

interface LinkCallback {
    fun onGetLinkCompleted(success: Boolean ,link: String? = null,message:String? = null)
}
