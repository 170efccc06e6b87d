package com.alnolix.stampssdk

import android.net.Uri
import android.os.Bundle
import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import com.alnolix.stampssdk.sdk.StampsSDK
import com.alnolix.stampssdk.ui.adapter.StampsListener
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf

/** The host app's part: builds StampsSDK in onCreate and records the errors its listener hears. */
class HostActivity : AppCompatActivity(), StampsListener {
    lateinit var sdk: StampsSDK
    val errors = mutableListOf<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(R.style.Theme_StampsSDK)
        super.onCreate(savedInstanceState)
        sdk = StampsSDK(this, this)
    }

    override fun onSuccessStamps(typeProcess: Int, frontOriginalUri: Uri?, frontCropUri: Uri?, backOriginalUri: Uri?, backCropUri: Uri?, frontFaceCropUri: Uri?) = Unit
    override fun onErrorStamps(text: String) { errors += text }
}

/** Idles the main looper (where ML Kit listeners and view models deliver) until [condition] holds. */
fun waitUntil(timeoutMs: Long = 30_000, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        check(System.currentTimeMillis() < deadline) { "condition not met within $timeoutMs ms" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(5)
    }
}

/** Runs a suspending call whose callbacks arrive on the main looper. */
fun <T> awaitOnMain(block: suspend () -> T): T {
    val result = CoroutineScope(Dispatchers.Unconfined).async { block() }
    waitUntil { result.isCompleted }
    return runBlocking { result.await() }
}

/** StampsSDK's companion is process-wide (Robolectric keeps it between test classes): back to a fresh process's state. */
fun resetSdkState() {
    StampsSDK.endTelemetrySession()
    StampsSDK.initialize("", null)
    StampsSDK.clearAccessToken()
    StampsSDK.setLicenseListener(null)
    StampsSDK.openTelemetrySdk = null
    for ((name, value) in listOf("license" to null, "currentEnvironment" to StampsSDK.Environment.QA)) {
        StampsSDK::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, value)
    }
}
