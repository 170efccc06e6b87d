/*
 * Plays Android's part for the example (and for tests) inside Robolectric: starts the stand-in
 * server, gives the stand-in camera its image files, sets the device's identity, launches
 * ExampleActivity with the options, then loops until the listener answers, nothing more happens,
 * or time runs out. Each turn keeps Robolectric's clock in step with real time (so delays on the
 * main thread and the real background threads interleave as on a device), starts the activities
 * the SDK asks for, hands results back to their callers, answers the camera permission, and taps
 * what a user would tap. It prints what happens and, at the end, what the listener received.
 * Options: "--key value" pairs (a key alone means "true"); see README.md.
 */
package com.alnolix.stampssdk.example

import android.Manifest
import android.app.Activity
import android.app.ActivityManager
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.core.content.FileProvider
import androidx.lifecycle.Lifecycle
import com.alnolix.stampssdk.R
import com.alnolix.stampssdk.sdk.PreviewValidationActivity
import com.alnolix.stampssdk.sdk.ScanStampsActivity
import com.alnolix.stampssdk.sdk.StampsSDK
import com.alnolix.stampssdk.utils.Constants
import com.alnolix.stampssdk.utils.ProfileManager
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.util.ReflectionHelpers
import standin.CameraFrames
import standin.StandInServer
import java.io.File
import java.time.Duration
import java.util.Collections
import java.util.IdentityHashMap

/**
 * Drives one run. run() prepares the device, the camera frames and the server, then opens the
 * host. drive() then repeats a turn until an end condition is met. screens is the back stack, and
 * its last entry is on top. handled, taps, toasts and lastChange carry state from one turn to the
 * next. Because of them each permission request and dialog is answered once, and each panel window
 * is printed once.
 */
class AndroidHost(private val options: Map<String, String>) {

    companion object {
        /** "--front a.jpg --kyc --delay 0" -> {front=a.jpg, kyc=true, delay=0}. */
        fun parse(args: String): Map<String, String> {
            // Splits on runs of whitespace. The filter drops the single empty token that a blank
            // string leaves, so "" gives an empty map.
            val tokens = args.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
            val options = linkedMapOf<String, String>()
            var i = 0
            while (i < tokens.size) {
                // Each token reached here must be a key. A stray value with no key before it, such
                // as "a.jpg --kyc", fails with IllegalArgumentException.
                require(tokens[i].startsWith("--")) { "expected --option, got '${tokens[i]}'" }
                // The next token is this key's value unless it is missing or is itself a key. So
                // "--kyc --delay 0" gives kyc=true and delay=0. A repeated key keeps its last
                // value.
                val value = tokens.getOrNull(i + 1)?.takeUnless { it.startsWith("--") }
                options[tokens[i].removePrefix("--")] = value ?: "true"
                i += if (value == null) 1 else 2
            }
            return options
        }
    }

    /** One activity on the (single) back stack, with the caller it returns its result to. */
    private class Screen(val controller: ActivityController<out Activity>, val caller: Screen?, val request: Intent, val requestCode: Int, val since: Long) {
        /** Started an activity with FLAG_ACTIVITY_FORWARD_RESULT: that one answers its caller, not this. */
        var forwarded = false
        val activity: Activity get() = controller.get()
        /**
         * The cast means every activity opened here must be a ComponentActivity, or reading state
         * throws ClassCastException.
         */
        val state: Lifecycle.State get() = (activity as ComponentActivity).lifecycle.currentState
        val name: String get() = activity.javaClass.simpleName
    }

