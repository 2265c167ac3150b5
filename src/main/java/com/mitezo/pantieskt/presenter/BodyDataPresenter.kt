/*
 * Loads per-day body data for a date range and turns it into a continuous list with one entry per
 * calendar day, or one entry per session on days that have sessions, for a DayDataCallback view.
 * getData, getMoreData and refreshData each fetch the range on Dispatchers.IO, pass the response
 * through createDayList, then switch to Main to call the matching view callback. Each callback
 * gets a success flag, and on failure it gets the exception message instead of a list.
 * changeToScore sends a single task id to the server and reports back the same data object.
 */
package com.mitezo.pantieskt.presenter

import com.mitezo.pantieskt.beans.BodyDailyUIData
import com.mitezo.pantieskt.beans.DailyDataType
import com.mitezo.pantieskt.beans.ManyDayBean
import com.mitezo.pantieskt.beans.ManyDayBodyWrapper
import com.mitezo.pantieskt.beans.dataConvert
import com.mitezo.pantieskt.callback.DayDataCallback
import com.mitezo.pantieskt.net.NetManager
import com.mitezo.pantieskt.net.UserStore
import com.mitezo.pantieskt.util.SuperSenseLogger
import com.mitezo.pantieskt.util.CommonUtil.daysBetween
import com.mitezo.pantieskt.util.CommonUtil.formatDate
import com.mitezo.pantieskt.util.CommonUtil.parseDate
import com.mitezo.pantieskt.util.CommonUtil.parseToday
import com.mitezo.pantieskt.util.toRequestBody
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.Calendar
import java.util.Date

class BodyDataPresenter : BasePresenter<DayDataCallback>() {

    companion object {
        private val TAG = "ViewByDayPresenter"
    }

