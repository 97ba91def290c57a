package com.evbevio.pcscreader.apdu

import com.evbevio.pcscreader.addHexValue
import com.evbevio.pcscreader.substringWithLength
import com.evbevio.pcscreader.toHexByteArray
import com.evbevio.pcscreader.toHexString
import com.evbevio.pcscreader.xOr
import com.evbevio.pcscreader.encryption.encryption3DESCBC
import com.evbevio.pcscreader.encryption.encryptionMac
import com.evbevio.pcscreader.encryption.encryptionSHA1
import java.security.SecureRandom
import java.util.Locale
import javax.crypto.Cipher
import timber.log.Timber

/**
 * 银联NFC数据交换命令协议指令格式:
 * 包含命令报文头(CLA,INS,P1,P2)和数据域(Lc,Data)。
 * @param cla 1字节指令类别（command class）
 * @param ins 1字节指令码（instruction）
 * @param p1 1字节参数1（parameter 1）
 * @param p2 1字节参数2（parameter 2）
 * @param lc 1-3字节命令数据长度（length of command data incl. Extended length）
 */
open class APDUCommand internal constructor(
    val cla: Byte, val ins: Byte, val p1: Byte, val p2: Byte, val lc: ByteArray = byteArrayOf()
)

/**
 * 基本命令
 *
 * @property cmd 指令码
 */
open class Ndefcommand internal constructor(
    private val cmd: ByteArray
) {
    /**
     * Returns the cmd array itself, not a copy, so writes to it change this command.
     */
    val command: ByteArray get() = cmd
}

/**
 * desc holds the display text for each transaction type.
 */
enum class TransactionType(val desc: String) {
    NFC("消费"), EC("电子现金圈存"), GET_BALANCE("查询"), GET_TRANS("交易明细"), EC_INIT("电子现金初始化"), NFC_UNDO("撤销"), EC_OFFLINE("电子现金脱机"), EC_ONLINE("电子现金联机")
}

/**
 * desc holds the display text for each state.
 */
enum class TransactionState(val desc: String) {
    BEGIN("开始"), OFFLINE("脱机"), ONLINE("联机"), FINISH("完成"),
}

/**
 * 电子护照和芯片护照交互需要遵循 ICAO 9303
 */
object ApduCommand {

    /** 构建安全认证的数据对象 */
    const val PREFIX_DO87 = "87"
    const val PREFIX_DO8E = "8E"
    const val PREFIX_DO97 = "97"
    const val PREFIX_DO99 = "99"

    /** 默认的安全认证数据对象 */
    private const val DEFAULT_DO87 = "870901"
    private const val DEFAULT_DO8E = "8E08"
    private const val DEFAULT_DO97 = "9701"
    private const val DEFAULT_DO99 = "99029000"

    /** 指令代码 */
    const val INS_READ_BINARY = 0xB0
    const val INS_WRITE_BINARY = 0xD0
    const val INS_UPDATE_BINARY = 0xD6
    const val INS_ERASE_BINARY = 0x0E
    const val INS_READ_RECORD = 0xB2
    const val INS_WRITE_RECORD = 0xD2
    const val INS_APPEND_RECORD = 0xE2
    const val INS_UPDATE_RECORD = 0xDC
    const val INS_GET_DATA = 0xCA
    const val INS_PUT_DATA = 0xDA
    const val INS_SELECT_FILE = 0xA4
    const val INS_VERIFY = 0x20
    const val INS_INTERNAL_AUTHENTICATE = 0x88
    const val INS_EXTERNAL_AUTHENTICATE = 0x82
    const val INS_GET_CHALLENGE = 0x84
    const val INS_MANAGE_CHANNEL = 0x70
    const val INS_GET_RESPONSE = 0xC0
    const val INS_ENVOLOPE = 0xC2

