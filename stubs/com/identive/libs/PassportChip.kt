/*
 * Part of the stand-in for com.identive.libs.SCard: a simulated ICAO 9303 passport chip with Basic
 * Access Control and secure messaging. It answers every command from its card folder: `mrz` (the
 * MRZ lines as printed) and one file per elementary file, named by its identifier in hex (011E,
 * 0101, ...) and holding the file's bytes as hex text. Its crypto uses the JDK and BouncyCastle
 * directly.
 */
package com.identive.libs

import java.io.File
import java.nio.ByteBuffer
import java.security.MessageDigest
import java.security.SecureRandom
import org.bouncycastle.crypto.engines.DESEngine
import org.bouncycastle.crypto.engines.DESedeEngine
import org.bouncycastle.crypto.macs.ISO9797Alg3Mac
import org.bouncycastle.crypto.modes.CBCBlockCipher
import org.bouncycastle.crypto.paddings.ISO7816d4Padding
import org.bouncycastle.crypto.params.KeyParameter
import org.bouncycastle.crypto.params.ParametersWithIV

internal class PassportChip(val folder: File) {

    private val random = SecureRandom()
    private var applicationSelected = false
    private var rndIc: ByteArray? = null
    private var ksEnc: ByteArray? = null
    private var ksMac = ByteArray(0)
    private var ssc = 0L
    private var selected: ByteArray? = null

    private class DataObject(val encoded: ByteArray, val value: ByteArray)

    fun transmit(apdu: ByteArray): ByteArray {
        if (apdu.size < 4) return status(0x6700)
        val body = if (apdu.size > 5) apdu.copyOfRange(5, minOf(apdu.size, 5 + (apdu[4].toInt() and 0xFF))) else ByteArray(0)
        if (apdu[0].toInt() == 0x0C) return secureMessaging(apdu, body)
        return when (apdu[1].toInt() and 0xFF) {
            0xA4 -> if (apdu[2].toInt() == 4 && body.contentEquals(EMRTD_AID)) {
                applicationSelected = true
                status(0x9000)
            } else status(0x6A82)
            0x84 -> if (applicationSelected) {
                // The challenge is always 8 bytes whatever Le asks, unlike ISO 7816-4 GET
                // CHALLENGE, which returns Le bytes.
                ByteArray(8).also(random::nextBytes).also { rndIc = it } + status(0x9000)
            } else status(0x6985)
            0x82 -> externalAuthenticate(body)
            else -> status(0x6D00)
        }
    }

    private fun externalAuthenticate(body: ByteArray): ByteArray {
        val rndIc = rndIc ?: return status(0x6985)
        this.rndIc = null
        if (body.size != 40) return status(0x6700)
        val seed = MessageDigest.getInstance("SHA-1").digest(mrzInformation().toByteArray()).copyOf(16)
        val kEnc = deriveKey(seed, 1)
        val kMac = deriveKey(seed, 2)
        val eIfd = body.copyOf(32)
        if (!mac(kMac, eIfd).contentEquals(body.copyOfRange(32, 40))) return status(0x6300)
        val s = des3(false, kEnc, eIfd)
        if (!s.copyOfRange(8, 16).contentEquals(rndIc)) return status(0x6300)
        val rndIfd = s.copyOf(8)
        val kIc = ByteArray(16).also(random::nextBytes)
        val eIc = des3(true, kEnc, rndIc + rndIfd + kIc)
        val sessionSeed = ByteArray(16) { (s[16 + it].toInt() xor kIc[it].toInt()).toByte() }
        ksEnc = deriveKey(sessionSeed, 1)
        ksMac = deriveKey(sessionSeed, 2)
        ssc = ByteBuffer.wrap(rndIc.copyOfRange(4, 8) + rndIfd.copyOfRange(4, 8)).long
        return eIc + mac(kMac, eIc) + status(0x9000)
    }

    /** Document number, birth date and expiry, each with its check digit, as ICAO 9303 takes them for BAC. */
    private fun mrzInformation(): String {
        val mrz = File(folder, "mrz").readLines().joinToString("") { it.trim() }
        if (mrz.length == 90) return mrz.substring(5, 15) + mrz.substring(30, 37) + mrz.substring(38, 45)
        val line2 = mrz.length / 2
        return mrz.substring(line2, line2 + 10) + mrz.substring(line2 + 13, line2 + 20) + mrz.substring(line2 + 21, line2 + 28)
    }

