/*
 * Checks the data group parsers of EF and the MRZ splitter of PCSCUtils against hand-built BER-TLV
 * hex made with tlv and ascii. Each parser is also fed a wrong outer tag or a malformed MRZ, and
 * the test expects null, empty text or an all-default PassportInfo. The MRZ tests cover the three
 * layouts: two lines of 44 characters, three of 30 and two of 36.
 */
package com.evbevio.pcscreader.apdu

import com.evbevio.pcscreader.toHexString
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** Builds a BER-TLV data object as hex, for the data groups of these tests. */
internal fun tlv(tag: String, value: String): String {
    // The length counts bytes at two hex digits each, so value must have an even length.
    val n = value.length / 2
    // Short form below 128 bytes, otherwise 81 plus one length byte or 82 plus two; a 137-byte
    // value gets 8189.
    return tag + when {
        n < 0x80 -> "%02X".format(n)
        n < 0x100 -> "81%02X".format(n)
        else -> "82%04X".format(n)
    } + value
}

/**
 * Kotlin's toByteArray encodes as UTF-8, which equals ASCII for the plain letters used here.
 */
internal fun String.ascii() = toByteArray().toHexString()

class ParsingTest {

    private val td3 = "P<UTOSTERLING<<MARGARET<ANN<<<<<<<<<<<<<<<<<\nXA74529187UTO8503172F3209158<<<<<<<<<<<<<<06"

    @Test
    fun comListsVersionsAndGroups() {
        // The COM parser is expected to return the raw hex of 5F01 and 5F36, not decoded text.
        val body = tlv("5F01", "0107".ascii()) + tlv("5F36", "040000".ascii()) + tlv("5C", "61756B6C")
        assertEquals(EF.COMInfo("30313037", "303430303030", "61756B6C"), EF.parsingCOM(tlv("60", body)))
        // Any outer tag other than 60 gives null.
        assertNull(EF.parsingCOM(tlv("61", body)))
    }

    @Test
    fun dg1HoldsTheMrz() {
        assertEquals(td3.replace("\n", ""), EF.parsingDG1(tlv("61", tlv("5F1F", td3.replace("\n", "").ascii()))))
        // Outer tag 60 is not DG1, so the result is empty text rather than null.
        assertEquals("", EF.parsingDG1(tlv("60", tlv("5F1F", "41"))))
    }

    @Test
    fun td3Passport() {
        val info = PCSCUtils.getPassportInfo(td3)
        // The expected otherName ends in one space where the filler characters were, and
        // optionData keeps its 14 fillers.
        assertEquals(listOf("P<", "UTO", "STERLING MARGARET ANN ", "XA7452918", "7", "UTO", "850317", "2", "F", "320915", "8", "<".repeat(14), "0", "6"),
            with(info) { listOf(passType, issueAgency, otherName, passNumber, numberCheck, country, birthday, birthdayCheck, gender, dueDate, dueCheck, optionData, checkDigit, compositeCheckDigit) })
        // mRZInfo is the document number, birth date and expiry date, each with its check digit:
        // 9+1, 6+1 and 6+1 characters, the input of the BAC seed.
        assertEquals("XA745291878503172320915" + "8", info.mRZInfo)
    }

    @Test
    fun td1Card() {
        val info = PCSCUtils.getPassportInfo("I<UTOD23145890<AB12<<<<<<<<<<<\n7408122F1204159UTO<<<<<<<<<<<6\nERIKSSON<<ANNA<MARIA<<<<<<<<<<")
        assertEquals(listOf("I<", "UTO", "ERIKSSON ANNA MARIA ", "D23145890AB12", "<", "UTO", "740812", "F", "120415", "9", "6"),
            with(info) { listOf(passType, issueAgency, otherName, passNumber, numberCheck, country, birthday, gender, dueDate, dueCheck, compositeCheckDigit) })
        // The document number continues into the optional data, and mRZInfo takes it whole.
        assertEquals("D23145890AB12" + "7408122" + "1204159", info.mRZInfo)
        val short = PCSCUtils.getPassportInfo("I<UTOAB1234<<<1<<<<<<<<<<<<<<<\n7408122F1204159UTO<<<<<<<<<<<6\nERIKSSON<<ANNA<MARIA<<<<<<<<<<")
        // A short number padded with < keeps its fillers and check digit exactly as printed.
        assertEquals("AB1234<<<1" + "7408122" + "1204159", short.mRZInfo)
    }

    @Test
    fun td2CardAndOtherLengths() {
        val info = PCSCUtils.getPassportInfo("I<UTOERIKSSON<<ANNA<MARIA<<<<<<<<<<<\nD231458907UTO7408122F1204159<<<<<<<6")
        assertEquals(listOf("I<", "UTO", "ERIKSSON ANNA MARIA ", "D23145890", "7", "UTO", "740812", "2", "F", "120415", "9", "6"),
            with(info) { listOf(passType, issueAgency, otherName, passNumber, numberCheck, country, birthday, birthdayCheck, gender, dueDate, dueCheck, compositeCheckDigit) })
        // TD3 text with its first character cut matches no layout and gives an all-default
        // PassportInfo.
        assertEquals(PassportInfo(), PCSCUtils.getPassportInfo(td3.substring(1)))
    }

    @Test
    fun dg11AndDg12FillTheDetails() {
        val dg11 = tlv("6B", tlv("5C", "5F0E5F0F5F105F2B5F115F42") + tlv("5F0E", "STERLING<<MARGARET".ascii()) +
                tlv("5F0F", "STERLING<<MAGGIE".ascii()) + tlv("5F10", "A123".ascii()) + tlv("5F2B", "19850317".ascii()) +
                tlv("5F11", "HARBOUR CITY".ascii()) + tlv("5F42", "12 LANTERN ROAD".ascii()))
        val dg12 = tlv("6C", tlv("5C", "5F195F26") + tlv("5F19", "PASSPORT OFFICE".ascii()) + tlv("5F26", "20220916".ascii()))
        val info = EF.parsingDG12(dg12, EF.parsingDG11(dg11, PassportInfo()))
        // otherName drops the << that fullName keeps, so the two fields are normalised
        // differently.
        assertEquals(listOf("STERLING<<MARGARET", "STERLINGMAGGIE", "A123", "19850317", "HARBOUR CITY", "12 LANTERN ROAD", "PASSPORT OFFICE", "20220916"),
            with(info) { listOf(fullName, otherName, personalNumber, yearMonthDay, placeBirth, permanentAddress, issueAgency, issueDate) })
        // DG11 content under DG12's tag 6C is rejected and leaves the record at its defaults.
        assertEquals(PassportInfo(), EF.parsingDG11(tlv("6C", dg11.substring(2)), PassportInfo()))
        // A tag list of one tag, in data groups of 92 (0x5C) bytes
        val name = "STERLING<<MARGARET".padEnd(85, '<')
        val agency = "PASSPORT OFFICE".padEnd(85, ' ')
        val one = EF.parsingDG12(tlv("6C", tlv("5C", "5F19") + tlv("5F19", agency.ascii())),
            EF.parsingDG11(tlv("6B", tlv("5C", "5F0E") + tlv("5F0E", name.ascii())), PassportInfo()))
        assertEquals(name to agency, one.fullName to one.issueAgency)
    }
}
