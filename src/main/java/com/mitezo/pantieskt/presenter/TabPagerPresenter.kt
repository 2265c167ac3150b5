/*
 * Presenter subclass that adds no fields or behaviour to BasePresenter.
 */
package com.mitezo.pantieskt.presenter

/**
 * Typed on Any, so any view fits; initData does nothing.
 */
class TabPagerPresenter : BasePresenter<Any>() {
    override fun initData() {

    }
}
