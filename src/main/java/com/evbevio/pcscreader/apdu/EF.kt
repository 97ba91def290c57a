/*
 * Turns the hex text of electronic passport files into values. Each parser first checks the file's
 * leading tag and the tags it needs. It then finds each wanted tag with indexOf and hands that
 * position to getValueFromApduData, which reads the length field through
 * ApduCommand.parsingApduLength and cuts out the value's hex digits. DG1, DG11 and DG12 values
 * become text through hexDecodeToString, and DG2 bytes become a Bitmap. The DG11 and DG12 parsers
 * write into a PassportInfo the caller passes in and return that same object, so both can be run
 * on one record.
 */
package com.evbevio.pcscreader.apdu

import android.graphics.Bitmap
import android.graphics.BitmapFactory

import com.evbevio.pcscreader.apdu.SpecificationMarks.ADDITIONAL_DOCUMENTS_INFORMATION
import com.evbevio.pcscreader.apdu.SpecificationMarks.ADDITIONAL_PERSONAL_INFORMATION
import com.evbevio.pcscreader.apdu.SpecificationMarks.ADDRESS
import com.evbevio.pcscreader.apdu.SpecificationMarks.BIOMETRIC_DATA_GROUPING
import com.evbevio.pcscreader.apdu.SpecificationMarks.BIOMETRIC_DATA_GROUPING_ENCRYPTION
import com.evbevio.pcscreader.apdu.SpecificationMarks.BIOMETRIC_INFORMATION_GROUP_TEMPLATE
import com.evbevio.pcscreader.apdu.SpecificationMarks.BIOMETRIC_INFORMATION_TEMPLATE
import com.evbevio.pcscreader.apdu.SpecificationMarks.COMMON_DATA_ELEMENTS
import com.evbevio.pcscreader.apdu.SpecificationMarks.FACIAL_BIOMETRIC_DATA_TEMPLATES
import com.evbevio.pcscreader.apdu.SpecificationMarks.FLAG_LIST
import com.evbevio.pcscreader.apdu.SpecificationMarks.FULL_NAME_NATIONAL_CHARACTER
import com.evbevio.pcscreader.apdu.SpecificationMarks.ISSUE_DATE
import com.evbevio.pcscreader.apdu.SpecificationMarks.ISSUING_AGENCY
import com.evbevio.pcscreader.apdu.SpecificationMarks.JOB
import com.evbevio.pcscreader.apdu.SpecificationMarks.JOB_TITLE
import com.evbevio.pcscreader.apdu.SpecificationMarks.LDS_VERSION
import com.evbevio.pcscreader.apdu.SpecificationMarks.MACHINE_READABLE_ZONE_DATA
import com.evbevio.pcscreader.apdu.SpecificationMarks.MACHINE_READABLE_ZONE_DATA_TEMPLATES
import com.evbevio.pcscreader.apdu.SpecificationMarks.OTHER_NAME
import com.evbevio.pcscreader.apdu.SpecificationMarks.PERSONAL_NUMBER
import com.evbevio.pcscreader.apdu.SpecificationMarks.PERSONAL_RESUME
import com.evbevio.pcscreader.apdu.SpecificationMarks.PHONE_NUMBER
import com.evbevio.pcscreader.apdu.SpecificationMarks.PLACE_BIRTH
import com.evbevio.pcscreader.apdu.SpecificationMarks.UNICODE_VERSION
import com.evbevio.pcscreader.apdu.SpecificationMarks.YEAR_MONTH_DAY
import com.gemalto.jp2.JP2Decoder
import com.evbevio.pcscreader.hexDecodeToString
import com.evbevio.pcscreader.toHexByteArray

import timber.log.Timber

/**
 * @description : 电子护照常见的文件标识符，用于数据解析
 */

object EF {

    /**
     * Image signatures are kept as uppercase hex text. They are matched by a case-sensitive
     * indexOf on the hex dump, so they only match input that uses the same upper case.
     */
    private const val FILE_SIGNATURES_JP2 = "0000000C6A502020"
    private const val FILE_SIGNATURES_J2K = "FF4FFF51"
    private const val FILE_SIGNATURES_JPG = "FFD8FF"

