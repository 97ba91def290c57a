/*
 * Checks the hex-string crypto helpers against fixed vectors: SHA-1 of text and of hex bytes,
 * HMAC-SHA1, two-key 3DES in CBC and ECB both ways, and the retail MAC. It also checks that a key
 * of the wrong length gives empty text.
 */
package com.evbevio.pcscreader.encryption

import javax.crypto.Cipher
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** 3DES and MAC values from the worked BAC example of ICAO Doc 9303 part 11, checked with OpenSSL. */
@RunWith(RobolectricTestRunner::class)
class EncryptionExtTest {

    private val kEnc = "AB94FCEDF2664EDFB9B291F85D7F77F2"
    private val kMac = "7862D9ECE03C1BCD4D77089DCF131442"
    private val s = "781723860C06C2264608F919887022120B795240CB7049B01C19B33E32804F0B"
    private val eIfd = "72C29C2371CC9BDB65B779B8E8D37B29ECC154AA56A8799FAE2F498F76ED92F2"

    @Test
    fun digests() {
        assertEquals("A9993E364706816ABA3E25717850C26C9CD0D89D", "abc".encryptionSHA1())
        // RADIX_16 makes the input read as hex bytes, which here are the same bytes as the text
        // above, hence the same digest.
        assertEquals("A9993E364706816ABA3E25717850C26C9CD0D89D", "616263".encryptionSHA1(RADIX_16))
        assertEquals("B617318655057264E28BC0B6FB378C8EF146BE00", "4869205468657265".encryptionHMacSHA1("0B".repeat(20)))
    }

    @Test
    fun tripleDesAndRetailMac() {
        // The output is as long as the input, so no padding block is added.
        assertEquals(eIfd, s.encryption3DESCBC(kEnc))
        assertEquals(s, eIfd.encryption3DESCBC(kEnc, Cipher.DECRYPT_MODE))
        val block = s.substring(0, 16)
        // ECB encrypts each 8-byte block on its own, so two equal blocks give the same ciphertext
        // twice. That block equals CBC's first one, which shows CBC starts from a zero IV.
        assertEquals(eIfd.substring(0, 16).repeat(2), (block + block).encryption3DESECB(kEnc))
        assertEquals(block, eIfd.substring(0, 16).encryption3DESECB(kEnc, Cipher.DECRYPT_MODE))
        // The MAC is 8 bytes, 16 hex digits, over the full E.IFD.
        assertEquals("5F1448EEA8AD90A7", eIfd.encryptionMac(kMac))
    }

    @Test
    fun keyOfTheWrongLengthGivesNothing() {
        // None of the three helpers accepts an 8-byte key; each gives empty text instead of
        // throwing.
        val shortKey = kEnc.substring(0, 16)
        assertEquals(listOf("", "", ""), listOf(s.encryption3DESCBC(shortKey), s.encryption3DESECB(shortKey), s.encryptionMac(shortKey)))
    }
}