    /**
     * 初始化 IC 芯片，读取电子护照前需要进行此操作
     *
     * 流程如下：
     * - 通过 MRZ 信息导出密钥（KEnc 和 KMac）
     * - 选择电子护照应用
     * - 从 IC 获取随机数 RND.IC
     * - 外部认证，导出安全通讯密钥（KSEnc 和 KSMac）并建立顺序计数器 SSC
     */
    fun initApdu(mrz: String, sendApdu: (String) -> String): Boolean {

        // The order matters: the MRZ keys are needed to build E.IFD, and RND.IC from GET CHALLENGE
        // feeds both the authentication and SSC.
        if (!createSecretKey(mrz)) {
            Timber.e("CreateSecretKey from mrz failed.")
            return false
        }

        if (!selectApplication(sendApdu)) {
            Timber.e("SelectApplication failed.")
            return false
        }

        /**
         * Get Challenge
         * 从 IC 获取随机数 RND.IC
         */
        val rndIc = getChallenge(sendApdu)
        if (rndIc.isEmpty()) {
            Timber.e("GetChallenge failed.")
            return false
        }

        /**
         * 外部认证
         * 发送选定卡的外部认证请求
         * 验证通过后可获得对称密钥 KSEnc 和 KSMac
         */
        if (!externalAuthenticate(
                rndIc,
                sendApdu
            )
        ) {
            Timber.e("ExternalAuthenticate failed , security authentication failure.")
            return false
        }

        return true
    }

    /**
     * 顺序号
     * 安全通讯的顺序计数器
     */
    private var ssc: String = ""

    /**
     * MAC 密钥
     */
    private var kMac = ""

    /**
     * 安全通讯用的 MAC 密钥
     */
    private var kSMac = ""

    /**
     * 加密密钥
     */
    private var kEnc = ""

    /**
     * 安全通讯用的加密密钥
     */
    private var kSEnc = ""

    /**
     * 创建密钥
     * @param mrz 从 MRZ 信息导出密钥
     * @return 导出成功返回 true
     */
    private fun createSecretKey(mrz: String): Boolean {
        // An empty MRZ is rejected without changing the current keys.
        if (mrz.isEmpty()) {
            Timber.e("MRZ info must not null.")
            return false
        }

        /**
         * 从 MRZ 信息导出密钥的种子
         */
        val passportInfo = PCSCUtils.getPassportInfo(mrz)

        /**
         * 对 MRZ 信息解析
         */
        val mrzInfo = passportInfo.mRZInfo

        if (mrzInfo.isEmpty()) {
            Timber.e("Get MRZ info from mrz failed.")
            return false
        }

        /**
         * SHA-1
         */
        val sha1 = mrzInfo.encryptionSHA1()

        /**
         * 由 SHA-1 运算结果得到种子 K_seed
         */
        val seed = PCSCUtils.getSeedInfo(sha1)

        /** 密钥导出，根据种子生成加密密钥和 MAC 密钥 */
        kEnc = PCSCUtils.getKEnc(seed)
        // kEnc and kMac are used only for external authentication. Later commands use kSEnc and
        // kSMac.
        kMac = PCSCUtils.getKMac(seed)

        return true
    }

    /**
     * 向 IC 发出 SelectApplication
     * SELECT FILE,选电子护照专用的应用 (AID:A0000002471001)
     */
    private fun selectApplication(sendApdu: (String) -> String): Boolean {
        val data = "A0000002471001"
        val command =
            formatApduCommand(
                INS = INS_SELECT_FILE,
                P1 = 0x04,
                P2 = 0x00,
                data = data
            )

        val responseAPDU = ResponseAPDU(sendApdu(command))
        Timber.d("selectApplication result is $responseAPDU")

        return responseAPDU.isSuccess()
    }

    /**
     * GetChallenge
     * @return 返回随机数 RND.IC
     */
    private fun getChallenge(sendApdu: (String) -> String): String {
        // Le 8 asks for the 8-byte RND.IC.
        val command = formatApduCommand(INS = INS_GET_CHALLENGE, Le = 0x08)
        val responseAPDU = ResponseAPDU(sendApdu(command))
        Timber.d("getChallenge result is $responseAPDU")

        if (!responseAPDU.isSuccess()) {
            Timber.e("Response APDU is not success , error code is ${responseAPDU.statusCode}")
            return ""
        }

        return responseAPDU.data
    }

