/*
 * Reuses CommonWebActivity unchanged and only answers PageType.TYPE_MANUAL when asked for its page
 * type.
 */
package com.mitezo.pantieskt.ui.activities

class ManualActivity : CommonWebActivity() {
    override fun getPageType(): PageType {
        return PageType.TYPE_MANUAL
    }
}
