/*
 * Pins the hex-text helpers of the main package with fixed inputs: conversions between bytes,
 * numbers and text, counter arithmetic, byte-wise XOR, DES parity and clipped substrings.
 */
package com.evbevio.pcscreader

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test

class ExtTest {

    @Test
    fun hexTextAndBytes() {
        assertEquals("0AFF", byteArrayOf(0x0A, 0xFF.toByte()).toHexString())
        // The Int form gives lower-case digits, unlike the byte-array form above.
        assertEquals("0a", 10.toHexString())
        assertEquals("0ABC", "ABC".paddingHexString())
        // Spaces and newlines are skipped, and the bytes are zero-padded up to the requested size.
        assertArrayEquals(byteArrayOf(1, 2, 0, 0), "01 02\n".toHexByteArray(4))
        assertEquals("AZ", "415A".hexToASCII())
        assertEquals("中", "E4B8AD".hexDecodeToString())
        assertEquals("" to "", "".hexToASCII() to "".hexDecodeToString())
    }

    @Test
    fun hexArithmeticKeepsTheCounterLength() {
        // A carry can widen a short string: ff plus 1 gives four digits, while the 16-digit
        // counter keeps its width.
        assertEquals("0100", "ff".addHexValue(1))
        assertEquals("0000000000000100", "00000000000000ff".addHexValue(1))
        assertEquals("ff", "0100".subtractionHexValue(1))
    }

    @Test
    fun xorParityAndSubstrings() {
        // XOR stops at the shorter array, so the third byte is dropped.
        assertArrayEquals(byteArrayOf(0x0F, 0x00), byteArrayOf(0xFF.toByte(), 0x0F, 0x55).xOr(byteArrayOf(0xF0.toByte(), 0x0F)))
        // Each byte gets odd parity through its lowest bit: 00 becomes 01, while 01 and FE already
        // have an odd count of ones.
        assertEquals("0101FE", "00 01 FE".desParity())
        // An end past the string is clipped instead of throwing.
        assertEquals("CDEF", "ABCDEF".substringWithLength(2, 10))
    }
}