    // 证件公共部分
    const val COM = 0x011E
    /**
     * The data group file identifiers run from DG1 at 0x0101 to DG16 at 0x0110 in order. COM,
     * DGSOD and CARDACCESS lie above that range at 0x011E, 0x011D and 0x011C.
     */
    const val DG1 = 0x0101
    const val DG2 = 0x0102
    const val DG3 = 0x0103
    const val DG4 = 0x0104
    const val DG5 = 0x0105
    const val DG6 = 0x0106
    const val DG7 = 0x0107
    const val DG8 = 0x0108
    const val DG9 = 0x0109
    const val DG10 = 0x010A
    const val DG11 = 0x010B
    const val DG12 = 0x010C
    const val DG13 = 0x010D
    const val DG14 = 0x010E
    const val DG15 = 0x010F
    const val DG16 = 0x0110
    const val DGSOD = 0x011D
    const val CARDACCESS = 0x011C


    /**
     * 文件 COM 0x011E
     */
    fun parsingCOM(value: String): COMInfo? {
        // Null comes back for empty text, for a wrong leading tag, or when any of the three tags
        // is absent.
        if (value.isNotEmpty() && value.startsWith(COMMON_DATA_ELEMENTS)
            && value.contains(LDS_VERSION, ignoreCase = true)
            && value.contains(UNICODE_VERSION, ignoreCase = true)
            && value.contains(FLAG_LIST, ignoreCase = true)
        ) {
            val com = COMInfo()
            var index = value.indexOf(LDS_VERSION)
            if (index != -1) {
                // Tag lengths are passed in bytes, so a tag written with four hex characters gives
                // 2.
                com.ldsVersion =
                    getValueFromApduData(index, value, LDS_VERSION.length / 2)
            }
            index = value.indexOf(UNICODE_VERSION)
            if (index != -1) {
                com.unicodeVersion =
                    getValueFromApduData(index, value, UNICODE_VERSION.length / 2)
            }
            index = value.indexOf(FLAG_LIST)
            if (index != -1) {
                com.flagList =
                    getValueFromApduData(index, value, FLAG_LIST.length / 2)
            }
            return com
        }
        return null
    }

    // DG1 0x101
    fun parsingDG1(value: String): String {
        // An empty string stands for every failure here: empty input, a wrong leading tag, or a
        // missing MRZ tag.
        if (value.isNotEmpty() && value.startsWith(MACHINE_READABLE_ZONE_DATA_TEMPLATES)
            && value.contains(MACHINE_READABLE_ZONE_DATA, ignoreCase = true)
        ) {
            val index = value.indexOf(MACHINE_READABLE_ZONE_DATA)
            if (index == -1) {
                return ""
            } else {
                // The MRZ value is hex-encoded characters, and hexDecodeToString turns it into
                // readable text.
                val mrzInfo = getValueFromApduData(index, value, MACHINE_READABLE_ZONE_DATA.length / 2)
                return mrzInfo.hexDecodeToString()
            }
        }
        return ""
    }

