/*
 * Wraps a generated 30 by 40 single-colour image, once as JPEG and once as JPEG 2000, in a DG2
 * structure built with tlv. It checks that EF.parsingDG2 decodes it to a Bitmap of that size and
 * about that colour. Native graphics mode gives Robolectric real Bitmap pixels to compare.
 */
package com.evbevio.pcscreader.apdu

import android.graphics.Bitmap
import com.evbevio.pcscreader.toHexString
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FaceTest {

    private val colour = 0xC89678

    private fun image(format: String): String {
        val image = BufferedImage(30, 40, BufferedImage.TYPE_3BYTE_BGR)
        for (x in 0 until 30) for (y in 0 until 40) image.setRGB(x, y, colour)
        // ImageIO.write returns false when no writer exists for the format, which would leave the
        // image bytes empty.
        return ByteArrayOutputStream().also { ImageIO.write(image, format, it) }.toByteArray().toHexString()
    }

    /**
     * Nests the image as the biometric data block inside DG2's template tags, behind a fixed
     * four-byte header.
     */
    private fun dg2(biometricData: String) =
        tlv("75", tlv("7F61", tlv("02", "01") + tlv("7F60", tlv("A1", tlv("87", "0101")) + tlv("5F2E", "46414300" + biometricData))))

    private fun assertFace(face: Bitmap?) {
        assertEquals(30 to 40, face!!.width to face.height)
        val pixel = face.getPixel(15, 20)
        // Each 8-bit channel (blue, green, then red) may drift by up to 4, since the image
        // encoders may be lossy.
        for (shift in listOf(0, 8, 16)) assertTrue(Math.abs((pixel shr shift and 0xFF) - (colour shr shift and 0xFF)) <= 4)
    }

    @Test
    fun jpegFace() = assertFace(EF.parsingDG2(dg2(image("jpeg"))))

    @Test
    fun jpeg2000Face() = assertFace(EF.parsingDG2(dg2(image("jpeg2000"))))

    @Test
    fun noImageOrNotDg2() {
        // Bytes in neither image format give null, as does content wrapped in tag 61 instead of
        // DG2's outer tag 75.
        assertNull(EF.parsingDG2(dg2("0102030405")))
        assertNull(EF.parsingDG2(tlv("61", dg2(image("jpeg")).substring(2))))
    }
}