    /**
     * 外部认证
     * @param rndIc 随机数 RND.IC
     */
    private fun externalAuthenticate(rndIc: String, sendApdu: (String) -> String): Boolean {

        // At least 4 bytes of RND.IC are needed to build SSC.
        if (rndIc.isEmpty() || rndIc.length < 8) {
            Timber.e("RND.IC is error")
            return false
        }

        Timber.d("RND.IC is $rndIc")

        /**
         * 生成随机数 RND.IFD(8字节)和 K.IFD(16字节)
         */
        val rndIfd = ByteArray(8).also { SecureRandom().nextBytes(it) }.toHexString()
        val kIfd = ByteArray(16).also { SecureRandom().nextBytes(it) }.toHexString()

        /**
         * 将 RND.IFD + RND.IC + K.IFD 得到 S(32 字节)
         */
        val s = rndIfd + rndIc + kIfd

        /**
         * 将 S 用密钥 KEnc 进行加密 (3DES) (E.IFD)
         * 对 E.IFD 进行运算 (mac) M.IFD
         */
        val eIfd = s.encryption3DESCBC(kEnc)
        Timber.d("E_IFD is $eIfd")
        val mIfd = eIfd.encryptionMac(kMac)
        Timber.d("M_IFD is $mIfd")

        /** 向 IC 发出 External Authenticate APDU　将 E.IFD + M.IFD 写入 IC */
        val cmdData = eIfd + mIfd

        // S is 8 + 8 + 16 = 32 bytes, so E.IFD is 64 hex chars and M.IFD 16, giving 40 bytes of
        // data and Le 0x28, the same size as the reply that is split below.
        val apduCommand = formatApduCommand(
            INS = INS_EXTERNAL_AUTHENTICATE,
            data = cmdData,
            Le = cmdData.length / 2
        )
        val responseAPDU = ResponseAPDU(sendApdu(apduCommand))
        Timber.d("EXTERNAL AUTHENTICATE result $responseAPDU")
        if (!responseAPDU.isSuccess()) {
            Timber.e("Response apdu external authenticate failed, error code is ${responseAPDU.statusCode}")
            return false
        }

        /**
         * 取返回数据的前 64 个字符为 E.IC ，其后 16 个字符为 M.IC
         *
         * 对 E.IC 进行 MAC 运算
         * 并把 MAC 运算结果和 M.IC 比较。相等时为验证通过，否则认证 NG
         */
        val macVerify = responseAPDU.data.substring(0, 64).encryptionMac(kMac)
        val mIc = responseAPDU.data.substring(64, 80)
        val verifyResult = mIc.equals(macVerify, true)
        Timber.d("macVerify and apdu M.IC is $macVerify $mIc result is $verifyResult")

        if (!verifyResult) {
            Timber.e("External authenticate failed, message authentication code don't match.")
            return false
        }

        /**
         * 取前 64 个字符为 E.IC ，E.IC 用密钥 KEnc 进行解密 (3DES) 取解密结果的后半部分为 K.IC
         * K.IFD 和 K.IC 作为计算 KSEnc 和 KSMac 的种子 Kseed
         * Kseed = K.IFD xor K.IC
         */
        if (responseAPDU.data.length < 64) {
            Timber.e("Response apdu external authenticate failed, data must more then 32 byte.")
            return false
        }

        // Decrypted E.IC is RND.IC + RND.IFD + K.IC, so chars 32–64 are the last 16 bytes, which
        // is K.IC.
        val kIc = responseAPDU.data.substring(0, 64).encryption3DESCBC(kEnc, Cipher.DECRYPT_MODE)
            .substring(32, 64)

        // K.IFD and K.IC are both 16 bytes, so the session seed is also 16 bytes.
        val kSeed = kIfd.toHexByteArray().xOr(kIc.toHexByteArray()).toHexString()

        /**
         * 与导出密钥的过程相同，从种子导出密钥
         */
        kSEnc = PCSCUtils.getKEnc(kSeed)
        kSMac = PCSCUtils.getKMac(kSeed)

        /**
         * 构建顺序计数器 SSC
         * SSC = (RND.IC 后四字节) + (RND.IFD 后四字节)
         */
        if (rndIc.length >= 8 && rndIfd.length >= 8) {
            val lastRndIc = rndIc.substring(rndIc.length - 8, rndIc.length)
            val lastRndIfd = rndIfd.substring(rndIfd.length - 8, rndIfd.length)
            ssc = lastRndIc + lastRndIfd
            Timber.d("SSC is $ssc")
        } else {
            Timber.e("Create sequence counter failed, rndIc and rndIfd must more then 4 byte.")
            return false
        }

        return true
    }