    /**
     * 用来处理期间的没有数据的日子。
     * @param startDay 数据的第1天。
     * @param endDay 数据的最后1天。
     * @return 数据转换好的list。
     */
    private fun createDayList(startDay: Date, endDay: Date, manyDayBean: ManyDayBean): List<ManyDayBodyWrapper> {
        // Walks a Calendar one day at a time from the later of minDate and startDay up to the
        // earlier of endDay and today. It merges the server beans into that walk, so days with no
        // bean become TYPE_EMPTY entries.
        val list = ArrayList<ManyDayBodyWrapper>()
        // 最小的日期
        val minDay = UserStore.minDate!!
        // For example, with minDay on the 3rd and startDay on the 1st, the walk starts on the 3rd.
        val compareMinDay = if (minDay.compareTo(startDay) > 0) minDay else startDay
        val today = parseToday()
        val endDate = if (endDay.compareTo(today) > 0) today else endDay
        val calendar = Calendar.getInstance()
        calendar.time = compareMinDay
        // This count is used only by the no-beans branch below; the +1 makes the end day itself
        // get an entry.
        val totalDays = daysBetween(compareMinDay.time, endDate.time) + 1
        if (!manyDayBean.manyDayBodyList.isNullOrEmpty()) {
            // 将返回的list中的元素按照日期升序排序。
            val reverseList = manyDayBean.manyDayBodyList.reversed()
            var itr = 0
            while (calendar.time.compareTo(endDate) <= 0) {
                // Once every bean is used up, each remaining day up to endDate gets one empty
                // entry.
                if (itr >= reverseList.size) {
                    val bodyUIData = BodyDailyUIData(calendar.time)
                    val wrapper = ManyDayBodyWrapper(type = DailyDataType.TYPE_EMPTY, minDate = minDay, data = bodyUIData)
                    calendar.add(Calendar.DAY_OF_MONTH, 1)
                    list.add(wrapper)
                } else {

                    val bean = reverseList[itr]
                    // Fills each gap day before this bean's day with an empty entry; a null day on
                    // a bean throws here.
                    while (calendar.time.compareTo(bean.day!!) < 0) {
                        val bodyUIData = BodyDailyUIData(calendar.time)
                        val wrapper = ManyDayBodyWrapper(type = DailyDataType.TYPE_EMPTY, minDate = minDay, data = bodyUIData)
                        calendar.add(Calendar.DAY_OF_MONTH, 1)
                        list.add(wrapper)
                    }
                    // Date equality compares exact milliseconds, so a bean only matches if its day
                    // has the same time of day as the calendar. A bean dated before the walk's
                    // start matches nothing, and it is skipped without advancing the calendar.
                    if (calendar.time == bean.day) {
                        val bodyDataList = bean.bodyDataList
                        // A day that is present but has no sessions still gets exactly one empty
                        // entry.
                        if (bodyDataList == null || bodyDataList.isEmpty()) {
                            val bodyUIData = BodyDailyUIData(calendar.time)
                            val wrapper = ManyDayBodyWrapper(type = DailyDataType.TYPE_EMPTY, minDate = minDay, data = bodyUIData)
                            calendar.add(Calendar.DAY_OF_MONTH, 1)
                            list.add(wrapper)
                        } else {
                            // For a day with 3 sessions, the entries get order 0, 1 and 2, each
                            // with total 3.
                            var subItr = 0
                            for (info in bodyDataList) {
                                val bodyUIData = BodyDailyUIData(
                                        day = calendar.time, id = info.id,
                                        startTime = info.startTime, endTime = info.endTime,
                                        durationTotal = info.durationTotal, erectionTotal = info.erectionTotal,
                                        weightingScore = info.weightingScore,
                                        compareWithUser = info.compareWithUser,
                                        order = subItr, total = bodyDataList.size,
                                        showReport = info.showReport, scoreStatus = info.scoreStatus,
                                        weightingScoreLevel = info.weightingScoreLevel,
                                        weightingScoreLevelName = info.weightingScoreLevelName,
                                        questionStatus = info.questionStatus,
                                        bodyDataDailyList = info.bodyDataDailyList?.toMutableList() ?: mutableListOf()
                                )
                                val wrapper = ManyDayBodyWrapper(type = DailyDataType.TYPE_NORMAL, minDate = minDay, data = bodyUIData)
                                list.add(wrapper)
                                // order and total let each session know its position
                                // among that day's sessions.
                                subItr++
                            }
                            for (info in bodyDataList) {
                            }
                            // The calendar moves forward only once per day, however many sessions
                            // were added for it.
                            calendar.add(Calendar.DAY_OF_MONTH, 1)
                        }
                    }
                    // Moves to the next bean whether or not it matched, so the outer loop picks up
                    // the following bean on the next pass.
                    itr++
                }
            }
        } else {
            // With no beans at all, this emits totalDays empty entries starting from the clamped
            // start day.
            var itr = 0L
            while (itr < totalDays) {
                val bodyUIData = BodyDailyUIData(calendar.time)
                val wrapper = ManyDayBodyWrapper(type = DailyDataType.TYPE_EMPTY, minDate = minDay, data = bodyUIData)
                calendar.add(Calendar.DAY_OF_MONTH, 1)
                list.add(wrapper)
                itr++
            }
        }

        return list
    }

    private var paraMap = LinkedHashMap<String, Any>()

    override fun initData() {
    }

    private var hasData = false

    /**
     * date is not used for the request; it is only passed back to the view as scrollDate.
     */
    fun getData(start: String, end: String, isRefresh: Boolean = false, date: Date) {
        SuperSenseLogger.debug(TAG, "get daily data: start: $start, end: $end, scroll to date: ${formatDate(date)}")
        launch(Dispatchers.IO) {
            try {
                // 参数date，记录跳转到哪1天。
                val startDate = parseDate(start)
                // Clamps the end to today before building the request; createDayList applies the
                // same clamp again.
                var endDate = parseDate(end)
                if (endDate.compareTo(parseToday()) > 0) {
                    endDate = parseToday()
                }
                // 请求后台的数据。
                val manyDayBean = NetManager.restApi.getManyDayBodyData("${formatDate(startDate)},${formatDate(endDate)}").dataConvert()
                val list = createDayList(startDay = startDate, endDay = endDate, manyDayBean = manyDayBean)
                // View callbacks run on Main; the network call and the list building stay on IO.
                withContext(Dispatchers.Main) {
                    // hasData becomes true the first time a non-empty list arrives, and nothing
                    // here sets it back to false.
                    if (!hasData && list.isNotEmpty()) {
                        hasData = true
                    }
                    view?.onGetDataCompleted(true, list.toMutableList(), null, isRefresh, scrollDate = date)
                }
            } catch (e: Exception) {
                SuperSenseLogger.recordErrorWithException(TAG, "", e)
                withContext(Dispatchers.Main) {
                    // On failure isRefresh is always reported as false, unlike getMoreData, which
                    // passes the caller's value through.
                    view?.onGetDataCompleted(false, null, e.message, false, scrollDate = date)
                }
            }
        }
    }

