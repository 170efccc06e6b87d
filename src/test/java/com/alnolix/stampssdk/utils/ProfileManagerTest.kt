/*
 * Checks which base URL ProfileManager reports under each configuration, and which profile name it
 * gives for every Environment value. The environment set through StampsSDK is shared state, so it
 * is reset after each test.
 */
package com.alnolix.stampssdk.utils

import android.content.Context
import android.content.ContextWrapper
import android.content.res.AssetManager
import androidx.test.core.app.ApplicationProvider
import com.alnolix.stampssdk.resetSdkState
import com.alnolix.stampssdk.sdk.StampsSDK
import com.alnolix.stampssdk.sdk.StampsSDK.Environment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.StandInServer

/** The base URL the network layer gets: the environment set through the SDK, else the settings file, else QA. */
@RunWith(RobolectricTestRunner::class)
class ProfileManagerTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    /**
     * Without this reset, the last environment set here would leak into the next test.
     */
    @After
    fun reset() = resetSdkState()

    @Test
    fun sdkEnvironmentWinsOverTheSettingsFileWhichWinsOverTheDefault() {
        val withoutSettingsFile = object : ContextWrapper(context) {
            // A freshly built AssetManager has no assets loaded, so the settings file cannot be
            // found and the QA default is used.
            override fun getAssets(): AssetManager = AssetManager::class.java.getDeclaredConstructor().newInstance()
        }
        assertEquals("https://api.qa.vendor.example/", ProfileManager(withoutSettingsFile).getBaseUrl())
        assertEquals("http://127.0.0.1:${StandInServer.settingsPort()}/", ProfileManager(context).getBaseUrl())

        StampsSDK.setEnvironment(Environment.DEV, context)

        assertEquals("https://api.dev.vendor.example/", ProfileManager(context).getBaseUrl())
        assertEquals(Environment.DEV, StampsSDK.getEnvironment())
    }

    @Test
    fun eachEnvironmentNamesItsProfile() {
        val profiles = ProfileManager(context)

        // One ProfileManager is queried after each setEnvironment, so the name is read at call
        // time and not fixed when the manager is built.
        val names = Environment.values().associateWith { StampsSDK.setEnvironment(it, context); profiles.getCurrentProfile() }

        assertEquals(mapOf(Environment.PRODUCTION to "PRODUCTION", Environment.QA to "QA", Environment.SANDBOX to "Sandbox", Environment.DEV to "Dev"), names)
    }
}
