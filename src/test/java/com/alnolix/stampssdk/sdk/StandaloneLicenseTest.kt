package com.alnolix.stampssdk.sdk

import android.net.Uri
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.alnolix.stampssdk.R
import com.alnolix.stampssdk.ui.adapter.StampsListener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StandaloneLicenseTest {

    /** The host app's part: builds StampsSDK in onCreate and records what its listener hears. */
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

    @Test
    fun startWithoutLicenseReportsItIsNotConfigured() {
        val host = Robolectric.buildActivity(HostActivity::class.java).setup().get()

        host.sdk.startStamps(1)

        assertEquals(listOf("License not configured. Call StampsSDK.initialize(license) before starting."), host.errors)
        assertNull(shadowOf(host).nextStartedActivity)
    }
}
