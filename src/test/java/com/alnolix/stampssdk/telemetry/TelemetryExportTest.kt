/*
 * Starts a local span collector on the port the settings file names, then drives the SDK's
 * telemetry and checks what the collector received or what the services return. TelemetryService
 * is a singleton and GlobalOpenTelemetry is global, so both are cleared before and after each
 * test. The collector is started before the first clearing and stopped after everything else.
 * Spans are read from server.spans once forceFlush returns or the SDK session ends.
 */
package com.alnolix.stampssdk.telemetry

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.alnolix.stampssdk.resetSdkState
import com.alnolix.stampssdk.sdk.StampsSDK
import com.alnolix.stampssdk.utils.TelemetryHelper
import io.opentelemetry.api.GlobalOpenTelemetry
import io.opentelemetry.api.trace.SpanKind
import java.net.BindException
import java.util.Locale
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import standin.StandInServer

/** Spans reach the collector named by otel.collector.endpoint in the settings file (the stand-in server on its port). */
@RunWith(RobolectricTestRunner::class)
class TelemetryExportTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private lateinit var server: StandInServer

    @Before
    fun startCollector() {
        // The server is started before telemetry is cleared, so the service each test creates
        // finds a collector already listening.
        server = startOnSettingsPort()
        forgetTelemetry()
    }

    @After
    fun stopCollector() {
        // Teardown order: SDK state first, then the service's shutdown, then the globals, and the
        // server last, so anything exported during shutdown still has a collector to reach.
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

        // attempt is passed as an Int and is checked at the collector as the long 2L.
        service.createSpan("license.check", attributes = mapOf("document.type" to "INE_IFE", "attempt" to 2)).end()
        service.createSpan("license.request", SpanKind.CLIENT).end()

        assertTrue(service.forceFlush())
        val span = server.spans.single { it.name == "license.check" }
        // Kinds are compared as OTLP numbers: 1 is INTERNAL, the kind this span gets when
        // createSpan is given none, and 3 is CLIENT.
        assertEquals(listOf(1, 3), listOf(span.kind, server.spans.single { it.name == "license.request" }.kind))
        assertEquals("INE_IFE", span.attributes["document.type"])
        assertEquals(2L, span.attributes["attempt"])
        // session.id carries the id that was given to startNewTrace.
        assertEquals("trace-session-1", span.attributes["session.id"])
        // licence spans carry the device
        assertTrue(span.attributes.keys.containsAll(listOf("device.model", "device.tier", "os.version")))
    }

    @Test
    fun sdkSessionExportsItsRootSpanWithTheSpansInsideIt() {
        // The SDK is set up with initialize, not initializeEmbedded, and the root span records
        // this as sdk.mode standalone.
        StampsSDK.initialize("ABCD-0000-0000-WXYZ", context)

        StampsSDK.startTelemetrySession()
        val traceId = StampsSDK.getSessionRootSpan()!!.spanContext.traceId
        // This span is created between the start and end of the session, so its parent is the
        // session root span.
        TelemetryService.getInstance(context).createSpan("scan.capture").end()
        // There is no forceFlush here: the spans are expected at the collector once
        // endTelemetrySession returns.
        StampsSDK.endTelemetrySession()

        val root = server.spans.single { it.traceId == traceId && it.name == "stamps.session" }
        val child = server.spans.single { it.traceId == traceId && it.name == "scan.capture" }
        assertEquals("standalone", root.attributes["sdk.mode"])
        assertEquals(root.spanId, child.parentSpanId)
        assertNull(StampsSDK.getSessionRootSpan())
    }

    @Test
    fun spansAreExportedAgainAfterAShutdown() {
        val service = TelemetryService.getInstance(context)
        service.initialize()
        // Shutting down straight after initialize must not stop later spans from being exported;
        // exactly one after.shutdown span is expected.
        service.shutdown()

        service.createSpan("after.shutdown").end()

        assertTrue(service.forceFlush())
        assertEquals(1, server.spans.count { it.name == "after.shutdown" })
    }

    @Test
    fun asyncSpanIsCurrentOnlyInsideItsCoroutine() {
        // the block resumes on another thread than the one it started on
        runBlocking {
            // Unconfined starts the block on the runBlocking thread and resumes it on the thread
            // started inside suspendCoroutine, so the span's context must not stay current on the
            // first thread once the block suspends.
            launch(Dispatchers.Unconfined) {
                TelemetryHelper.traceAsync("async.step") { suspendCoroutine<Unit> { resumed -> Thread { resumed.resume(Unit) }.start() } }
            }.join()
        }

        // After the coroutine finishes, the test thread's current context is expected to be the
        // root again.
        assertSame(io.opentelemetry.context.Context.root(), io.opentelemetry.context.Context.current())
    }

    @Test
    fun sessionFiguresCountOnlyTheirSessionFailuresPassAndStorageReadsInAnyLocale() {
        val tracker = UserFlowTracker.getInstance(context)
        tracker.startFlow("session-1")
        tracker.trackStep("camera.opened", UserFlowTracker.StepType.UI_TRANSITION)
        // session-1 records one step and session-2 records none; the last log line, from
        // session-2, must end with steps=0, so steps do not carry over between sessions.
        tracker.completeFlow(true)
        tracker.startFlow("session-2")
        tracker.completeFlow(true)
        assertTrue(ShadowLog.getLogsForTag("UserFlowTracker").last().msg.endsWith("steps=0"))

        assertThrows(IllegalStateException::class.java) {
            // The operation's IllegalStateException reaches the caller.
            PerformanceMonitor.getInstance(context).trackOperationPerformance("failing") { throw IllegalStateException("failed") }
        }

        val locale = Locale.getDefault()
        try {
            // A German default locale writes decimals with a comma, yet the storage figures must
            // still come out positive, with available no larger than total.
            Locale.setDefault(Locale.GERMANY)
            val info = SDKInfoService.getInstance(context)
            assertTrue(info.availableStorageGB > 0 && info.totalStorageGB >= info.availableStorageGB)
        } finally {
            Locale.setDefault(locale)
        }
    }

    /** TelemetryService and GlobalOpenTelemetry are process-wide: each test starts from none. */
    private fun forgetTelemetry() {
        GlobalOpenTelemetry.resetForTest()
        // Setting the private static instance field to null makes getInstance build a new service.
        TelemetryService::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }

    /** The settings port may be briefly held by another run on this machine. */
    private fun startOnSettingsPort(): StandInServer {
        // Up to 60 tries half a second apart, about 30 seconds in all; the final try sits outside
        // the catch, so its BindException fails the test.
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
