/*
 * Runs the whole app under Robolectric for start.seconds seconds of real time. It advances the
 * main looper in 100 ms steps and builds each activity the app asks to start. After every step it
 * records the screens and dialogs not seen before. shown holds the activity and dialog instances
 * already reported, so each is saved once; count numbers the pictures in the order they were
 * saved. The server comes from WithStubServer's class setup.
 */
package com.mitezo.pantieskt

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import com.mitezo.pantieskt.sensor.SensorPeripheral
import com.mitezo.pantieskt.ui.activities.SplashActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/**
 * The start command (`mvn -B verify -Pstart`), not a test: Robolectric is the app's host here. It starts the
 * stand-in server, points the app at it, lets the stand-in sensor advertise, opens the launcher activity as the system would and lets the app run
 * for a while, printing each screen and dialog it shows and saving a picture of each under target/screens/.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class AppStart : WithStubServer() {

    private val shown = mutableSetOf<Any>()
    private var count = 0

    private fun save(name: String, view: View) {
        // A view with zero width or height cannot back a bitmap, so nothing is saved for it.
        if (view.width <= 0 || view.height <= 0) return
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // ++count numbers the files in save order, so the first picture is 1-SplashActivity.png;
        // views that were skipped use no number.
        val file = File("target/screens", "${++count}-$name.png")
        file.parentFile!!.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("  picture: ${file.path}")
    }

    private fun report(activity: Activity) {
        if (shown.add(activity)) {
            println("screen: ${activity.javaClass.simpleName}")
            save(activity.javaClass.simpleName, activity.window.decorView)
        }
        // Only a FragmentActivity has a fragment manager; for any other activity, only its own
        // screen is reported.
        val fragments = (activity as? FragmentActivity)?.supportFragmentManager?.fragments ?: return
        for (dialog in fragments.filterIsInstance<DialogFragment>()) {
            // A DialogFragment whose dialog has no window yet is passed over without being marked,
            // so it is reported on a later step once the window exists.
            val window = dialog.dialog?.window ?: continue
            if (shown.add(dialog)) {
                println("dialog: ${dialog.javaClass.simpleName} on ${activity.javaClass.simpleName}")
                save(dialog.javaClass.simpleName, window.decorView)
            }
        }
    }

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        SensorPeripheral().install()
        var activity: Activity = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // Read as a Long, so a value that is not a whole number throws before the app runs.
        val seconds = System.getProperty("start.seconds", "10").toLong()
        val end = System.currentTimeMillis() + seconds * 1000
        while (System.currentTimeMillis() < end) {
            // the main looper runs posted and delayed work; background threads run for real
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            // The short real sleep gives background threads time to post their results to the main
            // looper before the next step.
            Thread.sleep(20)
            // Each call takes one recorded start Intent, so several starts at once are followed
            // one per step.
            val next = shadowOf(app).nextStartedActivity
            if (next != null) {
                val type = Class.forName(next.component!!.className).asSubclass(Activity::class.java)
                // The new activity becomes the one reported; the previous one is not paused or
                // destroyed here.
                activity = Robolectric.buildActivity(type, next).setup().get()
            }
            report(activity)
        }
        println("the app ran for $seconds s; pictures in target/screens/")
    }
}