    /**
     * select file
     *
     * 在安全通道下选择文件
     * @param id 文件标识符 FID
     * @return 选择成功且响应校验通过返回 true
     */
    fun selectFile(id: Int, sendApdu: (String) -> String): Boolean {
        /** CLA 0x0C 表示使用安全报文 */
        /** INS 指令类 */
        val INS = INS_SELECT_FILE
        /** P1 选择标志符 */
        val P1 = 0x02
        /** P2 要求输出格式 */
        val P2 = 0x0C

        /** 填充后的命令头 */
        val cmdHeader = "0CA4020C80000000"

        val hexId = ((id shr 8) and 0xFF).toHexString() + (id and 0xFF).toHexString()
        Timber.d("hex id is $hexId")

        // Two FID bytes plus 80 and five zero bytes pad the data to one 8-byte block. For example,
        // id 0x011E gives "011E800000000000".
        val data = "${hexId}800000000000"

        Timber.d("CmdHeader is $cmdHeader")
        Timber.d("Data is $data")

        /**
         * data 用 KSEnc 进行加密 ( 3DES)
         * 得到 DO87’
         */
        val encryptedData = data.encryption3DESCBC(kSEnc)
        Timber.d("EncryptedData is $encryptedData")
        // In 870901, 09 is the length: the 01 padding-indicator byte plus 8 bytes of ciphertext.
        val do87 = DEFAULT_DO87 + encryptedData
        Timber.d("DO87’ is $do87")

        /**
         * 将填充后的命令头（“CLA”、”INS”、”P1”和“P2”）和 DO87’ 连接得到 M，
         * 追加到顺序计数器之后得到 N
         * N = SSC + M
         */
        val m = cmdHeader + do87
        Timber.d("M is $m")
        // SSC goes up by one before every protected command and again before its reply is checked.
        // Skipping either step makes the MACs differ from the card's.
        ssc = ssc.addHexValue(1)
        Timber.d("ssc is $ssc")
        val n = ssc + m
        Timber.d("N is $n")

        /**
         * 用 KSMac 对 N 计算 MAC
         * CC(8 个字节)
         */
        val cc = n.encryptionMac(kSMac)
        Timber.d("CC is $cc")

        /**
         *  CC 写入对象 DO8E’，把对象 87 和对象 8E 连接起来
         */
        val do8e = DEFAULT_DO8E + cc
        Timber.d("DO8E is $do8e")

        val protectedApdu = formatApduCommand(
            CLA = 0x0C,
            INS = INS,
            P1 = P1,
            P2 = P2,
            data = do87 + do8e
        )
        val rApdu = ResponseAPDU(sendApdu(protectedApdu))

        // This step comes before the status check, so SSC stays in step with the card even when
        // the command fails.
        ssc = ssc.addHexValue(1)
        Timber.d("select file for id ${id.toHexString()} result is $rApdu")

        if (!rApdu.isSuccess()) {
            Timber.e("Select file for ${id.toHexString()} failed, error code is ${rApdu.statusCode}.")
            return false
        }

        // The reply MAC covers SSC plus DO99 with status 9000. The card sends no DO87 for this
        // select.
        val k = ssc + DEFAULT_DO99
        val cck = k.encryptionMac(kSMac)
        val verifyResult = rApdu.DO8EValue.equals(cck, true)
        Timber.d("CC’ and RAPDU DO8E $cck rApdu.getDO8EData ${rApdu.DO8EValue} result is $verifyResult")
        return verifyResult
    }

    /**
     * Read Binary
     *
     * 在安全通道下从 start 处读取 length 个字节
     */