    // DG2 0x102 face image
    fun parsingDG2(value: String): Bitmap? {
        // Besides the leading tag, the group template and at least one of the three inner template
        // tags must be present before any image signature is searched.
        if (value.isNotEmpty() && value.startsWith(FACIAL_BIOMETRIC_DATA_TEMPLATES)
            && value.contains(BIOMETRIC_INFORMATION_GROUP_TEMPLATE, ignoreCase = true)
            && (value.contains(BIOMETRIC_INFORMATION_TEMPLATE, ignoreCase = true)
                    || value.contains(BIOMETRIC_DATA_GROUPING, ignoreCase = true)
                    || value.contains(BIOMETRIC_DATA_GROUPING_ENCRYPTION, ignoreCase = true))
        ) {
            // The first signature type found wins, checked in the order JPEG, J2K, JP2; the
            // earliest position in the string does not decide. For example, with FF4FFF51 at
            // position 200 and FFD8FF at 900, slicing starts at 900.
            val startIndex: Int = when {
                value.indexOf(FILE_SIGNATURES_JPG) != -1 -> value.indexOf(
                    FILE_SIGNATURES_JPG
                )

                value.indexOf(FILE_SIGNATURES_J2K) != -1 -> value.indexOf(
                    FILE_SIGNATURES_J2K
                )

                value.indexOf(FILE_SIGNATURES_JP2) != -1 -> value.indexOf(
                    FILE_SIGNATURES_JP2
                )

                else -> -1
            }
            // With no known signature there is nothing to decode, so null is returned.
            if (startIndex == -1) return null
            // No length field is read for the image. Everything from the signature to the end of
            // the file is taken, including any bytes that follow the image.
            val hexImage = value.substring(startIndex, value.length)
            val bytesImage = hexImage.toHexByteArray()
            Timber.d("data length is ${bytesImage.size}")
            // The bytes themselves pick the decoder, not the signature that matched. JPEG 2000
            // data goes to JP2Decoder and anything else to BitmapFactory, which returns null when
            // it cannot decode.
            val isJpeg2000 = JP2Decoder.isJPEG2000(bytesImage)
            Timber.d("JP2Decoder is  JPEG2000 $isJpeg2000")
            return if (isJpeg2000) {
                JP2Decoder(bytesImage).decode()
            } else {
                BitmapFactory.decodeByteArray(bytesImage, 0, bytesImage.size)
            }
        }
        return null
    }

    // DG11 0x10B 其他信息
    fun parsingDG11(value: String, passportInfo: PassportInfo): PassportInfo {
        // Only fields whose tag is found are written. The rest keep whatever the passed-in object
        // already held, and that same object is returned on every path.
        if (value.isNotEmpty() && value.startsWith(ADDITIONAL_PERSONAL_INFORMATION)
            && value.contains(FLAG_LIST, ignoreCase = true)
        ) {
            var flagListValue = ""
            // The search starts after the outer tag and its length, which may itself be 5C.
            var index = value.indexOf(FLAG_LIST, ApduCommand.parsingApduLength(value).header * 2)
            // The header is counted in bytes, so it is doubled to get a hex offset. For example,
            // an outer tag and length of 3 bytes make the search start at character 6.
            if (index != -1) {
                flagListValue = getValueFromApduData(index, value, FLAG_LIST.length / 2)
                Timber.d("flag list is $flagListValue")
            }
            // The tag list itself holds tag bytes such as 5F0E. It is cut out first so that later
            // indexOf searches cannot land inside it; only its first occurrence goes, so a list of
            // one tag leaves that element's own tag. If no list was found, flagListValue stays ""
            // and the string is left as it was.
            val newValue = value.replaceFirst(flagListValue, "")
            // All later searches run on newValue, so each index refers to it and each value is cut
            // from it, not from value.
            index = newValue.indexOf(FULL_NAME_NATIONAL_CHARACTER)
            if (index != -1) {
                val name = getValueFromApduData(index, newValue, FULL_NAME_NATIONAL_CHARACTER.length / 2)
                    .hexDecodeToString()
                passportInfo.fullName = name
            }
            index = newValue.indexOf(OTHER_NAME)
            if (index != -1) {
                val otherName = getValueFromApduData(index, newValue, OTHER_NAME.length / 2)
                    .hexDecodeToString().replace("<+".toRegex(), "")
                passportInfo.otherName = otherName
            }
            index = newValue.indexOf(PERSONAL_NUMBER)
            if (index != -1) {
                val personalNumber = getValueFromApduData(index, newValue, PERSONAL_NUMBER.length / 2)
                    .hexDecodeToString()
                passportInfo.personalNumber = personalNumber
            }
            index = newValue.indexOf(YEAR_MONTH_DAY)
            if (index != -1) {
                val date = getValueFromApduData(index, newValue, YEAR_MONTH_DAY.length / 2)
                    .hexDecodeToString()
                passportInfo.yearMonthDay = date
            }
            index = newValue.indexOf(PLACE_BIRTH)
            if (index != -1) {
                val placeBirth = getValueFromApduData(index, newValue, PLACE_BIRTH.length / 2)
                    .hexDecodeToString()
                passportInfo.placeBirth = placeBirth
            }
            index = newValue.indexOf(ADDRESS)
            if (index != -1) {
                val permanentAddress = getValueFromApduData(index, newValue, ADDRESS.length / 2)
                    .hexDecodeToString()
                passportInfo.permanentAddress = permanentAddress
            }
            index = newValue.indexOf(PHONE_NUMBER)
            if (index != -1) {
                val phoneNumber = getValueFromApduData(index, newValue, PHONE_NUMBER.length / 2)
                    .hexDecodeToString()
                passportInfo.phoneNumber = phoneNumber
            }
            index = newValue.indexOf(JOB)
            if (index != -1) {
                val job = getValueFromApduData(index, newValue, JOB.length / 2)
                    .hexDecodeToString()
                passportInfo.job = job
            }
            index = newValue.indexOf(JOB_TITLE)
            if (index != -1) {
                val jobTitle =
                    getValueFromApduData(index, newValue, JOB_TITLE.length / 2).hexDecodeToString()
                passportInfo.jobTitle = jobTitle
            }
            index = newValue.indexOf(PERSONAL_RESUME)
            if (index != -1) {
                val personalResume = getValueFromApduData(index, newValue, PERSONAL_RESUME.length / 2)
                    .hexDecodeToString()
                passportInfo.personalResume = personalResume
            }

            return passportInfo
        }
        return passportInfo
    }