    private val app = RuntimeEnvironment.getApplication()
    /** Real time: Robolectric turns System.currentTimeMillis/nanoTime in app code into its own clock. */
    private fun realMillis() = java.time.Instant.now().toEpochMilli()
    /**
     * Fixed when the host is constructed. now(), every screen's since time and the timeout all
     * count from here, so setup before drive() uses up part of the timeout.
     */
    private val start = realMillis()
    private val screens = mutableListOf<Screen>()
    /**
     * Compared by identity, not equals. A later request, window or dialog that equals an earlier
     * one is still treated as new, while the same instance seen again on a later turn is skipped.
     */
    private val handled: MutableSet<Any> = Collections.newSetFromMap(IdentityHashMap())
    /**
     * Maps a tap key to the now() of its last tap. It is used both for repeat intervals and to
     * check whether "retry" has already been tapped.
     */
    private val taps = mutableMapOf<String, Long>()
    /**
     * How many of the app's shown toasts have already been printed, so each one is printed once.
     */
    private var toasts = 0
    /**
     * Set whenever a screen opens or finishes, a permission is answered, a view is tapped or a
     * dialog is clicked. drive() ends after 3 s without such a change.
     */
    private var lastChange = start

    lateinit var host: ExampleActivity
        private set
    lateinit var server: StandInServer
        private set

    /** The activities that finished, in order (their results: shadowOf(activity).resultCode / resultIntent). */
    val finished = mutableListOf<Activity>()

    /** Called at the end of each turn with the top activity: lets a test watch the screens while the run goes on. */
    var onTurn: (Activity?) -> Unit = {}

    private fun now() = realMillis() - start

    /**
     * For example, at 2345 ms this prints "[example   2.3s] ...": 2.345 is formatted to width 5
     * with one decimal.
     */
    fun say(line: String) = println("[example %5.1fs] %s".format(now() / 1000.0, line))

    /** Runs the whole example; returns the host activity, whose listener holds what it received. */
    fun run(): ExampleActivity {
        // With --log, android.util.Log output goes to standard output. Otherwise it is dropped.
        ShadowLog.stream = if (options["log"] == "true") System.out else null
        require(options["environment"] == null || (options["license"] == null && options["kyc"] == null)) {
            "--environment points the SDK's REST calls at the environment's vendor host: don't combine it with --license or --kyc"
        }
        // FileProvider caches its roots statically, and Robolectric gives each test new folders
        (ReflectionHelpers.getStaticField<MutableMap<*, *>>(FileProvider::class.java, "sCache")).clear()
        // Build values, memory and the camera frames must be in place before the host activity is
        // created, because the SDK may read them as soon as it starts.
        device()
        cameraImages()
        // Pregranting means the SDK finds the permission already held. Any request it still makes
        // is answered by answerPermissions like any other.
        if (options["camera"] == "pregrant") shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        server = StandInServer.start()
        say("stand-in server on 127.0.0.1:${server.port}")
        try {
            val intent = Intent(app, ExampleActivity::class.java)
            options.forEach { (key, value) -> intent.putExtra(key, value) }
            // The host has no caller and request code -1, so finishActivities never delivers its
            // result anywhere. It stays at the bottom of screens.
            host = open(intent, null, -1) as ExampleActivity
            diagnostics()
            // Seconds to milliseconds: --timeout 30 gives 30000, and the default is 120000.
            drive((options["timeout"]?.toLong() ?: 120) * 1000)
            report()
        } finally {
            // Stops the server even when opening, driving or reporting throws.
            server.stop()
        }
        return host
    }

