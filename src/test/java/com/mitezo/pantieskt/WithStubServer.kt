/*
 * Each thing a test starts adds its own teardown to started. After each test, endStarted runs
 * those teardowns newest first and then drains the main looper. The server is shared by the whole
 * class: startServer runs once before the first test and stopServer after the last. serve can also
 * be called directly to point the app at a server on a given data directory.
 */
package com.mitezo.pantieskt

import android.app.Activity
import android.app.Service
import android.content.Intent
import android.os.Looper
import com.mitezo.pantieskt.sensor.SensorPeripheral
import org.junit.After
import org.junit.AfterClass
import org.junit.BeforeClass
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import stubs.server.StubServer
import java.io.File

/**
 * A test class that extends this runs against the stand-in REST server, started before its first test. What a test
 * starts through [launch], [create] and [install] is ended after it, last first: screens through their controllers
 * (so the app's own onDestroy cleans up), services destroyed, sensors disconnected.
 */
abstract class WithStubServer {
    /**
     * Teardown actions in the order their things were started; endStarted runs them reversed.
     */
    private val started = mutableListOf<() -> Unit>()

    /** Creates, starts and resumes [type] (after [prepare], which runs before its onCreate). */
    fun <T : Activity> launch(type: Class<T>, intent: Intent? = null, prepare: T.() -> Unit = {}): T =
        Robolectric.buildActivity(type, intent).also { started += it::close; it.get().prepare() }.setup().get()

    /** Creates [type], as binding it would. */
    fun <T : Service> create(type: Class<T>): T = Robolectric.buildService(type).also { started += { it.destroy() } }.create().get()

    /** The stand-in [sensor] starts advertising and answering. */
    fun install(sensor: SensorPeripheral) = sensor.install().also { started += sensor::disconnect }

    @After
    fun endStarted() {
        started.asReversed().forEach { it() }
        // Cleared, so the next test starts with no teardowns left over.
        started.clear()
        // What the app posts while it ends runs now, inside this test.
        shadowOf(Looper.getMainLooper()).idle()
    }

    companion object {
        /** Starts the server (on [dataDir] if given) and points the app at it: NetManager.init reads api.base_url. */
        fun serve(dataDir: File? = null) {
            if (dataDir == null) StubServer.start() else StubServer.start(dataDir = dataDir)
            // Set after start so that baseUrl is known, and before any activity starts, so the
            // app's network setup reads it.
            System.setProperty("api.base_url", StubServer.baseUrl)
        }

        @BeforeClass @JvmStatic
        fun startServer() = serve()

        @AfterClass @JvmStatic
        fun stopServer() = StubServer.stop()
    }
}
