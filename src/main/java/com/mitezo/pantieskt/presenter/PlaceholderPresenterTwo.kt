package com.mitezo.pantieskt.presenter

/**
 * Typed on Any, so any view fits; initData does nothing.
 */
class PlaceholderPresenterTwo : BasePresenter<Any>() {
    override fun initData() {

    }
}
