/*
 * The example host app's Application: Hilt's application root, which the SDK's @AndroidEntryPoint
 * activities need. Written in the generated-base-class form (there is no Hilt Gradle plugin here).
 */
package com.alnolix.stampssdk.example

import android.app.Application
import dagger.hilt.android.HiltAndroidApp

@HiltAndroidApp(Application::class)
class ExampleApp : Hilt_ExampleApp()
