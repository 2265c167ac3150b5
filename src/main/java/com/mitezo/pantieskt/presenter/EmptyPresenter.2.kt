package com.mitezo.pantieskt.presenter

/**
 * Accepts any view type and loads nothing.
 */
class EmptyPresenter : BasePresenter<Any>() {

    override fun initData() {

    }
}
