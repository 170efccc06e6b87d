/*
 * Stand-in for CameraX's androidx.camera.view.PreviewView (no camera here): a FrameLayout that
 * shows the stand-in camera's current frame in an ImageView child, stretched to fill the view, as
 * the scan screen maps frame coordinates onto it (a landscape frame in a portrait view is shown
 * turned 90° clockwise, as a phone's landscape camera sensor is). Usable from layout XML.
 */
package androidx.camera.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.camera.core.Preview

class PreviewView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    private val imageView = ImageView(context).apply { scaleType = ImageView.ScaleType.FIT_XY }
    private val mainHandler = Handler(Looper.getMainLooper())
    private var frame: Bitmap? = null
    private var shownTurned: Boolean? = null

    /** Takes frames from any thread and shows them on the main thread. */
    val surfaceProvider: Preview.SurfaceProvider = Preview.SurfaceProvider { newFrame ->
        mainHandler.post {
            frame = newFrame
            shownTurned = null
            showFrame()
        }
    }

    init {
        addView(imageView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        showFrame()
    }

    private fun showFrame() {
        val source = frame ?: return
        val turn = source.width > source.height && height > width
        if (shownTurned == turn) return
        shownTurned = turn
        imageView.setImageBitmap(
            if (turn) {
                Bitmap.createBitmap(source, 0, 0, source.width, source.height, Matrix().apply { postRotate(90f) }, true)
            } else {
                source
            }
        )
    }
}
