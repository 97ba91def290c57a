/*
 * Wraps JCA and Bouncy Castle primitives as String extensions that work on hex strings: SHA-1,
 * HMAC-SHA1, Triple DES in CBC and ECB without padding, and an ISO 9797-1 algorithm 3 DES MAC with
 * ISO 7816-4 padding. Most functions decode the receiver with toHexByteArray, run one primitive
 * and return the bytes through toHexString. The 3DES and MAC functions return an empty string
 * instead of throwing when the key is not 16 or 24 bytes.
 */
package com.evbevio.pcscreader.encryption

import com.evbevio.pcscreader.toHexByteArray
import com.evbevio.pcscreader.toHexString

import java.security.MessageDigest
import java.security.SecureRandom

import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

import org.bouncycastle.crypto.engines.DESEngine
import org.bouncycastle.crypto.macs.ISO9797Alg3Mac
import org.bouncycastle.crypto.paddings.ISO7816d4Padding
import org.bouncycastle.crypto.params.KeyParameter

const val RADIX_10 = 10

const val RADIX_16 = 16

/**
 * sha1 摘要
 *
 * @param radix                 RADIX_16 时按 HEX 字符串解析，否则按 UTF-8 字节
 * @return 返回摘要的 HEX 字符串
 */
fun String.encryptionSHA1(radix: Int = RADIX_10): String {
    val md = MessageDigest.getInstance("SHA-1")
    // Only RADIX_16 reads the receiver as hex; the default RADIX_10, or any other value, hashes
    // its UTF-8 bytes instead.
    val encryptionResult = if (radix == RADIX_16) {
        md.digest(this.toHexByteArray())
    } else {
        md.digest(this.toByteArray())
    }
    return encryptionResult.toHexString()
}

/**
 * HMAC-SHA1 加密
 *
 * @param key                   密钥，HEX 字符串
 * @return 返回加密结果的 HEX 字符串
 */
fun String.encryptionHMacSHA1(key: String): String {
    val decodeKey = SecretKeySpec(key.toHexByteArray(), "HmacSHA1")
    val mac = Mac.getInstance("HmacSHA1")
    mac.init(decodeKey)
    return mac.doFinal(this.toHexByteArray()).toHexString()
}

/**
 * 3DES EDE CBC 加密
 *
 * @return 返回加密结果的 HEX 字符串，如果密钥长度不是 16 或 24 字节返回空字符串
 */
fun String.encryption3DESCBC(
    key: String,
    opmode: Int = Cipher.ENCRYPT_MODE,
): String {
    val byteKey = key.toHexByteArray()
    if (byteKey.size != 16 && byteKey.size != 24) {
        return ""
    }
    // The IV is all zero bytes, so equal inputs under the same key give equal output. With
    // NoPadding the data must fill whole 8-byte blocks, e.g. 16 or 32 hex characters, or doFinal
    // throws.
    val iv = ByteArray(8)

    val secretKeySpec = SecretKeySpec(byteKey, "DESede")
    val secretKeyFactory = SecretKeyFactory.getInstance("DESede")
    val secretKey = secretKeyFactory.generateSecret(secretKeySpec)
    val cipher = Cipher.getInstance("DESede/CBC/NoPadding")

    val ips = IvParameterSpec(iv)

    cipher.init(opmode, secretKey, ips)
    return cipher.doFinal(this.toHexByteArray()).toHexString()
}

/**
 * 3DES EDE ECB 加密
 *
 * @return 返回加密结果的 HEX 字符串，如果密钥长度不是 16 或 24 字节返回空字符串
 */
fun String.encryption3DESECB(
    key: String,
    opmode: Int = Cipher.ENCRYPT_MODE,
): String {
    val byteKey = key.toHexByteArray()
    if (byteKey.size != 16 && byteKey.size != 24) {
        return ""
    }
    // ECB uses no IV, so the random source does not change the result for a given key and input.
    val secureRandom = SecureRandom()

    val secretKeySpec = SecretKeySpec(byteKey, "DESede")
    val secretKeyFactory = SecretKeyFactory.getInstance("DESede")
    val secretKey = secretKeyFactory.generateSecret(secretKeySpec)
    val cipher = Cipher.getInstance("DESede/ECB/NoPadding")
    cipher.init(opmode, secretKey, secureRandom)
    return cipher.doFinal(this.toHexByteArray()).toHexString()
}

/**
 * 双 DES Mac 计算
 *
 * @param key                   密钥，HEX 字符串
 * @return 返回 MAC 的 HEX 字符串，如果密钥长度不是 16 或 24 字节返回空字符串
 */
fun String.encryptionMac(
    key: String,
): String {
    val byteKey = key.toHexByteArray()
    if (byteKey.size != 16 && byteKey.size != 24) {
        return ""
    }
    // Single DES chains every block under the first 8 key bytes, and only the last block gets the
    // full Triple DES step. The padding appends 0x80 and then zeros, so input of any length is
    // accepted, and the output is one 8-byte block.
    val mac = ISO9797Alg3Mac(DESEngine(), ISO7816d4Padding())
    val s = this.toHexByteArray()
    val out = ByteArray(8)
    val keyParameter = KeyParameter(byteKey)
    mac.init(keyParameter)
    mac.update(s, 0, s.size)
    mac.doFinal(out, 0)
    return out.toHexString()
}
