/*
 * Runs the example inside Robolectric (the host here), with ExampleApp as the application (this
 * package's robolectric.properties). Not one of the tests: surefire's default includes don't match
 * it; README.md's command runs it, with its options in -Dexample="...".
 */
package com.alnolix.stampssdk.example

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ExampleRun {
    @Test
    fun run() {
        AndroidHost(AndroidHost.parse(System.getProperty("example") ?: "--make-cards target/example/cards")).run()
    }
}
