/*
 * Draws the example's camera images: an INE/IFE-like card front (with a face photo), its back, and
 * a passport data page, each lying on a dark table. A phone's camera sensor is landscape: the
 * picture is drawn upright as the portrait screen shows it (960x1280, the document inside the scan
 * screen's guide box), then stored turned 90° counter-clockwise (1280x960), as the sensor sees it.
 */
package com.alnolix.stampssdk.example

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import java.io.File

/**
 * draw() builds three bitmaps through frame(). frame() paints the table and the blank card, then
 * passes a canvas moved to the card's corner to front, back or passport. save() turns the picture
 * to the sensor's orientation and writes it as a JPEG.
 */
object Cards {
    /** A face photo shipped with Debian's facedetect package. */
    const val FACE_PHOTO = "/usr/share/doc/facedetect/examples/grace_hopper_512x512.jpg"

    /** Writes front.jpg, back.jpg and passport.jpg into [dir]; returns them in that order. */
    fun draw(dir: File): List<File> {
        dir.mkdirs()
        // The order matters: AndroidHost takes the first file as the front and the second as the
        // back.
        return listOf(
            save(frame(596, 376) { front(it) }, File(dir, "front.jpg")),
            save(frame(596, 376) { back(it) }, File(dir, "back.jpg")),
            save(frame(596, 420) { passport(it) }, File(dir, "passport.jpg"))
        )
    }

    private fun frame(width: Int, height: Int, content: Canvas.(Float) -> Unit): Bitmap {
        val bitmap = Bitmap.createBitmap(960, 1280, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.rgb(38, 42, 50))
        // Centres the card. For 596x376 the offset is (182, 452), so the card spans x 182 to 778
        // and y 452 to 828. For the 420-high passport, y runs from 430 to 850.
        canvas.translate((960 - width) / 2f, (1280 - height) / 2f)
        canvas.drawRoundRect(RectF(0f, 0f, width.toFloat(), height.toFloat()), 18f, 18f, fill(Color.rgb(232, 228, 216)))
        // The content draws in card coordinates, from (0, 0) at the card's top-left, and receives
        // the card width.
        canvas.content(width.toFloat())
        return bitmap
    }

    private fun Canvas.front(w: Float) {
        drawRect(0f, 0f, w, 58f, fill(Color.rgb(110, 36, 58)))
        text("INSTITUTO NACIONAL ELECTORAL", 18f, 41f, 29f, Color.WHITE, bold = true)
        text("CREDENCIAL PARA VOTAR", 18f, 92f, 27f, Color.rgb(40, 40, 40), bold = true)
        photo(18f, 106f, 178f, 296f)
        val lines = listOf("NOMBRE", "HOPPER", "GRACE BREWSTER", "DOMICILIO", "C ARBOL 12 COL CENTRO",
            "CLAVE DE ELECTOR", "HPGRGR06120901M800", "VIGENCIA 2024 2034")
        // Eight baselines from 128 in steps of 30, the last at 338. Only the two name lines,
        // indexes 1 and 2, are bold.
        lines.forEachIndexed { i, line -> text(line, 196f, 128f + i * 30f, 20f, Color.rgb(30, 30, 30), bold = i == 1 || i == 2) }
    }

