package com.syromex.buyer.testing

import com.syromex.stubs.StandIn
import org.junit.rules.ExternalResource

/**
 * Starts the stand-in for the app's remote servers (stubs/) once per test JVM and gives every test
 * the fresh seed state. Put it before any rule that launches the app:
 * `@get:Rule(order = 0) val stubs = StandInRule()`. State and controls: com.syromex.stubs.StandIn
 * and StandInControls.kt beside this file.
 */
class StandInRule : ExternalResource() {
    override fun before() {
        StandIn.ensureStarted()
        StandIn.reset()
    }

    companion object {
        const val EMAIL = "buyer@example.com"
        const val PASSWORD = "Passw0rd1"
    }
}
