/*
 * Presenter whose initData does nothing, so creating it loads nothing.
 */
package com.mitezo.pantieskt.presenter

/**
 * Presenter of the report tab; the tab's pages load through their own presenters.
 */
class ReportPresenter : BasePresenter<Any>() {
    override fun initData() {

    }
}
