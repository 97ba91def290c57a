/*
 * Exercises the secure messaging answer parser, the TLV length reader of ApduCommand and the BAC
 * key derivation of PCSCUtils with fixed hex. ResponseAPDU is checked on a full protected answer,
 * on bare or short status words, on null, and on data it does not split into data objects.
 */
package com.evbevio.pcscreader.apdu

import com.evbevio.pcscreader.encryption.encryptionSHA1
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ProtocolTest {

    @Test
    fun protectedAnswerIsSplitIntoItsDataObjects() {
        // DO87 holds 01, the padding indicator, then 8 bytes of ciphertext; DO99 carries the
        // status word and DO8E the 8-byte MAC, followed by the plain status word.
        val answer = ResponseAPDU("870901" + "11".repeat(8) + "99029000" + "8E08" + "22".repeat(8) + "9000")
        assertEquals("11".repeat(8), answer.DO87Value)
        assertEquals("870901" + "11".repeat(8), answer.DO87)
        assertEquals("99029000" to "9000", answer.DO99 to answer.DO99Value)
        assertEquals("22".repeat(8), answer.DO8EValue)
        assertTrue(answer.isSuccess())
    }

    @Test
    fun shortFailingOrUnknownAnswers() {
        val failing = ResponseAPDU("6A82")
        assertEquals("6A82" to "", failing.statusCode to failing.data)
        assertFalse(failing.isSuccess())
        // Two hex digits are too short for a status word, so they are not success.
        assertFalse(ResponseAPDU("90").isSuccess())
        assertFalse(ResponseAPDU(null).isSuccess())
        val unknown = ResponseAPDU("4608F91988702212" + "9000")
        // Data that starts with none of the data object tags stays whole in data, and DO87 stays
        // empty.
        assertEquals("4608F91988702212" to "", unknown.data to unknown.DO87)
    }

    @Test
    fun lengthsOfOneTwoAndThreeBytes() {
        // APDULength holds the total length, the header length (tag plus length bytes) and the
        // value length: tag 61 with length 5 gives 2 + 5 = 7.
        assertEquals(ApduCommand.APDULength(7, 2, 5), ApduCommand.parsingApduLength("6105" + "00".repeat(5)))
        // 81 means one length byte follows, so the header is 3 bytes: tag 87, 81, 89.
        assertEquals(ApduCommand.APDULength(0x89 + 3, 3, 0x89), ApduCommand.parsingApduLength("878189"))
        assertEquals(ApduCommand.APDULength(0x1BB + 4, 4, 0x1BB), ApduCommand.parsingApduLength("758201BB"))
        // The second argument is the tag size in bytes, here for the two-byte tag 5F1F.
        assertEquals(ApduCommand.APDULength(0x58 + 3, 3, 0x58), ApduCommand.parsingApduLength("5F1F58", 2))
        // A lone tag with no length gives all zeros.
        assertEquals(ApduCommand.APDULength(0, 0, 0), ApduCommand.parsingApduLength("61"))
    }

    /** Seed and keys of the worked BAC example of ICAO Doc 9303 part 11, before parity adjustment. */
    @Test
    fun keysDerivedFromTheMrz() {
        // The seed is the first 16 bytes of the SHA-1 of the MRZ information.
        val seed = PCSCUtils.getSeedInfo("L898902C<369080619406236".encryptionSHA1())
        assertEquals("239AB9CB282DAF66231DC5A4DF6BFBAE", seed)
        assertEquals("AB94FCEDF2664EDFB9B291F85D7F77F2", PCSCUtils.getKEnc(seed))
        assertEquals("7862D9ECE03C1BCD4D77089DCF131442", PCSCUtils.getKMac(seed))
        // A 4-byte input is shorter than a seed and gives empty text.
        assertEquals("", PCSCUtils.getSeedInfo("239AB9CB"))
    }
}
