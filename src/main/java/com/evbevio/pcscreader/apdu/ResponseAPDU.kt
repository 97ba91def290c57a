/*
 * Parses a response string once, at construction. The last four characters become statusCode and
 * the rest becomes data. data is then walked as a chain of tag-length-value objects, whose tags,
 * matched against ApduCommand's DO87, DO99 and DO8E prefixes, fill the matching fields and values.
 * Callers can only read the parsed properties.
 */
package com.evbevio.pcscreader.apdu

/**
 * As a data class over apdu alone, equality and hashing compare only the raw string.
 */
data class ResponseAPDU(private val apdu: String?) {

    var DO87: String = ""
        private set

    var DO87Value: String = ""
        private set

    var DO99: String = ""
        private set

    var DO99Value: String = ""
        private set

    var DO8E: String = ""
        private set

    var DO8EValue: String = ""
        private set

    /**
     * 应答状态
     */
    var statusCode: String = ""
        private set

    /**
     * 应答总长度
     */
    private var length: Int = 0

    /**
     * 应答数据值
     */
    var data: String = ""
        private set

    /**
     * 应答数据长度
     */
    private var dataLength: Int = 0

    /**
     * Initializers and init blocks run in declaration order, so this block must stay below the
     * fields; placed above them, their initializers would wipe the parsed values.
     */
    init {
        parsingResponseAPDU()
    }

    companion object {
        private const val STATUS_CODE_SUCCESS = "9000"
        private const val APDU_SW_LENGTH = 4
    }

    /**
     * 解析应答
     */
    private fun parsingResponseAPDU() {
        apdu?.let {
            length = it.length
            // Null or fewer than four characters leaves every field at its default, so isSuccess
            // is false. For '6A829000', data is '6A82' and statusCode is '9000'.
            if (length >= APDU_SW_LENGTH) {
                dataLength = length - APDU_SW_LENGTH
                data = it.substring(0, dataLength)
                statusCode = it.substring(dataLength, length)
                getAllTags()
            }
        }
    }

    /**
     * 获得所有的数据
     */
    private fun getAllTags() {
        if (dataLength > 0) {
            var position = 0
            while (position < length - APDU_SW_LENGTH) {
                val tlvLength = parsingTLV(data.substring(position))
                // Parsing stops at the first unknown tag or truncated object, and fields set
                // earlier are kept.
                if (tlvLength == -1) {
                    return
                }
                position += tlvLength
            }
        }
    }

    /**
     * 处理每一对TLV
     * @param data 数据
     * @return 返回一对TLV的长度
     */
    private fun parsingTLV(data: String): Int {
        if (data.isEmpty()) return -1
        val tag = data.substring(0, 2)
        val apduLength = ApduCommand.parsingApduLength(data)
        if (data.length < apduLength.total * 2) {
            return -1
        }
        when (tag) {
            /**
             * 87: Padding-content indicator byte followed by cryptogram
             */
            ApduCommand.PREFIX_DO87 -> {
                DO87 = data.substring(0, apduLength.total * 2)
                // The value also skips the byte after the header, the padding-content indicator.
                DO87Value = DO87.substring((apduLength.header + 1) * 2, apduLength.total * 2)
            }
            /**
             * 99: Status Bytes
             */
            ApduCommand.PREFIX_DO99 -> {
                DO99 = data.substring(0, apduLength.total * 2)
                DO99Value = DO99.substring(apduLength.header * 2, apduLength.total * 2)
            }
            /**
             * 8E: Authentication code
             * 认证码, 表示是安全数据
             */
            ApduCommand.PREFIX_DO8E -> {
                DO8E = data.substring(0, apduLength.total * 2)
                DO8EValue = DO8E.substring(apduLength.header * 2, apduLength.total * 2)
            }
            else -> {
                return -1
            }
        }
        return apduLength.total * 2
    }

    /**
     * 是否是成功的 APDU
     */
    fun isSuccess(): Boolean {
        return STATUS_CODE_SUCCESS.equals(statusCode, ignoreCase = true)
    }

    override fun toString(): String {
        return "Response APDU:\t$DO87 \t$DO99 \t$DO8E \t$statusCode"
    }

}
