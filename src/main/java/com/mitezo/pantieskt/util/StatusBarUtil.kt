/*
 * Window and size helpers. The five differently named status-bar methods all delegate to
 * setTranslucentStatusBar, so each gives the same transparent bar with the content laid out
 * beneath it.
 */
package com.mitezo.pantieskt.util

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.os.Build
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager

/**
 * 状态栏与尺寸工具：页面内容绘制到透明状态栏之下，darkIcons为true时状态栏使用深色图标。
 */
object StatusBarUtil {

    fun getStatusBarHeight(activity: Activity): Int {
        val resId = activity.resources.getIdentifier("status_bar_height", "dimen", "android")
        // Looks up the platform's status_bar_height dimension by name and returns 0 when no such
        // resource is found.
        return if (resId > 0) activity.resources.getDimensionPixelSize(resId) else 0
    }

    fun setTranslucentStatusBar(activity: Activity, darkIcons: Boolean) {
        val window = activity.window
        // With FLAG_TRANSLUCENT_STATUS set, the system draws its own tinted bar and ignores
        // statusBarColor. FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is what lets the window colour the bar
        // itself.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = Color.TRANSPARENT
        // LAYOUT_FULLSCREEN lays the content out under the status bar; LAYOUT_STABLE keeps the
        // insets from changing when bars show or hide.
        var flags = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        // 深色图标需要 Android 6.0
        if (darkIcons && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags = flags or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }
        // Assigns the whole flag set, so any system UI flags set earlier on this decor view are
        // replaced.
        window.decorView.systemUiVisibility = flags
    }

    fun setTranslucent(activity: Activity, darkIcons: Boolean) = setTranslucentStatusBar(activity, darkIcons)

    fun setImmersiveStatusBar(activity: Activity, darkIcons: Boolean) = setTranslucentStatusBar(activity, darkIcons)

    fun setStatusBarTransparent(activity: Activity, darkIcons: Boolean) = setTranslucentStatusBar(activity, darkIcons)

    fun setStatusBarStyle(activity: Activity, darkIcons: Boolean) = setTranslucentStatusBar(activity, darkIcons)

    fun setLightStatusBar(activity: Activity, darkIcons: Boolean) = setTranslucentStatusBar(activity, darkIcons)

    fun hideSoftInput(activity: Activity, view: View) {
        val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // Flag 0 hides the keyboard however it was shown. The view must be attached, since its
        // window token identifies the window.
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }

    fun dp2px(context: Context, dp: Float): Int {
        // Adding 0.5 before truncating rounds to the nearest pixel: 3 dp at density 2.625 is 7.875
        // px, which becomes 8.
        return (dp * context.resources.displayMetrics.density + 0.5f).toInt()
    }

    fun dpToPx(context: Context, dp: Float): Int = dp2px(context, dp)

    fun getScreenWidth(context: Context): Int {
        return context.resources.displayMetrics.widthPixels
    }
}