    fun readingBinary(start: Int, length: Int, sendApdu: (String) -> String): String {
        val INS = INS_READ_BINARY
        // P1 holds the high byte of the offset and P2 the low byte. Offsets stay below 0x8000
        // because a set top bit in P1 changes its meaning.
        val P1 = (start shr 8)
        val P2 = (start and 0xFF)

        val cmdHeader = "0CB0" +
                P1.toHexString() +
                P2.toHexString() +
                "80000000"

        // DO97 holds the expected length as one byte, so length is at most 0xFF here.
        val do97 = DEFAULT_DO97 + length.toHexString()
        val m = cmdHeader + do97

        Timber.d("append cmdHeader and do97 $m")

        ssc = ssc.addHexValue(1)
        val n = ssc + m

        val cc = n.encryptionMac(kSMac)
        val do8e = DEFAULT_DO8E + cc

        val protectedApdu = formatApduCommand(
            CLA = 0x0C,
            INS = INS,
            P1 = P1,
            P2 = P2,
            data = do97 + do8e,
            Le = 0x00
        )

        val responseAPDU = ResponseAPDU(sendApdu(protectedApdu))
        ssc = ssc.addHexValue(1)

        if (!responseAPDU.isSuccess()) {
            Timber.e("Response apdu for readingBinary failed ,error code is ${responseAPDU.statusCode}.")
            return ""
        }

        Timber.d("readingBinary $responseAPDU")

        // The reply MAC covers SSC, then DO87, then DO99, in that order.
        val k = ssc + responseAPDU.DO87 + responseAPDU.DO99
        val cck = k.encryptionMac(kSMac)
        val verifyResult = responseAPDU.DO8EValue.equals(cck, true)

        Timber.d("CC’ $cck and RAPDU DO8E ${responseAPDU.DO8EValue} result is $verifyResult")
        if (!verifyResult) {
            Timber.e("Reading binary failed , message authentication code don't match.")
            return ""
        }

        Timber.d("parsing data from D087 ${responseAPDU.DO87Value}")
        val data = responseAPDU.DO87Value.encryption3DESCBC(
            kSEnc, Cipher.DECRYPT_MODE
        )

        // The decrypted block still has padding, so only the first length bytes are kept. For
        // example, length 4 keeps 8 hex chars.
        if (data.length < length * 2) {
            Timber.e("Reading binary failed, data length must more then $length byte.")
            return ""
        }

        return data.substring(0, length * 2)
    }

    data class APDULength(
        val total: Int,
        /** APDU 字符中 data 的起始位置 */
        val header: Int,
        val data: Int
    )

    /**
     * 格式化 Apdu 命令
     * @param CLA Type of command, of size 1 byte.
     * @param INS Command instruction code, of size 1 byte.
     * @param P1 Instruction parameter 1, of size 1 byte.
     * @param P2 Instruction parameter 2, of size 1 byte.
     * @param data Data, whose size is indicated by Nc.
     * @param Le Maximum size of data expected in response to the command
     */
    private fun formatApduCommand(
        CLA: Int = 0x00,
        INS: Int,
        P1: Int = 0x00,
        P2: Int = 0x00,
        data: String = "",
        Le: Int = 0x00
    ): String {

        val apdu = StringBuffer()

        apdu.append(CLA.toHexString())
        apdu.append(INS.toHexString())
        apdu.append(P1.toHexString())
        apdu.append(P2.toHexString())

        if (data.isNotEmpty()) {
            // Lc is one byte counting bytes (two hex chars each), so data must be at most 255
            // bytes.
            apdu.append((data.length / 2).toHexString())
            apdu.append(data)
        }

        /**
         * Le is always appended, even when it is 0x00.
         */
        apdu.append(Le.toHexString())

        return apdu.toString().uppercase(Locale.getDefault())
    }

    /**
     * 解析 APDU 字符串，获取响应长度
     * @param data 响应 APDU 16 进制字符串
     * @param tagLength 标签的字节数，即长度字段的起始字节位置，默认为 1
     * @see APDULength
     */
    fun parsingApduLength(
        data: String,
        tagLength: Int = 1
    ): APDULength {

        if (data.isEmpty() || data.length < 4) {
            return APDULength(0, 0, 0)
        }

        var offset = tagLength
        // The length field follows tagLength bytes, and character offsets are twice the byte
        // offsets.
        var len = data.substringWithLength(offset * 2, 2).toInt(16)
        offset++

        /* 确定实际数据域的大小 */
        if (len >= 0x80) {
            if (len == 0x81 && data.length >= 6) {
                len = data.substringWithLength(
                    offset * 2,
                    2
                ).toInt(16)
                offset++

            } else if (data.length >= 8) {
                len = data.substringWithLength(
                    offset * 2,
                    2
                ).toInt(16) * 256 + data.substringWithLength(
                    (offset + 1) * 2,
                    2
                ).toInt(16)
                offset += 2
            }
        }

        // All three values are byte counts. For example, "870901…" gives total 11, header 2 and
        // data 9.
        return APDULength(
            len + offset, offset, len
        )
    }

}
