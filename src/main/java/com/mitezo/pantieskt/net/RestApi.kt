/*
 * Declares the Retrofit service for the backend, resolved against the base URL set in
 * NetManager.init. Every call except refreshToken is a suspend function returning a BaseResp
 * wrapper parsed by the Gson converter. refreshToken returns a Call instead, so that
 * TokenInterceptor can run it synchronously with execute from inside an interceptor. Request
 * bodies arrive as ready-built RequestBody objects, and only some endpoints add an explicit JSON
 * Content-Type header.
 */
package com.mitezo.pantieskt.net

import com.mitezo.pantieskt.beans.BaseResp
import com.mitezo.pantieskt.beans.BodyDataDaily
import com.mitezo.pantieskt.beans.CheckDateResult
import com.mitezo.pantieskt.beans.DeviceListItem
import com.mitezo.pantieskt.beans.LoginResult
import com.mitezo.pantieskt.beans.ManyDayBean
import com.mitezo.pantieskt.beans.QuestionResult
import com.mitezo.pantieskt.beans.QuestionnaireBean
import com.mitezo.pantieskt.beans.ReportData
import com.mitezo.pantieskt.beans.ReportDateSelectorBean
import com.mitezo.pantieskt.beans.StartRecordResult
import com.mitezo.pantieskt.beans.UpdateAppInfo
import com.mitezo.pantieskt.beans.UserInfo
import com.mitezo.pantieskt.beans.WebLinkResult
import com.mitezo.pantieskt.beans.WeekOrMonthBodyData
import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * Every request goes through NetManager's client. HeaderInterceptor therefore adds the
 * Authorization and client headers, and TokenInterceptor may replay a call whose body code is 401.
 */
interface RestApi {

    /**
     * Sends the phone number as the telephone query parameter, and the result data is a nullable
     * string.
     */
    @GET("sso/getAuthCode")
    suspend fun getAuthCode(@Query("telephone") telephone: String): BaseResp<String?>

    /**
     * LoginResult carries the token and refreshToken fields, which TokenInterceptor reads from the
     * refresh response and passes to NetManager.saveToken.
     */
    @Headers("Content-Type: application/json")
    @POST("sso/login")
    suspend fun login(@Body body: RequestBody): BaseResp<LoginResult>

    /**
     * Carries no body or query, only the headers that HeaderInterceptor adds.
     */
    @GET("sso/logout")
    suspend fun logout(): BaseResp<String?>

    /**
     * 更新用户信息
     */
    @Headers("Content-Type: application/json")
    @POST("userInfo/updateUserInfo")
    suspend fun updateUserInfo(@Body body: RequestBody): BaseResp<Int>

    /**
     * 获取用户信息
     */
    @GET("userInfo/getUserInfo")
    suspend fun getUserInfo():BaseResp<UserInfo>

    /**
     * 获取添加的设备列表
     */
    @GET("device/getDeviceList")
    suspend fun getDeviceList(): BaseResp<List<DeviceListItem>>

    /**
     * 解绑设备
     */
    @POST("device/delDevice")
    suspend fun deleteDevice(@Body body: RequestBody): BaseResp<Any>

    /**
     * 添加设备
     */
    @POST("device/addBindDevice")
    suspend fun addBindDevice(@Body body: RequestBody): BaseResp<Int>

    /**
     * 获取每日身体数据
     */
    @GET("data/getDailyBodyData")
    suspend fun getDailyBodyData(@Query("dateStr") date: String): BaseResp<List<BodyDataDaily>>

    /**
     * 获取周身体数据
     */
    @GET("data/getWeekBodyData")
    suspend fun getWeekBodyData(@Query("dateRangeStr") date: String): BaseResp<WeekOrMonthBodyData>

    /**
     * 获取月身体数据
     */
    @GET("data/getMonthBodyData")
    suspend fun getMonthBodyData(@Query("dateStr") date: String): BaseResp<WeekOrMonthBodyData>

    /**
     * 获取多天数据
     */
    @GET("data/getManyDayBodyDate")
    suspend fun getManyDayBodyData(@Query("dateRangeStr") date: String): BaseResp<ManyDayBean>

    /**
     * 添加开始记录日期
     */
    @POST("data/addStartReportDate")
    suspend fun addStartReportDate(@Body body: RequestBody): BaseResp<StartRecordResult>

    /**
     * 添加报告数据
     */
    @Headers("Content-Type: application/json")
    @POST("data/addReportData")
    suspend fun addReportData(@Body body: RequestBody): BaseResp<Int>

    /**
     * 检查日期
     */
    @GET("data/checkDate")
    suspend fun checkDate(@Query("timeStr") time: String): BaseResp<CheckDateResult>

    /**
     * 获取问卷
     */
    @GET("ask/getQuestionnaire")
    suspend fun getQuestionnaire(): BaseResp<QuestionnaireBean>

    /**
     * 添加问卷回答
     */
    @POST("ask/addQuestionAnswer")
    suspend fun addQuestionAnswer(@Body body: RequestBody): BaseResp<QuestionResult>

    /**
     * 获取报告 URL
     */
    @POST("myReport/reportUrl")
    suspend fun getReportUrl(@Body body: RequestBody): BaseResp<ReportData>

    /**
     * 显示评分
     */
    @POST("data/showScore")
    suspend fun showScore(@Body body: RequestBody): BaseResp<Any>

    /**
     * 获取有报告的日期列表
     */
    @GET("myReport/getDateRangeReport")
    suspend fun getDateRangeReport(@Query("dateStr") time: String): BaseResp<ReportDateSelectorBean>

    /**
     * 获取应用升级信息
     */
    @GET("upgrade/appUpgradeInfo")
    suspend fun getAppUpgradeInfo(): BaseResp<UpdateAppInfo>

    /**
     * 注销用户，发送注销验证码
     */
    @GET("sso/sendCancelCode")
    suspend fun sendCancelCode(): BaseResp<Any>

    /**
     * 注销用户
     */
    @GET("sso/cancelAccount")
    suspend fun cancelAccount(@Query("cancelCode") code: String): BaseResp<Any>

    /**
     * Selects the list by the integer type query parameter and returns a WebLinkResult.
     */
    @GET("webContent/list")
    suspend fun getWebContentList(@Query("type") type: Int): BaseResp<WebLinkResult>

    /**
     * 刷新 token
     */
    @Headers("Content-Type: application/json")
    @POST("sso/refreshToken")
    fun refreshToken(@Body body: RequestBody): Call<BaseResp<LoginResult>>

    /**
     * This is posted with a caller-built body, unlike getAppUpgradeInfo, which is a plain GET, and
     * both yield UpdateAppInfo.
     */
    @POST("upgrade/appFirmwareInfo")
    suspend fun getAppFirmwareInfo(@Body body: RequestBody): BaseResp<UpdateAppInfo>

    /**
     * There is no explicit Content-Type header, so the media type is whatever the supplied
     * RequestBody declares.
     */
    @POST("device/modifyDefaultDevice")
    suspend fun modifyDefaultDevice(@Body body: RequestBody):BaseResp<Int>
}
