/*
 * An abstract base fragment that inflates the layout named by getLayoutId and then, in
 * onViewCreated, builds a presenter, binds itself as the view, calls initData and runs the
 * subclass's initViews and initListeners in that order. While the fragment is resumed and not
 * hidden, it reports page start and end to MobclickAgent under the class's simple name, unless
 * isPageTrackingEnabled is overridden to return false. On teardown, onDestroyView empties the view
 * cache and onDestroy unbinds and destroys the presenter.
 */
package com.mitezo.pantieskt.ui.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.mitezo.pantieskt.presenter.BasePresenter
import com.mitezo.pantieskt.ui.widget.MessageDialog
import com.mitezo.pantieskt.util.SuperSenseLogger
import com.quadalio.sssupersense.R
import com.umeng.analytics.MobclickAgent
import java.util.HashMap

abstract class BaseFragment<V,T: BasePresenter<V>> : Fragment() {

    /**
     * Because javaClass is the runtime subclass, logs and tracked pages are named after it, for
     * example "TabPagerFragment".
     */
    private val tag = javaClass.simpleName
    /**
     * This stays null until onViewCreated, and createPresenter may return null, so every use goes
     * through ?.
     */
    protected var presenter: T? = null

    abstract fun getLayoutId(): Int

    abstract fun initViews()

    abstract fun initListeners()

    abstract fun createPresenter():T?

    protected fun showDialog(title: String = getString(R.string.login_tip_title), message: String, listener: ((View) -> Unit)? = null) {
        // The title defaults to the login_tip_title string, and the listener, which may be null,
        // is handed to the OK button.
        val dialog = MessageDialog().apply {
            setTitle(title)
            setMessage(message)
            setOkButton(this@BaseFragment.getString(R.string.msg_dialog_ok), true, listener)
        }
        // The dialog is shown through childFragmentManager under an empty tag, so it belongs to
        // this fragment rather than the activity.
        dialog.show(childFragmentManager, "")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        SuperSenseLogger.debug(tag, "onCreateView")
        // attachToRoot is false because the fragment framework attaches the returned view itself,
        // so container only supplies layout params.
        return inflater.inflate(getLayoutId(), container, false)
    }

    override fun onDestroy() {
        super.onDestroy()
        SuperSenseLogger.debug(tag,"onDestroy")
        // clearView runs before onDestroy, and both calls are skipped when no presenter was
        // created.
        presenter?.clearView()
        presenter?.onDestroy()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        SuperSenseLogger.debug(tag,"onDestroyView")
        clearViewCache()
    }

    override fun onPause() {
        super.onPause()
        SuperSenseLogger.debug(tag,"onPause")
        // A fragment hidden through a hide transaction is not counted as leaving the page here,
        // matching the isHidden check in onResume.
        if (!isHidden) {
            trackPageEnd()
        }
    }

    override fun onResume() {
        super.onResume()
        SuperSenseLogger.debug(tag,"onResume")
        if (!isHidden) {
            trackPageStart()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        SuperSenseLogger.debug(tag, "onViewCreated")
        // The presenter must be created and bound before initData, and before initViews and
        // initListeners, so both can use presenter.
        presenter = createPresenter()
        // V is erased at runtime, so this unchecked cast never throws here, and a subclass that
        // does not implement V fails only when the presenter uses the view.
        presenter?.setView(this as V)
        presenter?.initData()
        initViews()
        initListeners()
    }

    fun trackPageStart() {
        // Subclasses opt out by returning false, as TabPagerFragment does.
        if (!isPageTrackingEnabled()) {
            return
        }
        SuperSenseLogger.debug(tag, "-------------$tag onVisible")
        MobclickAgent.onPageStart(tag)
    }

    fun trackPageEnd() {
        if (!isPageTrackingEnabled()) {
            return
        }
        SuperSenseLogger.debug(tag, "-------------$tag onInvisible")
        MobclickAgent.onPageEnd(tag)
    }

    open fun isPageTrackingEnabled(): Boolean {
        return true
    }

    /**
     * This cache is private to this class, so subclasses keep their own and override
     * clearViewCache to empty it.
     */
    private var viewCache: HashMap<Int, View>? = null

    open fun clearViewCache() {
        viewCache?.clear()
    }
}
