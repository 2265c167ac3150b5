package com.mitezo.pantieskt.net

import android.database.sqlite.SQLiteDatabase
import com.google.gson.JsonPrimitive
import com.mitezo.pantieskt.BusinessException
import com.mitezo.pantieskt.beans.BaseResp
import com.mitezo.pantieskt.beans.dataConvert
import com.mitezo.pantieskt.db.AppDataBaseHelper
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.text.SimpleDateFormat
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class CoreTest {

    @Test
    fun dataConvertReturnsDataOrThrowsTheMessage() {
        assertEquals("a", BaseResp(200, "", "a").dataConvert())
        // no message: the text is picked by code
        assertEquals("暂未登录或token已经过期",
            assertThrows(BusinessException::class.java) { BaseResp<String?>(401, "", null).dataConvert() }.message)
        assertEquals("未知错误",
            assertThrows(BusinessException::class.java) { BaseResp<String?>(999, "", null).dataConvert() }.message)
        // the server's message wins
        assertEquals("boom",
            assertThrows(BusinessException::class.java) { BaseResp<String?>(500, "boom", null).dataConvert() }.message)
    }

    @Test
    fun dateDeserializerReadsBothFormsAndRefusesNull() {
        val deserializer = NetManager.DateDeserializer()
        assertEquals(SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2024-03-05 06:07:08"),
            deserializer.deserialize(JsonPrimitive("2024-03-05 06:07:08"), Date::class.java, null))
        assertEquals(SimpleDateFormat("yyyy-MM-dd").parse("2024-03-05"),
            deserializer.deserialize(JsonPrimitive("2024-03-05"), Date::class.java, null))
        assertThrows(IllegalArgumentException::class.java) { deserializer.deserialize(null, Date::class.java, null) }
    }

    @Test
    fun theDatabaseHelperClearsItsThreeTables() = runBlocking {
        // the application created the helper at start
        val helper = AppDataBaseHelper.getInstance()!!
        helper.clearDayData()
        val context = RuntimeEnvironment.getApplication()
        val db = SQLiteDatabase.openDatabase(context.getDatabasePath("day_data").path, null, SQLiteDatabase.OPEN_READWRITE)
        db.execSQL("INSERT INTO day_data VALUES (?, ?)", arrayOf<Any>(1, "[]"))
        for (table in listOf("week_data", "month_data")) {
            db.execSQL("INSERT INTO $table VALUES (?, ?, ?, ?, ?, ?, ?)", arrayOf<Any>(1, 2, 3, 4, 5.0, 6.0, "[]"))
        }
        helper.clearDayData()
        helper.clearWeekData()
        helper.clearMonthData()
        for (table in listOf("day_data", "week_data", "month_data")) {
            db.rawQuery("SELECT COUNT(*) FROM $table", null).use { it.moveToFirst(); assertEquals(table, 0, it.getInt(0)) }
        }
        db.close()
    }
}
