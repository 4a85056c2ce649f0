package app.hook

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.Drawable

/** Draws a drawable into a bitmap of its own size (at least 1×1; an absent one draws nothing). */
class BitmapConverter {
    fun toBitmap(drawable: Drawable?): Bitmap {
        val bitmap = Bitmap.createBitmap((drawable?.intrinsicWidth ?: 1).coerceAtLeast(1), (drawable?.intrinsicHeight ?: 1).coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        drawable?.setBounds(0, 0, bitmap.width, bitmap.height)
        drawable?.draw(Canvas(bitmap))
        return bitmap
    }

    companion object {
        val instance = BitmapConverter()
    }
}
