/*
 * Holds the app-wide networking state as a singleton. init builds one OkHttpClient, a Gson with a
 * custom Date reader and the Retrofit RestApi, then loads the stored token. The token, refresh
 * token and only_code value live in the package-named SharedPreferences, and token and onlyCode
 * are also cached in memory. The getters fall back to preferences when the cache is null. init
 * must run first, because restApi and gson are lateinit and the preference helpers do nothing
 * while appContext is null.
 */
package com.mitezo.pantieskt.net

import android.annotation.SuppressLint
import android.content.Context
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.mitezo.pantieskt.util.SuperSenseLogger
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.lang.reflect.Type
import java.text.SimpleDateFormat
import java.util.Date
import java.util.concurrent.TimeUnit

@SuppressLint("StaticFieldLeak")
object NetManager {

    private var appContext: Context? = null

    lateinit var restApi: RestApi

    private var onlyCode: String? = null

    private var client: OkHttpClient? = null

    /**
     * This is a single shared instance, so setDownloadListener affects every request made through
     * client.
     */
    private var downloadInterceptor = DownloadInterceptor()

    private var token: String? = null

    lateinit var gson: Gson

    fun init(context: Context) {
        appContext = context
        // The network interceptor sees the raw network response, so progress is counted on the
        // bytes as received. The application interceptors run in the order added: headers are set
        // first, then TokenInterceptor inspects the response and may retry.
        client = OkHttpClient()
            .newBuilder()
            .connectTimeout(60, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .writeTimeout(15, TimeUnit.SECONDS)
            .addNetworkInterceptor(downloadInterceptor)
            .retryOnConnectionFailure(true)
            .addInterceptor(HeaderInterceptor(context))
            .addInterceptor(TokenInterceptor())
            .build()
        gson = createGson()
        restApi = Retrofit.Builder()
            .baseUrl(System.getProperty("api.base_url", "https://api.company.example/"))
            .addConverterFactory(GsonConverterFactory.create(gson))
            .client(client)
            .build()
            .create(RestApi::class.java)
        // Seeds the in-memory token from preferences at start-up.
        token = context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE)
            .getString("token", null)
    }

    fun clearOnlyCode() {
        onlyCode = null
        appContext?.let {
            val editor = it.getSharedPreferences(it.packageName, Context.MODE_PRIVATE).edit()
            editor.remove("only_code")
            editor.apply()
        }
    }

    /**
     * The cached token is cleared only when appContext is set, so before init this call does
     * nothing.
     */
    fun clearToken() {
        appContext?.let {
            val editor = it.getSharedPreferences(it.packageName, Context.MODE_PRIVATE).edit()
            editor.remove("token")
            editor.apply()
            token = null
            SuperSenseLogger.debug("NetManager", "clear token")
        }
    }

    fun getClient(): OkHttpClient? {
        return client
    }

    /**
     * When the cache is null, the preference value is returned without being stored. This means a
     * value written by setOnlyCode, which touches only preferences, is still seen here.
     */
    fun getOnlyCode(): String? {
        val context = appContext
        if (onlyCode == null && context != null) {
            val preferences = context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE)
            return preferences.getString("only_code", null)
        }
        return onlyCode
    }

    fun getRefreshToken(): String? {
        return appContext?.let {
            it.getSharedPreferences(it.packageName, Context.MODE_PRIVATE)
        }?.getString("refresh_token", null)
    }

    /**
     * Uses the same fallback as getOnlyCode, so after clearToken both cache and preference are
     * empty and the result is null.
     */
    fun getToken(): String? {
        val context = appContext
        if (token == null && context != null) {
            val preferences = context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE)
            return preferences.getString("token", null)
        }
        return token
    }

    /**
     * The cache updates at once, while apply writes preferences asynchronously. A null value
     * removes that key.
     */
    fun saveToken(token: String?, refreshToken: String?) {
        this.token = token
        appContext?.let {
            val editor = it.getSharedPreferences(it.packageName, Context.MODE_PRIVATE).edit()
            editor.putString("token", token)
            editor.putString("refresh_token", refreshToken)
            editor.apply()
        }
    }

    fun setOnlyCode(onlyCode: String?) {
        appContext?.let {
            val editor = it.getSharedPreferences(it.packageName, Context.MODE_PRIVATE).edit()
            editor.putString("only_code", onlyCode)
            editor.apply()
        }
    }

    fun setDownloadListener(listener: ((current: Long, total: Long, done: Boolean) -> Unit)?) {
        downloadInterceptor.setListener(listener)
    }

    fun removeDownloadListener() {
        downloadInterceptor.setListener(null)
    }

    private fun createGson(): Gson {
        val builder = GsonBuilder()
        builder.registerTypeAdapter(Date::class.java, DateDeserializer())
        return builder.create()
    }

    /**
     * Parses a date-time string first and, if that throws, retries with the date-only pattern. A
     * missing string is logged and rejected with IllegalArgumentException.
     */
    class DateDeserializer : JsonDeserializer<Date> {
        override fun deserialize(
            json: JsonElement?,
            typeOfT: Type?,
            context: JsonDeserializationContext?
        ): Date {
            // A new format per call means no SimpleDateFormat instance is shared between
            // concurrent deserializations.
            val format = SimpleDateFormat("yyy-MM-dd HH:mm:ss")
            val dateString = json?.asJsonPrimitive?.asString
            if (dateString != null) {
                return try {
                    format.parse(dateString)
                } catch (e: Exception) {
                    (SimpleDateFormat("yyy-MM-dd").parse(dateString))
                }
            }
            SuperSenseLogger.recordError("NetManager", "date string is null")
            throw IllegalArgumentException("date string is null")
        }
    }
}
