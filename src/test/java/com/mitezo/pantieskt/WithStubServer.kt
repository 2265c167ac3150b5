package com.mitezo.pantieskt

import org.junit.AfterClass
import org.junit.BeforeClass
import stubs.server.StubServer
import java.io.File

/** A test class that extends this runs against the stand-in REST server, started before its first test. */
abstract class WithStubServer {
    companion object {
        /** Starts the server (on [dataDir] if given) and points the app at it: NetManager.init reads api.base_url. */
        fun serve(dataDir: File? = null) {
            if (dataDir == null) StubServer.start() else StubServer.start(dataDir = dataDir)
            System.setProperty("api.base_url", StubServer.baseUrl)
        }

        @BeforeClass @JvmStatic
        fun startServer() = serve()

        @AfterClass @JvmStatic
        fun stopServer() = StubServer.stop()
    }
}
