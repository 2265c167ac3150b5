/*
 * Base for presenters that hold an optional view and launch coroutines in their own scope, which
 * defaults to Dispatchers.Default.
 */
package com.mitezo.pantieskt.presenter

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlin.coroutines.CoroutineContext

abstract class BasePresenter<V> : CoroutineScope {
    protected var view: V? = null
        private set
    private val scope = CoroutineScope(Dispatchers.Default)

    fun setView(view: V?) {
        this.view = view
    }

    abstract fun initData()

    open fun onDestroy() {
        // Cancels the scope's job and every request running in it, so later launches on this
        // presenter start already cancelled.
        cancel()
    }

    fun clearView() {
        this.view = null
    }

    override val coroutineContext: CoroutineContext
        get() = scope.coroutineContext
}
