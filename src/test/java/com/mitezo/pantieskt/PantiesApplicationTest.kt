/*
 * Checks that app startup wired the BLE library and a default crash handler. It also checks that
 * the device-identifier SDK reports no support under Robolectric, and that the app's helper copes
 * with that.
 */
package com.mitezo.pantieskt

import com.bun.miitmdid.core.MdidSdk
import com.bun.supplier.IIdentifierListener
import com.bun.supplier.IdSupplier
import com.clj.fastble.BleManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The manifest's PantiesApplication starts under Robolectric: its onCreate has run before each test.
 */
@RunWith(RobolectricTestRunner::class)
class PantiesApplicationTest {

    @Test
    fun startsWithBleAndCrashHandler() {
        val app = RuntimeEnvironment.getApplication()
        // RuntimeEnvironment builds the application class named in the manifest, so this fails if
        // the manifest names another class.
        assertTrue(app is PantiesApplication)
        // The BLE library was handed the application.
        assertNotNull(BleManager.getInstance().bluetoothAdapter)
        // A crash handler is in place (the app's, or Bugly's in front of it).
        assertNotNull(Thread.getDefaultUncaughtExceptionHandler())
    }

    @Test
    fun oaidIsNotSupported() {
        // Filled in by the listener. If it is still null after InitSdk, the listener was never
        // called and the !! below fails the test.
        var answer: Pair<Boolean, IdSupplier?>? = null
        val code = MdidSdk().InitSdk(RuntimeEnvironment.getApplication(), object : IIdentifierListener {
            override fun OnSupport(isSupported: Boolean, supplier: IdSupplier?) {
                answer = isSupported to supplier
            }
        })
        // answer is read right after InitSdk returns, so the listener must already have been
        // called by then.
        assertEquals(MdidSdk.INIT_ERROR_DEVICE_NOSUPPORT, code)
        assertFalse(answer!!.first)
        assertNull(answer!!.second)
        // The app's own path stores no identifier.
        OaidHelper.init(RuntimeEnvironment.getApplication())
        // Calling release straight after init checks that ending the helper without an identifier
        // does not throw.
        OaidHelper.release()
    }
}