    // DG12 0x10C
    fun parsingDG12(value: String, passportInfo: PassportInfo): PassportInfo {
        // Unlike DG11, the outer tag only has to appear somewhere in the text, not at the start,
        // and both tests are case-sensitive.
        if (value.isNotEmpty() && value.contains(ADDITIONAL_DOCUMENTS_INFORMATION, ignoreCase = false)
            && value.contains(FLAG_LIST, ignoreCase = false)
        ) {
            var flagListValue = ""
            // The search starts after the outer tag and its length, which may itself be 5C.
            var index = value.indexOf(FLAG_LIST, ApduCommand.parsingApduLength(value).header * 2)
            if (index != -1) {
                flagListValue = getValueFromApduData(index, value, FLAG_LIST.length / 2)
                Timber.d("flag list is $flagListValue")
            }

            // As in DG11, the tag list is cut out before the issue date and issuing agency tags
            // are searched, so their searches cannot land inside it.
            val newValue = value.replaceFirst(flagListValue, "")
            index = newValue.indexOf(ISSUE_DATE)
            if (index != -1) {
                val date = getValueFromApduData(index, newValue, ISSUE_DATE.length / 2)
                    .hexDecodeToString()
                passportInfo.issueDate = date
            }

            index = newValue.indexOf(ISSUING_AGENCY)
            if (index != -1) {
                val issueAgency = getValueFromApduData(index, newValue, ISSUING_AGENCY.length / 2)
                    .hexDecodeToString()
                passportInfo.issueAgency = issueAgency
            }
            return passportInfo
        }
        return passportInfo
    }

    /**
     * 获取APDU TLV中的值
     *
     * @param index Tag的起始位置
     * @param data  完整的APDU返回信息
     * @param tagLength APDU中Tag的长度，默认为1
     */
    private fun getValueFromApduData(index: Int, data: String, tagLength: Int = 0x01): String {
        // 输入数据为空，或者字符串长度小于index直接返回
        if (data.isEmpty() || data.length < index) return ""
        // Lengths are read from the tag onward. For example, with index 10, a header of 2 bytes
        // and a value of 5 bytes, start is 14 and end is 24, so characters 14 to 23 come back.
        val tlv = data.substring(index)
        // 解析数据的长度
        val dataLength =
            ApduCommand.parsingApduLength(tlv, tagLength)
        val start = index + dataLength.header * 2
        val end = start + dataLength.data * 2
        // A length field that claims more bytes than the string holds gives "" rather than a
        // shortened value.
        if (end > data.length) return ""
        return data.substring(start, end)
    }

    /**
     * Fields default to "" and stay that way when parsingCOM finds no matching tag. Values found
     * are kept as raw hex text and are not decoded.
     */
    data class COMInfo(
        // LDS文档版本
        var ldsVersion: String? = "",
        // Unicode 版本
        var unicodeVersion: String? = "",
        // 文件表
        var flagList: String? = ""
    )
}
