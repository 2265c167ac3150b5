package com.mitezo.pantieskt.ui.widget

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bigkoo.pickerview.builder.OptionsPickerBuilder
import com.bigkoo.pickerview.builder.TimePickerBuilder
import com.haibin.calendarview.CalendarView
import com.mitezo.pantieskt.beans.WeekViewData
import com.mitezo.pantieskt.ui.widget.chart.DailyDataChart
import com.mitezo.pantieskt.ui.widget.chart.WeekDataChart
import com.yalantis.ucrop.UCrop
import com.yalantis.ucrop.UCropActivity
import com.zhihu.matisse.Matisse
import com.zhihu.matisse.MimeType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import top.zibin.luban.Luban
import top.zibin.luban.OnCompressListener
import xiao.free.horizontalrefreshlayout.HorizontalRefreshLayout
import xiao.free.horizontalrefreshlayout.RefreshCallBack
import xiao.free.horizontalrefreshlayout.refreshhead.LoadingRefreshHeader
import java.io.File
import java.time.Duration
import java.util.Calendar
import java.util.Date

/**
 * The library stand-ins under stubs/libs do their work: charts draw their bars, the calendar reports days,
 * pickers show wheels, images are picked, compressed and cropped, and the refresh layout refreshes at its edges.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LibraryStandInsTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    private fun render(view: View, width: Int, height: Int): Bitmap {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY))
        view.layout(0, 0, width, height)
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        return bitmap
    }

    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition() && System.currentTimeMillis() < end) {
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertTrue(condition())
    }

    @Test
    fun dailyChartDrawsEachBarFromXToXPlusDuration() {
        val chart = DailyDataChart(app)
        // one bar at x 0 lasting 50 of 100 seconds, status 100 (blue)
        chart.setDailyData(100f, listOf(listOf(0f, 100f, 50f)))
        val bitmap = render(chart, 200, 100)
        assertEquals(Color.parseColor("#21B8FF"), bitmap.getPixel(50, 50))
        assertNotEquals(Color.parseColor("#21B8FF"), bitmap.getPixel(150, 50))
    }

    @Test
    fun weekChartDrawsBackgroundBehindEachBar() {
        val chart = WeekDataChart(app)
        val fill = Color.rgb(0, 195, 161)
        val bg = Color.rgb(206, 242, 236)
        chart.setWeekData(Array(7) { WeekViewData(if (it == 0) 8f else 2f, fill, bg) })
        render(chart, 700, 300)
        val bitmap = render(chart, 700, 300)
        val pts = floatArrayOf(0f, 4f, 0f, 9.5f)
        chart.transformer.pointValuesToPixel(pts)
        // Monday's bar (8) covers y 4; its background fills the column above the bar
        assertEquals(fill, bitmap.getPixel(pts[0].toInt(), pts[1].toInt()))
        assertEquals(bg, bitmap.getPixel(pts[2].toInt(), pts[3].toInt()))
    }

    @Test
    fun calendarShowsMonthsAndReportsTheSelectedDay() {
        val attrs = Robolectric.buildAttributeSet()
            .addAttribute(com.quadalio.sssupersense.R.attr.month_view, CustomMonthView::class.java.name).build()
        val calendarView = CalendarView(app, attrs)
        val today = Calendar.getInstance()
        calendarView.setRange(2020, 1, 1, calendarView.curYear, calendarView.curMonth, 28)
        val scheme = com.haibin.calendarview.Calendar().apply {
            year = calendarView.curYear; month = calendarView.curMonth; day = 1
            schemeColor = Color.RED
            addScheme(Color.RED, "良")
        }
        calendarView.addSchemeDate(scheme)
        val months = mutableListOf<Int>()
        calendarView.setOnMonthChangeListener { _, month -> months.add(month) }
        var selected: com.haibin.calendarview.Calendar? = null
        calendarView.setOnCalendarSelectListener(object : CalendarView.OnCalendarSelectListener {
            override fun onCalendarOutOfRange(calendar: com.haibin.calendarview.Calendar?) {}
            override fun onCalendarSelect(calendar: com.haibin.calendarview.Calendar?, isClick: Boolean) {
                selected = calendar
            }
        })
        render(calendarView, 700, 1000)
        assertEquals(calendarView.monthViewPager.itemCount - 1, calendarView.monthViewPager.currentItem)
        calendarView.scrollToPre(false)
        assertEquals(1, months.size)
        calendarView.scrollToCalendar(2020, 3, 15, false, true)
        assertEquals(15, selected?.day)
        assertEquals(3, selected?.month)
        assertEquals((today.get(Calendar.YEAR) - 2020) * 12 + today.get(Calendar.MONTH) + 1, calendarView.monthViewPager.itemCount)
    }

    @Test
    fun pickersShowWheelsInTheirDecorViewAndDismiss() {
        val decor = FrameLayout(app)
        val start = Calendar.getInstance().apply { set(1900, 0, 1) }
        val date = Calendar.getInstance().apply { set(1990, 0, 1) }
        var dismissed = false
        val timePicker = TimePickerBuilder(app) { _: Date, _: View? -> }
            .setType(booleanArrayOf(true, true, true, false, false, false))
            .setRangDate(start, Calendar.getInstance()).setDate(date).setDecorView(decor).build()
        timePicker.setOnDismissListener { dismissed = true }
        timePicker.show(decor, false)
        assertEquals(3, timePicker.dialogContainerLayout.childCount)
        render(decor, 600, 800)
        timePicker.dismiss()
        assertTrue(dismissed)
        assertEquals(0, decor.childCount)

        val options = OptionsPickerBuilder(app) { _, _, _, _ -> }.setDecorView(decor).setSelectOptions(1, 2).build<String>()
        options.setNPicker(listOf("a", "b"), listOf("x", "y", "z"), null)
        options.show(decor, false)
        assertEquals(2, options.dialogContainerLayout.childCount)
    }

    private fun writeImage(file: File, width: Int, height: Int) {
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(Color.BLUE)
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    @Test
    fun imageIsPickedCompressedAndCropped() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        Matisse.from(activity).choose(MimeType.of(MimeType.JPEG, MimeType.PNG)).maxSelectable(1).forResult(7)
        val pick = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
        assertEquals(7, pick.requestCode)
        val picked = Uri.parse("content://media/1")
        assertEquals(listOf(picked), Matisse.obtainResult(Intent().setData(picked)))

        val source = File(app.cacheDir, "source.png")
        writeImage(source, 3000, 2000)
        var compressed: File? = null
        Luban.with(app).load(source).ignoreBy(1).setTargetDir(app.cacheDir.absolutePath)
            .setCompressListener(object : OnCompressListener {
                override fun onStart() {}
                override fun onSuccess(file: File?) { compressed = file }
                override fun onError(e: Throwable?) { throw AssertionError(e) }
            }).launch()
        waitFor { compressed != null }
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        compressed!!.inputStream().use { BitmapFactory.decodeStream(it, null, bounds) }
        assertEquals("image/jpeg", bounds.outMimeType)
        assertTrue(bounds.outWidth <= 1500)

        val output = File(app.cacheDir, "crop.jpg")
        UCrop.of(Uri.fromFile(compressed), Uri.fromFile(output)).withAspectRatio(1f, 1f).withMaxResultSize(150, 150)
            .withOptions(UCrop.Options().apply { setCompressionFormat(Bitmap.CompressFormat.JPEG) }).start(activity)
        val crop = shadowOf(activity).nextStartedActivityForResult
        assertEquals(UCrop.REQUEST_CROP, crop.requestCode)
        val cropActivity = Robolectric.buildActivity(UCropActivity::class.java, crop.intent).setup().get()
        waitFor { cropActivity.isFinishing }
        val result = shadowOf(cropActivity)
        assertEquals(UCrop.getError(result.resultIntent)?.toString(), Activity.RESULT_OK, result.resultCode)
        assertEquals(Uri.fromFile(output), UCrop.getOutput(result.resultIntent))
        val cropped = output.inputStream().use { BitmapFactory.decodeStream(it) }
        assertNotNull(cropped)
        assertEquals(150, cropped.width)
        assertEquals(150, cropped.height)
    }

    private fun drag(view: View, fromX: Float, toX: Float) {
        val t = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 50f, 0))
        var x = fromX
        val step = (toX - fromX) / 10
        for (i in 1..10) {
            x += step
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, 50f, 0))
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, toX, 50f, 0))
        // lets the list's fling and the layout's animations finish, as the next frames would
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }

    @Test
    fun refreshLayoutRefreshesWhenTheListIsDraggedPastAnEdge() {
        val layout = HorizontalRefreshLayout(app)
        val list = RecyclerView(app).apply { layoutManager = LinearLayoutManager(app, RecyclerView.HORIZONTAL, false) }
        layout.addView(list, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        layout.setRefreshHeader(LoadingRefreshHeader(app), HorizontalRefreshLayout.LEFT)
        layout.setRefreshHeader(LoadingRefreshHeader(app), HorizontalRefreshLayout.RIGHT)
        val calls = mutableListOf<String>()
        layout.setRefreshCallback(object : RefreshCallBack {
            override fun onLeftRefreshing() { calls.add("left") }
            override fun onRightRefreshing() { calls.add("right") }
        })
        render(layout, 800, 100)
        drag(layout, 700f, 200f)
        assertEquals(listOf("right"), calls)
        layout.onRefreshComplete()
        drag(layout, 100f, 500f)
        assertEquals(listOf("right", "left"), calls)
        layout.onRefreshComplete()
        layout.setEnableRightLoadMore(false)
        drag(layout, 700f, 200f)
        assertEquals(listOf("right", "left"), calls)
    }
}