    /**
     * Same fetch-and-build path as getData, but the result goes to onGetMoreDataCompleted and
     * hasData is left alone.
     */
    fun getMoreData(start: String, end: String, isRefresh: Boolean, date: Date) {
        SuperSenseLogger.debug(TAG, "get more data, from $start to $end")
        launch(Dispatchers.IO) {
            try {
                val startDate = parseDate(start)
                var endDate = parseDate(end)
                if (endDate.compareTo(parseToday()) > 0) {
                    endDate = parseToday()
                }
                val manyDayBean = NetManager.restApi.getManyDayBodyData("${formatDate(startDate)},${formatDate(endDate)}").dataConvert()
                val list = createDayList(startDay = startDate, endDay = endDate, manyDayBean = manyDayBean)
                withContext(Dispatchers.Main) {
                    view?.onGetMoreDataCompleted(true, list.toMutableList(), null, isRefresh, scrollDate = date)
                }
            } catch (e: Exception) {
                SuperSenseLogger.recordErrorWithException(TAG, "", e)
                withContext(Dispatchers.Main) {
                    view?.onGetMoreDataCompleted(false, null, e.message, isRefresh, scrollDate = date)
                }
            }
        }
    }

    //刷新页面的数据。
    fun refreshData(start: Date, end: Date, id: Long) {
        SuperSenseLogger.debug(TAG, "refresh item: (${formatDate(start)}, ${formatDate(end)}), id: $id")
        launch(Dispatchers.IO) {
            try {
                // The end date is not clamped here before the request; only createDayList's own
                // clamp limits the list to today.
                val manyDayBean = NetManager.restApi.getManyDayBodyData("${formatDate(start)},${formatDate(end)}").dataConvert()
                val list = createDayList(startDay = start, endDay = end, manyDayBean = manyDayBean)
                withContext(Dispatchers.Main) {
                    // id is echoed back so the view can tell which item this refresh was for.
                    view?.onRefreshCompleted(true, list.toMutableList(), id)
                }
            } catch (e: java.lang.Exception) {
                SuperSenseLogger.recordException(TAG, e)
                withContext(Dispatchers.Main) {
                    view?.onRefreshCompleted(false, null, null, e.message)
                }
            }
        }
    }

    fun changeToScore(data: BodyDailyUIData) {
        // launch with no dispatcher argument runs in the presenter scope's own context.
        launch {
            try {
                // This local map shadows the paraMap field, so the field stays unchanged.
                val paraMap = LinkedHashMap<String, Any>()
                paraMap["taskId"] = data.id
                // The response body is not used; success means only that dataConvert returned
                // without throwing.
                NetManager.restApi.showScore(paraMap.toRequestBody()).dataConvert()
                withContext(Dispatchers.Main) { // 应该去和UI交互的地方把环境改回来，不改后面就都采用这个环境
                    view?.onChangeToScoreCompleted(true, data)
                }
            } catch (e: java.lang.Exception) {
                SuperSenseLogger.recordErrorWithException(TAG, "", e)
                withContext(Dispatchers.Main) {
                    view?.onChangeToScoreCompleted(false, null, e.message)
                }
            }
        }
    }
}
