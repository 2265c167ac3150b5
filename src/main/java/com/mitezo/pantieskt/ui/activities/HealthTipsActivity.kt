/*
 * A CommonWebActivity that only changes getPageType() to return TYPE_TIPS.
 */
package com.mitezo.pantieskt.ui.activities

class HealthTipsActivity : CommonWebActivity() {

    override fun getPageType(): CommonWebActivity.PageType = CommonWebActivity.PageType.TYPE_TIPS
}