    private fun device() {
        fun build(manufacturer: String, model: String, device: String, hardware: String, fingerprint: String) {
            ShadowBuild.setManufacturer(manufacturer)
            ShadowBuild.setBrand(manufacturer.lowercase())
            ShadowBuild.setModel(model)
            ShadowBuild.setDevice(device)
            ShadowBuild.setProduct(device)
            ShadowBuild.setBoard(hardware)
            ShadowBuild.setHardware(hardware)
            ShadowBuild.setFingerprint(fingerprint)
            // Takes the text after the last ':' and then after the first '/'. For a fingerprint
            // ending ":user/release-keys" this gives "release-keys".
            ShadowBuild.setTags(fingerprint.substringAfterLast(':').substringAfter('/'))
        }
        // "robolectric" leaves Build as the runner sets it. Any other unknown value stops the run
        // with IllegalStateException.
        when (options["device"] ?: "phone") {
            "phone" -> build("Google", "Pixel 8", "shiba", "shiba", "google/shiba/shiba:15/AP4A.250105.002/12701944:user/release-keys")
            "emulator" -> {
                build("Google", "sdk_gphone64_x86_64", "sdk_gphone64_x86_64", "ranchu", "google/sdk_gphone64_x86_64/emu64xa:15/AE3A.240806.005/12228598:userdebug/dev-keys")
                ShadowBuild.setSupportedAbis(arrayOf("x86_64"))
            }
            "robolectric" -> {}
            else -> error("--device phone|emulator|robolectric")
        }
        val lowEnd = options["low-end"] == "true"
        val memory = ActivityManager.MemoryInfo().apply {
            // shl 30 multiplies by 2^30, so 8 GiB is 8589934592 bytes, or 2 GiB with --low-end.
            // availMem is three quarters of that: 6 GiB. The line printed below shows totalMem shr
            // 20, which is 8192 MB.
            totalMem = (if (lowEnd) 2L else 8L) shl 30
            availMem = totalMem * 3 / 4
        }
        shadowOf(app.getSystemService(ActivityManager::class.java)).setMemoryInfo(memory)
        say("device: ${Build.MANUFACTURER} ${Build.MODEL} (hardware ${Build.HARDWARE}, fingerprint ${Build.FINGERPRINT}), " +
            "${memory.totalMem shr 20} MB RAM, ${Runtime.getRuntime().availableProcessors()} cores")
    }

    private fun cameraImages() {
        val cards = options["make-cards"]?.let { Cards.draw(File(it)) }
        cards?.let { say("drew ${it.joinToString()}") }
        // An explicit --front wins over the drawn front.
        val front = options["front"] ?: cards?.get(0)?.path
        // The drawn back is used only when --front was not given, so "--make-cards d --front
        // x.jpg" yields frames [x.jpg] alone. An explicit --back is always used.
        val back = options["back"] ?: cards?.get(1)?.path?.takeIf { options["front"] == null }
        // Each value may be a comma list, flattened in order. Front "a.jpg,b.jpg" with back
        // "c.jpg" gives [a.jpg, b.jpg, c.jpg].
        CameraFrames.back = listOfNotNull(front, back).flatMap { it.split(',') }.map { File(it) }
        CameraFrames.front = options["front-camera"]?.split(',')?.map { File(it) } ?: emptyList()
        CameraFrames.reset()
        (CameraFrames.back!! + CameraFrames.front!!).forEach { require(it.isFile) { "no image file $it" } }
        say("back camera sees ${CameraFrames.back}, front camera sees ${CameraFrames.front}")
    }

    private fun diagnostics() {
        // Runs after open(), so host.sdk already holds the settings ExampleActivity applied from
        // the options. These are the values read back.
        with(host.sdk) {
            say("settings: alignment tolerance ${getAlignmentTolerance()}, mask size ${getMaskSize()}, crop margin ${getCropMargin()}, " +
                "capture delay ${getCaptureDelay()} ms, camera ${getCameraFacing()}, config panel ${getShowConfigPanel()}, debug ${getShowDebugMode()}, " +
                "image size ${isShowImageSizeEnabled()}, OCR classification ${isAutoClassificationEnabled()}, INE side ${isINESideClassificationEnabled()}, " +
                "security check ${isSecurityValidationEnabled()}, KYC service ${Constants.ENABLE_VALIDATION_SERVICE}, preview ${Constants.SHOW_PREVIEW}")
        }
        if (options["environment"] != null) {
            say("getEnvironment() = ${StampsSDK.getEnvironment()}; base URL handed to the network layer: ${ProfileManager(app).getBaseUrl()}")
        }
        if (options["security-report"] == "true") {
            say("validateDeviceSecurity() = ${host.sdk.validateDeviceSecurity()}")
            say("runSecurityTestSuite() = ${host.sdk.runSecurityTestSuite()}")
        }
    }

