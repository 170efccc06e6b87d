package com.alnolix.stampssdk.telemetry

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.alnolix.stampssdk.resetSdkState
import com.alnolix.stampssdk.sdk.StampsSDK
import io.opentelemetry.api.GlobalOpenTelemetry
import java.net.BindException
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.StandInServer

/** Spans reach the collector named by otel.collector.endpoint in the settings file (the stand-in server on its port). */
@RunWith(RobolectricTestRunner::class)
class TelemetryExportTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private lateinit var server: StandInServer

    @Before
    fun startCollector() {
        server = startOnSettingsPort()
        forgetTelemetry()
    }

    @After
    fun stopCollector() {
        resetSdkState()
        TelemetryService.getInstance(context).shutdown()
        forgetTelemetry()
        server.stop()
    }

    @Test
    fun endedSpanIsExportedWithItsAttributesOnFlush() {
        val service = TelemetryService.getInstance(context)
        service.initialize()
        service.startNewTrace("trace-session-1")

        service.createSpan("license.check", attributes = mapOf("document.type" to "INE_IFE", "attempt" to 2)).end()

        assertTrue(service.forceFlush())
        val span = server.spans.single { it.name == "license.check" }
        assertEquals("INE_IFE", span.attributes["document.type"])
        assertEquals(2L, span.attributes["attempt"])
        assertEquals("trace-session-1", span.attributes["session.id"])
        // licence spans carry the device
        assertTrue(span.attributes.keys.containsAll(listOf("device.model", "device.tier", "os.version")))
    }

    @Test
    fun sdkSessionExportsItsRootSpanWithTheSpansInsideIt() {
        StampsSDK.initialize("ABCD-0000-0000-WXYZ", context)

        StampsSDK.startTelemetrySession()
        val traceId = StampsSDK.getSessionRootSpan()!!.spanContext.traceId
        TelemetryService.getInstance(context).createSpan("scan.capture").end()
        StampsSDK.endTelemetrySession()

        val root = server.spans.single { it.traceId == traceId && it.name == "stamps.session" }
        val child = server.spans.single { it.traceId == traceId && it.name == "scan.capture" }
        assertEquals("standalone", root.attributes["sdk.mode"])
        assertEquals(root.spanId, child.parentSpanId)
        assertNull(StampsSDK.getSessionRootSpan())
    }

    /** TelemetryService and GlobalOpenTelemetry are process-wide: each test starts from none. */
    private fun forgetTelemetry() {
        GlobalOpenTelemetry.resetForTest()
        TelemetryService::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }

    /** The settings port may be briefly held by another run on this machine. */
    private fun startOnSettingsPort(): StandInServer {
        repeat(60) {
            try {
                return StandInServer.start()
            } catch (e: BindException) {
                Thread.sleep(500)
            }
        }
        return StandInServer.start()
    }
}
