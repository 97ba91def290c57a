/*
 * Helpers for moving between hex strings and byte arrays, for adding or subtracting numbers on
 * hex-encoded values through BigInteger, for XOR of byte arrays, for setting odd parity on each
 * byte and for decoding hex to text. Byte-to-hex output is uppercase, two characters per byte, and
 * can be read back by toHexByteArray, which, like desParity, strips whitespace and takes two
 * characters per byte.
 */
package com.evbevio.pcscreader

import java.math.BigInteger
import java.util.Locale

/**
 * toHexString
 */
fun ByteArray.toHexString(): String {
    // Each byte gives exactly two characters, so the result is twice the array size.
    return this.joinToString("") { it.toHexString() }
}


/**
 * toHexString
 */
fun Byte.toHexString(): String =
    "%02x".format(this).uppercase(Locale.ROOT)

/**
 * 奇数长度时前补 0
 */
fun String.paddingHexString(): String {
    // For example, "abc" becomes "0abc".
    return if (this.length % 2 != 0) {
        "0$this"
    } else this
}

/**
 * toHexString
 */
fun Int.toHexString(): String {
    // toString(16) is lowercase, so 12 gives "c" and then "0c".
    return this.toString(16).paddingHexString()
}

/**
 * 十六进制字符串加数值
 */
fun String.addHexValue(value: Long): String {
    val n1 = BigInteger(this, 16)
    val n2 = BigInteger.valueOf(value)
    // Output is lowercase, keeps the input's leading zeros (so an 8-byte SSC stays 16 characters)
    // and is padded to even length, e.g. "ff" plus 1 gives "100", then "0100".
    return (n1 + n2).toString(16).padStart(this.length, '0').paddingHexString()
}

/**
 * 十六进制字符串减数值
 */
fun String.subtractionHexValue(value: Long): String {
    val n1 = BigInteger(this, 16)
    val n2 = BigInteger.valueOf(value)
    // Unlike addHexValue there is no padStart, so leading zeros are dropped, e.g. "0100" minus 1
    // gives "ff".
    return (n1 - n2).toString(16).paddingHexString()
}

/**
 * byteArray 异或 byteArray
 */
fun ByteArray.xOr(other: ByteArray): ByteArray {
    // The result takes the shorter length; extra bytes of the longer array are ignored.
    val result = ByteArray(other.size.coerceAtMost(this.size))
    for (i in result.indices) {
        result[i] = (other[i].toInt() xor this[i].toInt()).toByte()
    }
    return result
}

/**
 * DES 进行加奇校验
 */
fun String.desParity(): String {

    val value = this.replace("\\n+".toRegex(), "").replace("\\s+".toRegex(), "")
    val data = ByteArray(value.length / 2)
    var i = 0

    while (i < value.length) {

        val high = (Character.digit(value[i], 16) shl 4)
        val byte = high + Character.digit(value[i + 1], 16)

        // Each byte here is in 0..255 before its parity is adjusted.
        data[i / 2] = byte.parity().toByte()

        i += 2
    }

    return data.toHexString()
}

/** 计算二进制中1的个数，为偶数时翻转最低位以得到奇校验 */
fun Int.parity(): Int {
    var bits = this
    var res = 0
    while (bits != 0) {
        // res ends as the XOR of all bits: 1 when the count of ones is odd.
        res = res xor (bits and 1)
        bits = bits shr 1
    }

    // 0x02 has one set bit and is kept; 0x03 has two and becomes 0x02.
    return if (res % 2 != 0) this else this xor 1
}


/**
 * String 转 HexByteArray
 * @param size 长度取默认值或HexString长度的最大值
 */
fun String.toHexByteArray(size: Int = 0): ByteArray {

    val value = this.replace("\\n+".toRegex(), "").replace("\\s+".toRegex(), "")
    // Extra room is left as trailing zeros: "0102" with size 4 gives 01 02 00 00.
    val data = ByteArray(if (value.length / 2 > size) value.length / 2 else size)

    var i = 0

    while (i < value.length) {

        val high = (Character.digit(value[i], 16) shl 4)
        data[i / 2] = (high + Character.digit(value[i + 1], 16)).toByte()
        i += 2
    }

    return data
}

/**
 * hexString 转ASCII String
 */
fun String.hexToASCII(): String {

    if (this.isEmpty()) return ""

    val sb = StringBuilder()
    for (i in this.indices step 2) {
        val hex = this.substring(i, i + 2)
        // Each byte becomes the char with that code, with no UTF-8 decoding, unlike
        // hexDecodeToString.
        sb.append(hex.toInt(16).toChar())
    }
    return sb.toString()
}


/**
 * hexString 解码为字符串
 */
fun String.hexDecodeToString(): String {

    if (this.isEmpty()) return ""

    val bytes = this.toHexByteArray()
    return bytes.decodeToString()
}


/**
 * 格式化String 自定义范围
 */
fun String.substringWithLength(start: Int, length: Int): String {

    // Only the end is clamped, so a length past the end returns the rest of the string.
    val end = (start + length).coerceAtMost(this.length)
    return this.substring(start, end)
}
