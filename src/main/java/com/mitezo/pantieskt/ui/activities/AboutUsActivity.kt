/*
 * Supplies the about page type to the web-page base activity it extends.
 */
package com.mitezo.pantieskt.ui.activities

class AboutUsActivity : CommonWebActivity() {

    override fun getPageType(): PageType =
        PageType.TYPE_ABOUT
}
