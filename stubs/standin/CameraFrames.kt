/*
 * Stand-in for the phone's camera hardware, read by the CameraX stand-ins in stubs/androidx/camera/:
 * what the back and the front camera see is a list of image files.
 * - Settings: the system properties `standin.camera.back` and `standin.camera.front`, each a
 *   File.pathSeparator-separated list of image paths, or [back] / [front] set here (these win when
 *   not null). The list is read each time a camera is bound.
 * - The first image of the list is current. Each picture taken writes the current image and makes
 *   the next one current (the user turning the card); the last one stays current when the list ends.
 *   The list starts again from its first image when another activity (lifecycle owner) binds the
 *   camera, when the list itself changes, or on [reset].
 * - Frames reach the preview and the analyzer every [frameIntervalMs] ms while bound and started.
 *   The analyzer gets each image as it is (what the sensor sees); on a portrait screen a landscape
 *   image is shown, and its picture written, turned 90° clockwise, as a phone's landscape sensor
 *   is (see androidx/camera/core/Camera.kt).
 * - [torchOn] tells whether the back camera's torch is lit (CameraControl.enableTorch).
 */
package standin

import java.io.File
import java.lang.ref.WeakReference

object CameraFrames {
    const val BACK_PROPERTY = "standin.camera.back"
    const val FRONT_PROPERTY = "standin.camera.front"

    /** Images the back camera sees; null: the system property [BACK_PROPERTY] is read. */
    @Volatile
    var back: List<File>? = null

    /** Images the front camera sees; null: the system property [FRONT_PROPERTY] is read. */
    @Volatile
    var front: List<File>? = null

    /** Time between two frames handed to the preview and the analyzer. */
    @Volatile
    var frameIntervalMs: Long = 100

    @Volatile
    var torchOn: Boolean = false
        internal set

    private class Position(val files: List<File>, val owner: WeakReference<Any>, var index: Int)

    private val positions = HashMap<Boolean, Position>()

    /** Starts every list again from its first image. */
    @Synchronized
    fun reset() {
        positions.clear()
        torchOn = false
    }

    private fun configured(isFront: Boolean): List<File> {
        (if (isFront) front else back)?.let { return it }
        val value = System.getProperty(if (isFront) FRONT_PROPERTY else BACK_PROPERTY) ?: return emptyList()
        return value.split(File.pathSeparator).filter { it.isNotBlank() }.map { File(it.trim()) }
    }

    /** Called when a camera is bound: reads the list again. */
    @Synchronized
    internal fun open(isFront: Boolean, owner: Any) {
        val files = configured(isFront)
        val position = positions[isFront]
        if (position == null || position.files != files || position.owner.get() !== owner) {
            positions[isFront] = Position(files, WeakReference(owner), 0)
        }
    }

    /** The image the camera sees now, or null when its list is empty. */
    @Synchronized
    internal fun current(isFront: Boolean): File? {
        val position = positions[isFront] ?: return null
        return position.files.getOrNull(position.index)
    }

    /** A picture was taken: the next image becomes current (the last one stays). */
    @Synchronized
    internal fun advance(isFront: Boolean) {
        val position = positions[isFront] ?: return
        if (position.index < position.files.size - 1) position.index++
    }
}
