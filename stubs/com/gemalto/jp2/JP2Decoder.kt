/*
 * Stand-in for the JPEG 2000 decoder library com.gemalto.jp2, which no registry serves.
 * It holds only the members that EF.parsingDG2 calls and hands the decoding on to the
 * pure-Java jai-imageio-jpeg2000 ImageIO reader.
 */
package com.gemalto.jp2

import android.graphics.Bitmap
import java.io.ByteArrayInputStream
import javax.imageio.ImageIO

class JP2Decoder(private val data: ByteArray) {

    /** The image as an ARGB_8888 Bitmap, or null when the bytes cannot be decoded. */
    fun decode(): Bitmap? {
        val image = runCatching { ImageIO.read(ByteArrayInputStream(data)) }.getOrNull() ?: return null
        val pixels = image.getRGB(0, 0, image.width, image.height, null, 0, image.width)
        return Bitmap.createBitmap(pixels, image.width, image.height, Bitmap.Config.ARGB_8888)
    }

    companion object {
        private val JP2_SIGNATURE = byteArrayOf(0, 0, 0, 0x0C, 0x6A, 0x50, 0x20, 0x20, 0x0D, 0x0A, 0x87.toByte(), 0x0A)
        private val J2K_SIGNATURE = byteArrayOf(0xFF.toByte(), 0x4F, 0xFF.toByte(), 0x51)

        /** True when the bytes begin as a JP2 file or as a raw JPEG 2000 codestream. */
        @JvmStatic
        fun isJPEG2000(data: ByteArray): Boolean = startsWith(data, JP2_SIGNATURE) || startsWith(data, J2K_SIGNATURE)

        private fun startsWith(data: ByteArray, prefix: ByteArray) =
            data.size >= prefix.size && prefix.indices.all { data[it] == prefix[it] }
    }
}