    /** Android's part, turn by turn, until the listener answers, all is quiet for 3 s, or [timeoutMs]. */
    private fun drive(timeoutMs: Long) {
        // The time of the previous turn. Each turn advances the main looper by the real time
        // elapsed since, so a 500 ms delay posted on the main thread runs after about 500 ms of
        // real time.
        var last = now()
        var answeredAt = -1L
        while (true) {
            // Gives the real background threads time to make progress between turns.
            Thread.sleep(15)
            val t = now()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(t - last))
            last = t
            // Order within a turn: new screens are opened first, then permission requests on any
            // screen are answered, then finished screens hand back their results, and last the
            // current top screen is tapped.
            startActivities()
            answerPermissions()
            finishActivities()
            userTaps()
            onTurn(screens.lastOrNull()?.activity)
            val shown = shadowOf(app).shownToasts
            // The text is read from the shadow's "text" field by reflection. toasts advances past
            // each toast so none is printed twice.
            while (toasts < shown.size) say("toast: " + ReflectionHelpers.getField<String>(shadowOf(shown[toasts++]), "text"))
            // Records the first turn on which the listener had received anything.
            if (host.received.isNotEmpty() && answeredAt < 0) answeredAt = now()
            when {
                // After the listener answers, turns go on for one more second so late events still
                // print.
                answeredAt >= 0 && now() - answeredAt > 1000 -> return
                // Counts as quiet only when the host alone is left and nothing has changed for 3
                // s.
                screens.size == 1 && now() - lastChange > 3000 -> return say("nothing more happens")
                now() > timeoutMs -> return say("timed out after ${timeoutMs / 1000} s (--timeout SECONDS)")
            }
        }
    }

    private fun open(intent: Intent, caller: Screen?, requestCode: Int, forwardFrom: Screen? = null): Activity {
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        // Follows Android's order: the caller is paused, the new activity is created, started and
        // resumed by setup(), and only then is the caller stopped.
        if (caller?.state == Lifecycle.State.RESUMED) caller.controller.pause()
        forwardFrom?.forwarded = true
        // When forwarding, the new screen takes over the forwarding screen's caller, request and
        // request code, so its result goes two levels down.
        val screen = Screen(Robolectric.buildActivity(type, intent).setup(), forwardFrom?.caller ?: caller, forwardFrom?.request ?: intent,
            forwardFrom?.requestCode ?: requestCode, now())
        screens += screen
        // A finishing caller is not stopped here; finishActivities takes it down.
        if (caller != null && !caller.activity.isFinishing && caller.state == Lifecycle.State.STARTED) caller.controller.stop()
        lastChange = now()
        return screen.activity
    }

    private fun startActivities() {
        val top = screens.lastOrNull() ?: return
        val shadow: ShadowActivity = shadowOf(top.activity)
        // Drains every start the top activity has queued so far. The drained order is reversed
        // before the starts are opened.
        val started = generateSequence { shadow.nextStartedActivityForResult }.toList().asReversed()
        for (next in started) {
            if (next.intent.component == null) continue // the system's permission screen: see answerPermissions
            // Read on each pass. After the first open in this loop it is the screen just opened.
            val caller = screens.last()
            // Infix and binds tighter than !=, so this is (flags and FLAG_ACTIVITY_FORWARD_RESULT)
            // != 0.
            val forward = next.intent.flags and Intent.FLAG_ACTIVITY_FORWARD_RESULT != 0
            say("${caller.name} starts ${next.intent.component?.shortClassName}" +
                if (forward) ", handing it its own caller" else if (next.requestCode >= 0) " for a result" else "")
            open(next.intent, caller, next.requestCode, caller.takeIf { forward })
        }
    }

    private fun answerPermissions() {
        // Runs over a copy, and every screen is checked, not just the top one.
        for (screen in screens.toList()) {
            val request = shadowOf(screen.activity).lastRequestedPermission ?: continue
            // lastRequestedPermission keeps returning the same request object, so handled makes
            // sure each request is answered once.
            if (!handled.add(request)) continue
            val grant = options["camera"] != "deny"
            say("${screen.name} asks for ${request.requestedPermissions.joinToString()}: the user ${if (grant) "allows" else "denies"} it")
            // The permission is granted before the callback, so a permission check made inside
            // onRequestPermissionsResult already sees it.
            if (grant) shadowOf(app).grantPermissions(*request.requestedPermissions)
            val results = IntArray(request.requestedPermissions.size) { if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED }
            @Suppress("DEPRECATION")
            screen.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results)
            lastChange = now()
        }
    }

    private fun finishActivities() {
        // Goes over a copy from the top down. A finishing screen is handled before its caller,
        // while the caller is still in screens, so the caller can still receive the result.
        for (screen in screens.toList().asReversed()) {
            if (!screen.activity.isFinishing) continue
            screens.remove(screen)
            finished += screen.activity
            val shadow = shadowOf(screen.activity)
            val extras = shadow.resultIntent?.extras?.let { b ->
                @Suppress("DEPRECATION")
                b.keySet().sorted().joinToString { key -> "$key=" + b.get(key).let { if (it is Uri) it.lastPathSegment else it } }
            }
            say("${screen.name} finishes: ${if (shadow.resultCode == Activity.RESULT_OK) "RESULT_OK" else "RESULT_CANCELED"}" +
                (extras?.let { " {$it}" } ?: ""))
            // The finishing screen is paused before its result is delivered, and stopped and
            // destroyed after.
            if (screen.state == Lifecycle.State.RESUMED) screen.controller.pause()
            val caller = screen.caller
            // Only a screen started for a result (request code 0 or more) that did not forward and
            // whose caller is still on the stack delivers its result.
            if (screen.requestCode >= 0 && !screen.forwarded && caller != null && caller in screens) {
                shadowOf(caller.activity).receiveResult(screen.request, shadow.resultCode, shadow.resultIntent)
            }
            // Each check reads the state left by the line before, so a screen that stop() leaves
            // CREATED is destroyed on the next line.
            if (screen.state == Lifecycle.State.STARTED) screen.controller.stop()
            if (screen.state == Lifecycle.State.CREATED) screen.controller.destroy()
            lastChange = now()
        }
        val top = screens.lastOrNull() ?: return
        if (top.activity.isFinishing) return
        // Same chained checks: a stopped top is restarted and then, if STARTED, resumed in the
        // same turn.
        if (top.state == Lifecycle.State.CREATED) top.controller.restart()
        if (top.state == Lifecycle.State.STARTED) top.controller.resume()
    }

    /** Taps a view of the top activity once [key] is due: after [delayMs] on screen and every [everyMs]. */
    private fun tap(key: String, id: Int, delayMs: Long = 1500, everyMs: Long = Long.MAX_VALUE, what: () -> String = { "" }) {
        val top = screens.lastOrNull() ?: return
        val view = top.activity.findViewById<View>(id) ?: return
        val lastTap = taps[key]
        // Taps only a resumed top screen with a shown, enabled view, and only once it has been on
        // screen for at least delayMs.
        if (top.state != Lifecycle.State.RESUMED || now() - top.since < delayMs || !view.isShown || !view.isEnabled) return
        // The last tap is kept per key, across screens. With the default everyMs of Long.MAX_VALUE
        // the difference is always smaller, so such a key is tapped once per run. Capture (2000,
        // 3000) fires 2 s after the screen appears, then every 3 s.
        if (lastTap != null && now() - lastTap < everyMs) return
        taps[key] = now()
        view.performClick()
        say("the user taps $key${what()}")
        lastChange = now()
    }

    private fun userTaps() {
        when (screens.lastOrNull()?.activity) {
            is ScanStampsActivity -> {
                // A delay of 0 taps as soon as the screen is resumed. what() runs after the click,
                // so it prints the state after the tap.
                if (options["flash"] == "true") tap("flash", R.id.btnFlash, 0) { " (torch on: ${CameraFrames.torchOn})" }
                if (options["switch-camera"] == "true") tap("switch camera", R.id.btnSwitchCamera, 0) { " (camera ${Constants.CAMERA_FACING})" }
                if (options["skip-back"] == "true") tap("skip the back side", R.id.btnSkipBack, 0)
                if (options["back-button"] == "true") tap("back", R.id.btnBack, 1000)
                tap("capture (manual button)", R.id.fabManualCapture, 2000, 3000)
                val screen = screens.last()
                // The window is added to handled, so the panels of each activity window are
                // printed once, after 3 s on screen.
                if (now() - screen.since > 3000 && handled.add(screen.activity.window)) {
                    for (id in listOf(R.id.tvConfigPanel, R.id.tvDebugMetrics)) {
                        screen.activity.findViewById<TextView>(id)?.takeIf { it.isShown }?.let { say("on screen: ${it.text.toString().replace('\n', ' ')}") }
                    }
                }
            }
            is PreviewValidationActivity -> {
                // With --preview retry, the first preview screen is tapped "retry" after 1 s.
                // After that, "retry" is in taps, so every later preview screen is tapped
                // "continue" at most every 2 s.
                if (options["preview"] == "retry" && "retry" !in taps) tap("retry", R.id.tvBtnAgain, 1000)
                else tap("continue", R.id.tvContinue, 1000, 2000)
            }
        }
        val dialog = ShadowDialog.getLatestDialog()
        // Only the latest dialog is looked at, and each one once. The positive button is looked
        // for first on the AndroidX AlertDialog, then on the platform one.
        if (dialog != null && dialog.isShowing && handled.add(dialog)) {
            val message = dialog.findViewById<TextView>(android.R.id.message)?.text
            say("dialog: $message; the user taps its button")
            ((dialog as? androidx.appcompat.app.AlertDialog)?.getButton(DialogInterface.BUTTON_POSITIVE)
                ?: (dialog as? android.app.AlertDialog)?.getButton(DialogInterface.BUTTON_POSITIVE))?.performClick()
            lastChange = now()
        }
    }

    private fun report() {
        if (host.received.isEmpty()) say("the listener received nothing")
        host.received.forEach { say("listener: $it") }
        // Copies go here, named after the argument without "Uri": frontCropUri gives
        // frontCrop.jpg.
        val out = File(options["out"] ?: "target/example").apply { mkdirs() }
        host.results?.forEach { (name, value) ->
            if (value is Uri) say("  $name = $value\n      ${describe(value, File(out, name.removeSuffix("Uri") + ".jpg"))}")
            else if (value == null) say("  $name = null") else say("  $name = $value")
        }
        server.calls.forEach { say("server: POST ${it.path} -> ${it.status} ${it.message}") }
        if (options["spans"] == "true") {
            val spans = server.spans
            // Counts spans by name, e.g. "a x2, b x1".
            say("collector received ${spans.size} spans: " + spans.groupingBy { it.name }.eachCount().entries.joinToString { "${it.key} x${it.value}" })
        }
    }

    /** The file behind [uri], its image size, and a copy of it in [copy]. */
    private fun describe(uri: Uri, copy: File): String {
        // For a file Uri this is its path. For other Uris the first path segment picks the
        // external files dir or the cache dir, and the rest is joined under it, so
        // ".../stamps_cache/x/y.jpg" maps to cacheDir/x/y.jpg. Any other first segment gives null,
        // which prints as "null".
        val file = when (uri.scheme) {
            "file" -> File(uri.path!!)
            else -> when (uri.pathSegments.first()) {
                "stamps_captures" -> File(app.getExternalFilesDir(null), uri.pathSegments.drop(1).joinToString("/"))
                "stamps_cache" -> File(app.cacheDir, uri.pathSegments.drop(1).joinToString("/"))
                else -> null
            }
        }
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // Decodes only the bounds, not the pixels. The stream is then used up, so the copy on the
        // next line opens a new one.
        app.contentResolver.openInputStream(uri)!!.use { BitmapFactory.decodeStream(it, null, bounds) }
        app.contentResolver.openInputStream(uri)!!.use { input -> copy.outputStream().use { input.copyTo(it) } }
        // The size is in whole KB: integer division, so 1500 bytes shows as 1.
        return "file $file, image ${bounds.outWidth}x${bounds.outHeight}, ${copy.length() / 1024} KB, copied to $copy"
    }
}
