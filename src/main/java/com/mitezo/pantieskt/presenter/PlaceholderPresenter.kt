/*
 * A presenter with an untyped view and an empty data setup.
 */
package com.mitezo.pantieskt.presenter

class PlaceholderPresenter : BasePresenter<Any>() {
    override fun initData() {

    }
}
