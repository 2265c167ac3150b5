/*
 * Checks core pieces one by one: dataConvert's error mapping, NetManager's date deserializer, the
 * three clear methods of AppDataBaseHelper, logout after a refresh answered 401, and
 * MainPresenter.init retrying after a failed device list. Tests that swap global state (the system
 * property api.base_url, NetManager.restApi, UserStore) put it back in finally blocks, because
 * other tests share the process.
 */
package com.mitezo.pantieskt.net

import android.database.sqlite.SQLiteDatabase
import android.os.Looper
import com.google.gson.JsonPrimitive
import com.mitezo.pantieskt.BusinessException
import com.mitezo.pantieskt.beans.BaseResp
import com.mitezo.pantieskt.beans.DeviceListItem
import com.mitezo.pantieskt.beans.UpdateAppInfo
import com.mitezo.pantieskt.beans.UserInfo
import com.mitezo.pantieskt.beans.dataConvert
import com.mitezo.pantieskt.callback.AppUpdateCallback
import com.mitezo.pantieskt.db.AppDataBaseHelper
import com.mitezo.pantieskt.presenter.MainPresenter
import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.lang.reflect.Proxy
import java.net.InetAddress
import java.net.InetSocketAddress
import java.text.SimpleDateFormat
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class CoreTest {

    @Test
    fun dataConvertReturnsDataOrThrowsTheMessage() {
        // Code 200 returns the data as is.
        assertEquals("a", BaseResp(200, "", "a").dataConvert())
        // no message: the text is picked by code
        assertEquals("暂未登录或token已经过期",
            assertThrows(BusinessException::class.java) { BaseResp<String?>(401, "", null).dataConvert() }.message)
        // An unrecognised code with no message falls back to a generic text.
        assertEquals("未知错误",
            assertThrows(BusinessException::class.java) { BaseResp<String?>(999, "", null).dataConvert() }.message)
        // the server's message wins
        assertEquals("boom",
            assertThrows(BusinessException::class.java) { BaseResp<String?>(500, "boom", null).dataConvert() }.message)
    }

    @Test
    fun dateDeserializerReadsBothFormsAndRefusesNull() {
        // Accepts both full date-times and date-only strings.
        val deserializer = NetManager.DateDeserializer()
        assertEquals(SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2024-03-05 06:07:08"),
            deserializer.deserialize(JsonPrimitive("2024-03-05 06:07:08"), Date::class.java, null))
        assertEquals(SimpleDateFormat("yyyy-MM-dd").parse("2024-03-05"),
            deserializer.deserialize(JsonPrimitive("2024-03-05"), Date::class.java, null))
        // Null JSON is refused with IllegalArgumentException rather than yielding a null date.
        assertThrows(IllegalArgumentException::class.java) { deserializer.deserialize(null, Date::class.java, null) }
    }

    @Test
    fun theDatabaseHelperClearsItsThreeTables() = runBlocking {
        // the application created the helper at start
        val helper = AppDataBaseHelper.getInstance()!!
        // Clears first so the table holds only the row inserted below.
        helper.clearDayData()
        val context = RuntimeEnvironment.getApplication()
        // A second connection to the same database file lets the test insert and count rows
        // without the helper.
        val db = SQLiteDatabase.openDatabase(context.getDatabasePath("day_data").path, null, SQLiteDatabase.OPEN_READWRITE)
        // Two values for day_data and seven for the week and month tables; SQLite rejects an
        // insert whose value count does not match the table's columns.
        db.execSQL("INSERT INTO day_data VALUES (?, ?)", arrayOf<Any>(1, "[]"))
        for (table in listOf("week_data", "month_data")) {
            db.execSQL("INSERT INTO $table VALUES (?, ?, ?, ?, ?, ?, ?)", arrayOf<Any>(1, 2, 3, 4, 5.0, 6.0, "[]"))
        }
        helper.clearDayData()
        helper.clearWeekData()
        helper.clearMonthData()
        for (table in listOf("day_data", "week_data", "month_data")) {
            // The table name is the assertion message, so a failure names the table left with
            // rows.
            db.rawQuery("SELECT COUNT(*) FROM $table", null).use { it.moveToFirst(); assertEquals(table, 0, it.getInt(0)) }
        }
        db.close()
    }

    @Test
    fun aRefreshAnswered401LogsOut() {
        // the server takes neither the token nor the refresh token
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        // Every path answers HTTP 200 with a body whose code is 401, so both the request and the
        // refresh attempt are refused.
        server.createContext("/") { ex ->
            val body = """{"code":401,"message":"expired"}""".toByteArray()
            ex.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
            // A fixed length is sent before the body is written.
            ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        server.start()
        try {
            // The server was bound to port 0, so the real port is read back. The property is set
            // before init and cleared in finally.
            System.setProperty("api.base_url", "http://127.0.0.1:${server.address.port}/")
            NetManager.init(RuntimeEnvironment.getApplication())
            NetManager.saveToken("old", "old-refresh")
            // The caller still sees 401 after the refresh was refused.
            assertEquals(401, runBlocking { NetManager.restApi.getUserInfo() }.code)
            // The stored token is gone, which is what logging out means here.
            assertNull(NetManager.getToken())
        } finally {
            server.stop(0)
            System.clearProperty("api.base_url")
        }
    }

    @Test
    fun mainInitLoadsUserAndDevicesAgainAfterAFailedDeviceList() {
        val api = NetManager.restApi
        // Counts getDeviceList calls: the first throws and later ones succeed.
        var lists = 0
        // A dynamic proxy implements RestApi. Any method other than the two expected throws
        // UnsupportedOperationException, so an unexpected call shows up.
        NetManager.restApi = Proxy.newProxyInstance(RestApi::class.java.classLoader, arrayOf(RestApi::class.java)) { _, method, _ ->
            when (method.name) {
                "getUserInfo" -> BaseResp(200, "", NetManager.gson.fromJson("{}", UserInfo::class.java))
                "getDeviceList" -> if (lists++ == 0) throw IllegalStateException("offline")
                    else BaseResp(200, "", listOf(DeviceListItem("1", "C0:FF:EE:00:00:01", "a", true, true, null)))
                else -> throw UnsupportedOperationException(method.name)
            }
        } as RestApi
        val results = mutableListOf<Boolean>()
        val presenter = MainPresenter()
        presenter.setView(object : AppUpdateCallback {
            // Records each init result in order.
            override fun onInitCompleted(success: Boolean, msg: String?) { results += success }
            override fun onCheckAppUpdateCompleted(success: Boolean, updateInfo: UpdateAppInfo?, msg: String?) {}
            override fun onCheckFirmwareUpdateCompleted(success: Boolean, updateInfo: UpdateAppInfo?, msg: String?) {}
        })
        try {
            // Runs init twice, waiting up to 10 real seconds each time for its completion callback
            // while running the main looper.
            for (n in 1..2) {
                presenter.init()
                val end = System.currentTimeMillis() + 10_000
                while (results.size < n && System.currentTimeMillis() < end) shadowOf(Looper.getMainLooper()).idle().also { Thread.sleep(10) }
            }
            // The first init fails on the device list and the second succeeds.
            assertEquals(listOf(false, true), results)
            // Devices come only from the successful second list.
            assertEquals(listOf("C0:FF:EE:00:00:01"), UserStore.devices.map { it.macAddress })
        } finally {
            // Restores the real RestApi and empties UserStore for later tests.
            presenter.onDestroy()
            NetManager.restApi = api
            UserStore.setUserInfo(null)
            UserStore.devices.clear()
        }
    }
}
