/*
 * A presenter with no view callbacks and no data to load.
 */
package com.mitezo.pantieskt.presenter

class EmptyPresenter: BasePresenter<Any>() {
    override fun initData() {

    }
}
