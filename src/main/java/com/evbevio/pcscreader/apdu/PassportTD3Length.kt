package com.evbevio.pcscreader.apdu

/**
 * 护照 TD3 MRZ 数据
 *
 * 护照类型 证件号码 签发地
 *
 * 证件号码检测位 出生日期 出生日期检测位
 *
 * 性别 过期日期 过期日期检测位
 *
 * 可选数据 校验位 （综合检测位）其他姓名（Full Name）
 */
object PassportTD3Length {

    /**
     * Widths sum to 88. The name takes 39 of line 1's 44 characters.
     */
    const val PASS_TYPE = 2
    const val PASS_ISSUER = 3
    const val FULL_NAME = 39
    const val PASS_NUMBER = 9
    const val NUMBER_CHECK = 1
    const val COUNTRY = 3
    const val BIRTHDAY = 6
    const val BIRTHDAY_CHECK = 1
    const val GENDER = 1
    const val DUE_DATE = 6
    const val DUE_CHECK = 1
    const val OPTION_DATA = 14
    const val CHECK_DIGIT = 1
    const val COMPOSITE_CHECK_DIGIT = 1

}