    private fun Canvas.back(w: Float) {
        text("ESTE DOCUMENTO ES INTRANSFERIBLE", 24f, 44f, 20f, Color.rgb(60, 60, 60))
        text("NO ES VALIDO SI PRESENTA TACHADURAS", 24f, 72f, 20f, Color.rgb(60, 60, 60))
        val bars = Paint().apply { color = Color.rgb(20, 20, 20) }
        var x = 24f
        var i = 0
        // Bars are 6 wide on every third bar and 3 otherwise, with a gap of 3 plus i mod 4. The
        // first bar is at 24, the second at 24+6+3+0 = 33, the third at 33+3+3+1 = 40. Drawing
        // stops once x reaches 320.
        while (x < 320f) {
            val width = if (i % 3 == 0) 6f else 3f
            drawRect(x, 186f, x + width, 270f, bars)
            x += width + 3f + (i % 4)
            i++
        }
        for (row in 0 until 9) for (col in 0 until 9) {
            // A 9x9 grid of 14 px cells from (440, 144), filled where (7r + 5c + rc) mod 3 is not
            // 0. Row 0, column 1 gives 5 mod 3 = 2, so it is filled; row 0, column 0 stays empty.
            // The grid ends at x 566, inside the 596 width.
            if ((row * 7 + col * 5 + row * col) % 3 != 0) drawRect(440f + col * 14, 144f + row * 14, 454f + col * 14, 158f + row * 14, bars)
        }
        listOf("IDX1234567890<<06120901M8001", "0612094F3412316<<<<<<<<<<<<8", "HOPPER<<GRACE<BREWSTER<<<<<<")
            .forEachIndexed { j, line -> text(line, 24f, 300f + j * 28f, 22f, Color.rgb(20, 20, 20), mono = true) }
    }

    private fun Canvas.passport(w: Float) {
        drawRect(0f, 0f, w, 56f, fill(Color.rgb(20, 70, 60)))
        text("ESTADOS UNIDOS MEXICANOS", 18f, 40f, 28f, Color.WHITE, bold = true)
        text("PASAPORTE  PASSPORT", 18f, 92f, 28f, Color.rgb(30, 30, 30), bold = true)
        photo(18f, 108f, 178f, 308f)
        val lines = listOf("TIPO / TYPE  P", "APELLIDOS / SURNAME", "HOPPER", "NOMBRES / GIVEN NAMES", "GRACE",
            "NACIONALIDAD / NATIONALITY", "MEXICANA")
        // Seven baselines from 128 in steps of 27, the last at 290, with even indexes bold.
        lines.forEachIndexed { i, line -> text(line, 196f, 128f + i * 27f, 19f, Color.rgb(30, 30, 30), bold = i % 2 == 0) }
        listOf("P<MEXHOPPER<<GRACE<BREWSTER<<<<<<", "G123456780MEX0612094F3412316<<<02")
            .forEachIndexed { j, line -> text(line, 18f, 352f + j * 30f, 20f, Color.rgb(20, 20, 20), mono = true) }
    }

    /** The face photo, cut to the box's aspect, or a grey box when the photo is not installed. */
    private fun Canvas.photo(left: Float, top: Float, right: Float, bottom: Float) {
        val box = RectF(left, top, right, bottom)
        // decodeFile returns null for a missing or unreadable file. The grey box is drawn and the
        // function returns.
        val face = BitmapFactory.decodeFile(FACE_PHOTO) ?: return drawRect(box, fill(Color.GRAY))
        // Keeps the full photo height and cuts a centred strip with the box's aspect. For a
        // 512x512 photo and the 160x190 box, the width is 512*160/190 = 431 and the strip starts
        // at (512-431)/2 = 40.
        val cutWidth = (face.height * box.width() / box.height()).toInt().coerceAtMost(face.width)
        val from = (face.width - cutWidth) / 2
        drawBitmap(face, Rect(from, 0, from + cutWidth, face.height), box, Paint(Paint.FILTER_BITMAP_FLAG))
    }

    private fun Canvas.text(s: String, x: Float, y: Float, size: Float, color: Int, bold: Boolean = false, mono: Boolean = false) {
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            this.color = color
            textSize = size
            typeface = Typeface.create(if (mono) Typeface.MONOSPACE else Typeface.SANS_SERIF, if (bold) Typeface.BOLD else Typeface.NORMAL)
        }
        drawText(s, x, y, paint)
    }

    private fun fill(color: Int) = Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = color }

    private fun save(upright: Bitmap, file: File): File {
        // A -90° rotation is counter-clockwise, turning the 960x1280 picture into 1280x960. The
        // final true applies filtering.
        val sensor = Bitmap.createBitmap(upright, 0, 0, upright.width, upright.height, Matrix().apply { postRotate(-90f) }, true)
        // Writes a JPEG at quality 92, replacing any existing file.
        file.outputStream().use { sensor.compress(Bitmap.CompressFormat.JPEG, 92, it) }
        return file
    }
}
