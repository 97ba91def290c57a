package com.evbevio.pcscreader.apdu

/**
 * 护照 TD2 MRZ 数据
 *
 * 签证类型 证件号码 签发地
 *
 * 证件号码检测位 出生日期 出生日期检测位
 *
 * 性别 过期日期 过期日期检测位
 *
 * 可选数据 综合检测位 其他姓名（Full Name）
 */
object PassportTD2Length {

    /**
     * Widths sum to 72. The 31-character name fills line 1 after 5 leading characters: 5 + 31 =
     * 36.
     */
    const val PASS_TYPE = 2
    const val PASS_ISSUER = 3
    const val FULL_NAME = 31
    const val PASS_NUMBER = 9
    const val NUMBER_CHECK = 1
    const val COUNTRY = 3
    const val BIRTHDAY = 6
    const val BIRTHDAY_CHECK = 1
    const val GENDER = 1
    const val DUE_DATE = 6
    const val DUE_CHECK = 1
    const val OPTION_DATA = 7
    const val COMPOSITE_CHECK_DIGIT = 1

}
