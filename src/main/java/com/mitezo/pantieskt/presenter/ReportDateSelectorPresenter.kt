/*
 * Fetches date-range report data for a month string, caches it in selectorBean and passes it to
 * the view on the main dispatcher. findDaySelectorItem searches that cache, so it returns null
 * until a load has succeeded. A failed load keeps any earlier cache.
 */
package com.mitezo.pantieskt.presenter

import com.mitezo.pantieskt.beans.DaySelectorListItem
import com.mitezo.pantieskt.beans.ReportDateSelectorBean
import com.mitezo.pantieskt.beans.dataConvert
import com.mitezo.pantieskt.callback.ReportDateCallback
import com.mitezo.pantieskt.net.NetManager
import com.mitezo.pantieskt.util.SuperSenseLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.Date

class ReportDateSelectorPresenter : BasePresenter<ReportDateCallback>() {

    companion object {
        val TAG = "ReportDateSelectorPresenter"
    }

    var selectorBean: ReportDateSelectorBean? = null

    override fun initData() {

    }

    fun loadData(monthStr: String) {
        launch(Dispatchers.IO) {
            try {
                val rsp = NetManager.restApi.getDateRangeReport(monthStr)
                val bean = rsp.dataConvert()
                // Cached before the view is notified, so lookups made from the callback see the
                // new data.
                selectorBean = bean
                withContext(Dispatchers.Main) {
                    view?.onGetDataCompleted(true, bean)
                }
            } catch (e: Exception) {
                SuperSenseLogger.recordException(TAG, e)
                withContext(Dispatchers.Main) {
                    view?.onGetDataCompleted(false, null, e.message)
                }
            }
        }
    }

    fun findDaySelectorItem(date: Date): DaySelectorListItem? {
        return selectorBean?.daySelectorList?.firstOrNull {
            // An entry whose dateStr is null gives null here, which never equals 0, so it is
            // skipped; the first matching entry is returned.
            it.dateStr?.compareTo(date) == 0
        }
    }

}
