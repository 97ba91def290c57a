package com.evbevio.pcscreader.apdu

import android.graphics.Bitmap
import android.graphics.BitmapFactory

import com.gemalto.jp2.JP2Decoder
import com.evbevio.pcscreader.hexDecodeToString
import com.evbevio.pcscreader.toHexByteArray

import timber.log.Timber

/**
 * @description : 电子护照常见的文件标识符，用于数据解析
 */

object EF {

    /**
     * The signatures are hex text, because they are matched against the hex string of the file and
     * not against raw bytes.
     */
    private const val FILE_SIGNATURES_JP2 = "0000000C6A502020"
    private const val FILE_SIGNATURES_J2K = "FF4FFF51"
    private const val FILE_SIGNATURES_JPG = "FFD8FF"

    // 证件公共部分
    const val COM = 0x011E
    /**
     * These are file identifiers, not tags. DGn maps to 0x0100 + n.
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
        // A tag that is absent leaves the default "" in that field. The outer check makes sure all
        // three tags appear before any field is read.
        if (value.isNotEmpty() && value.startsWith("60")
            && value.contains("5F01", ignoreCase = true)
            && value.contains("5F36", ignoreCase = true)
            && value.contains("5C", ignoreCase = true)
        ) {
            val com = COMInfo()
            var index = value.indexOf("5F01")
            if (index != -1) {
                // The third argument is the tag size in bytes. "5F01" is 4 hex characters, so it
                // is 2 bytes.
                com.ldsVersion =
                    getValueFromApduData(index, value, "5F01".length / 2)
            }
            index = value.indexOf("5F36")
            if (index != -1) {
                com.unicodeVersion =
                    getValueFromApduData(index, value, "5F36".length / 2)
            }
            index = value.indexOf("5C")
            if (index != -1) {
                com.flagList =
                    getValueFromApduData(index, value, "5C".length / 2)
            }
            return com
        }
        return null
    }

    // DG1 0x101
    fun parsingDG1(value: String): String {
        // Every failure path returns "", never null.
        if (value.isNotEmpty() && value.startsWith("61")
            && value.contains("5F1F", ignoreCase = true)
        ) {
            val index = value.indexOf("5F1F")
            if (index == -1) {
                return ""
            } else {
                val mrzInfo = getValueFromApduData(index, value, "5F1F".length / 2)
                return mrzInfo.hexDecodeToString()
            }
        }
        return ""
    }

    // DG2 0x102 face image
    fun parsingDG2(value: String): Bitmap? {
        if (value.isNotEmpty() && value.startsWith("75")
            && value.contains("7F61", ignoreCase = true)
            && (value.contains("7F60", ignoreCase = true) || value.contains("5F2E", ignoreCase = true) || value.contains(
                "7F2E", ignoreCase = true
            ))
        ) {
            // JPEG is checked first, then J2K, then JP2. If the data holds more than one
            // signature, the earlier kind in this order wins, even when it sits later in the data.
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
            // Returns null when no known image signature is present.
            if (startIndex == -1) return null
            // Everything from the signature to the end of the input is handed to the decoder,
            // including any bytes after the image.
            val hexImage = value.substring(startIndex, value.length)
            val bytesImage = hexImage.toHexByteArray()
            Timber.d("data length is ${bytesImage.size}")
            // The decoder is chosen from the image bytes, not from which signature matched.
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
        // If the checks fail, passportInfo is returned with no field changed. Found fields are
        // written into the passed object, which is also returned.
        if (value.isNotEmpty() && value.startsWith("6B")
            && value.contains("5C", ignoreCase = true)
        ) {
            var flagListValue = ""
            // The search starts after the outer tag and its length, which may itself be 5C.
            var index = value.indexOf("5C", ApduCommand.parsingApduLength(value).header * 2)
            if (index != -1) {
                flagListValue = getValueFromApduData(index, value, "5C".length / 2)
                Timber.d("flag list is $flagListValue")
            }
            // The tag list itself holds tag bytes such as 5F0E. It is cut out first so that later
            // indexOf searches cannot land inside it; only its first occurrence goes, so a list of
            // one tag leaves that element's own tag. If no list was found, flagListValue stays ""
            // and the string is left as it was.
            val newValue = value.replaceFirst(flagListValue, "")
            index = newValue.indexOf("5F0E")
            if (index != -1) {
                val name = getValueFromApduData(index, newValue, "5F0E".length / 2)
                    .hexDecodeToString()
                passportInfo.fullName = name
            }
            index = newValue.indexOf("5F0F")
            if (index != -1) {
                val otherName = getValueFromApduData(index, newValue, "5F0F".length / 2)
                    .hexDecodeToString().replace("<+".toRegex(), "")
                passportInfo.otherName = otherName
            }
            index = newValue.indexOf("5F10")
            if (index != -1) {
                val personalNumber = getValueFromApduData(index, newValue, "5F10".length / 2)
                    .hexDecodeToString()
                passportInfo.personalNumber = personalNumber
            }
            index = newValue.indexOf("5F2B")
            if (index != -1) {
                val date = getValueFromApduData(index, newValue, "5F2B".length / 2)
                    .hexDecodeToString()
                passportInfo.yearMonthDay = date
            }
            index = newValue.indexOf("5F11")
            if (index != -1) {
                val placeBirth = getValueFromApduData(index, newValue, "5F11".length / 2)
                    .hexDecodeToString()
                passportInfo.placeBirth = placeBirth
            }
            index = newValue.indexOf("5F42")
            if (index != -1) {
                val permanentAddress = getValueFromApduData(index, newValue, "5F42".length / 2)
                    .hexDecodeToString()
                passportInfo.permanentAddress = permanentAddress
            }
            index = newValue.indexOf("5F12")
            if (index != -1) {
                val phoneNumber = getValueFromApduData(index, newValue, "5F12".length / 2)
                    .hexDecodeToString()
                passportInfo.phoneNumber = phoneNumber
            }
            index = newValue.indexOf("5F13")
            if (index != -1) {
                val job = getValueFromApduData(index, newValue, "5F13".length / 2)
                    .hexDecodeToString()
                passportInfo.job = job
            }
            index = newValue.indexOf("5F14")
            if (index != -1) {
                val jobTitle =
                    getValueFromApduData(index, newValue, "5F14".length / 2).hexDecodeToString()
                passportInfo.jobTitle = jobTitle
            }
            index = newValue.indexOf("5F15")
            if (index != -1) {
                val tag5f15Value = getValueFromApduData(index, newValue, "5F15".length / 2)
                    .hexDecodeToString()
                passportInfo.personalResume = tag5f15Value
            }

            return passportInfo
        }
        return passportInfo
    }

    // DG12 0x10C
    fun parsingDG12(value: String, passportInfo: PassportInfo): PassportInfo {
        // Unlike the other parsers, this one only needs "6C" somewhere in the input, not at its
        // start.
        if (value.isNotEmpty() && value.contains("6C", ignoreCase = false)
            && value.contains("5C", ignoreCase = false)
        ) {
            var flagListValue = ""
            // The search starts after the outer tag and its length, which may itself be 5C.
            var index = value.indexOf("5C", ApduCommand.parsingApduLength(value).header * 2)
            if (index != -1) {
                flagListValue = getValueFromApduData(index, value, "5C".length / 2)
                Timber.d("flag list is $flagListValue")
            }

            val newValue = value.replaceFirst(flagListValue, "")
            index = newValue.indexOf("5F26")
            if (index != -1) {
                val date = getValueFromApduData(index, newValue, "5F26".length / 2)
                    .hexDecodeToString()
                passportInfo.issueDate = date
            }

            index = newValue.indexOf("5F19")
            if (index != -1) {
                val tag5f19Value = getValueFromApduData(index, newValue, "5F19".length / 2)
                    .hexDecodeToString()
                passportInfo.issueAgency = tag5f19Value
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
     * @param len   APDU中Tag的长度，默认为1
     */
    private fun getValueFromApduData(index: Int, data: String, len: Int = 0x01): String {
        // 输入数据为空，或者字符串长度小于index直接返回
        if (data.isEmpty() || data.length < index) return ""
        // The length header is read from the tag position onward, so the returned offsets are
        // relative to index.
        val tempStr = data.substring(index)
        // 解析数据的长度
        val dataLength =
            ApduCommand.parsingApduLength(tempStr, len)
        // Header and data sizes count bytes, but data is hex text with two characters per byte.
        // For example, index 10, header 3 and data 4 give start 16 and end 24.
        val start = index + dataLength.header * 2
        val end = start + dataLength.data * 2
        // A value that runs past the end of the input yields "" rather than a partial value.
        if (end > data.length) return ""
        return data.substring(start, end)
    }

    /**
     * Each field holds the raw hex value of its tag and is not decoded to text.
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