    private fun secureMessaging(apdu: ByteArray, body: ByteArray): ByteArray {
        val ksEnc = ksEnc ?: return status(0x6982)
        val objects = dataObjects(body)
        val do87 = objects[0x87]
        val do97 = objects[0x97]
        ssc++
        val macInput = sscBytes() + pad(apdu.copyOf(4)) + (do87?.encoded ?: ByteArray(0)) + (do97?.encoded ?: ByteArray(0))
        if (objects[0x8E]?.value?.contentEquals(mac(ksMac, macInput)) != true) {
            this.ksEnc = null
            return status(0x6988)
        }
        ssc++
        return when (apdu[1].toInt() and 0xFF) {
            0xA4 -> {
                val fid = do87?.let { unpad(des3(false, ksEnc, it.value.copyOfRange(1, it.value.size))) } ?: return status(0x6A80)
                val file = File(folder, fid.joinToString("") { "%02X".format(it) })
                if (!file.isFile) return status(0x6A82)
                selected = SCard.hexToBytes(file.readText())
                protectedAnswer(ksEnc, null)
            }
            0xB0 -> {
                val file = selected ?: return status(0x6986)
                // P1 is masked to 7 bits and always read as the high offset byte, so a P1 with bit
                // 8 set is taken as an offset. In ISO 7816-4, that bit makes P1 name a short file
                // identifier instead.
                val offset = ((apdu[2].toInt() and 0x7F) shl 8) or (apdu[3].toInt() and 0xFF)
                if (offset > file.size) return status(0x6B00)
                val length = do97?.value?.fold(0) { n, b -> (n shl 8) or (b.toInt() and 0xFF) }?.takeIf { it > 0 } ?: 256
                protectedAnswer(ksEnc, file.copyOfRange(offset, minOf(file.size, offset + length)))
            }
            else -> status(0x6D00)
        }
    }

    /** DO87 with the data padded and encrypted, DO99 and DO8E, then 9000. */
    private fun protectedAnswer(ksEnc: ByteArray, data: ByteArray?): ByteArray {
        val do87 = data?.let { encode(0x87, byteArrayOf(1) + des3(true, ksEnc, pad(it))) } ?: ByteArray(0)
        val do99 = encode(0x99, byteArrayOf(0x90.toByte(), 0))
        return do87 + do99 + encode(0x8E, mac(ksMac, sscBytes() + do87 + do99)) + status(0x9000)
    }

    private fun dataObjects(body: ByteArray): Map<Int, DataObject> {
        val objects = HashMap<Int, DataObject>()
        var i = 0
        while (i + 1 < body.size) {
            val start = i
            val tag = body[i++].toInt() and 0xFF
            var length = body[i++].toInt() and 0xFF
            if (length > 0x80) {
                val count = length and 0x7F
                length = (0 until count).fold(0) { n, k -> (n shl 8) or (body[i + k].toInt() and 0xFF) }
                i += count
            }
            if (i + length > body.size) break
            objects[tag] = DataObject(body.copyOfRange(start, i + length), body.copyOfRange(i, i + length))
            i += length
        }
        return objects
    }

    private fun encode(tag: Int, value: ByteArray): ByteArray {
        val n = value.size
        val length = when {
            n < 0x80 -> byteArrayOf(n.toByte())
            n < 0x100 -> byteArrayOf(0x81.toByte(), n.toByte())
            else -> byteArrayOf(0x82.toByte(), (n shr 8).toByte(), n.toByte())
        }
        return byteArrayOf(tag.toByte()) + length + value
    }

    private fun sscBytes() = ByteBuffer.allocate(8).putLong(ssc).array()

    private fun deriveKey(seed: ByteArray, counter: Int): ByteArray =
        MessageDigest.getInstance("SHA-1").digest(seed + byteArrayOf(0, 0, 0, counter.toByte())).copyOf(16)

    private fun des3(encrypt: Boolean, key: ByteArray, data: ByteArray): ByteArray {
        val cipher = CBCBlockCipher.newInstance(DESedeEngine())
        cipher.init(encrypt, ParametersWithIV(KeyParameter(key), ByteArray(8)))
        val out = ByteArray(data.size)
        for (block in data.indices step 8) cipher.processBlock(data, block, out, block)
        return out
    }

    private fun mac(key: ByteArray, data: ByteArray): ByteArray {
        val mac = ISO9797Alg3Mac(DESEngine(), ISO7816d4Padding())
        mac.init(KeyParameter(key))
        mac.update(data, 0, data.size)
        return ByteArray(8).also { mac.doFinal(it, 0) }
    }

    private fun pad(data: ByteArray): ByteArray = (data + 0x80.toByte()).let { it + ByteArray((8 - it.size % 8) % 8) }

    private fun unpad(data: ByteArray): ByteArray = data.copyOf(data.indexOfLast { it == 0x80.toByte() }.coerceAtLeast(0))

    private fun status(word: Int) = byteArrayOf((word shr 8).toByte(), word.toByte())

    companion object {
        private val EMRTD_AID = SCard.hexToBytes("A0000002471001")
    }
}
