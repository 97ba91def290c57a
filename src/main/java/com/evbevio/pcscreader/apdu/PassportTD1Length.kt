package com.evbevio.pcscreader.apdu

/**
 *
 * 护照 TD1 MRZ 数据
 *
 * 护照类型 证件号码 签发地
 *
 * 证件号码检测位 出生日期 出生日期检测位
 *
 * 性别 过期日期 过期日期检测位
 *
 * 可选数据 综合检测位 其他姓名（Full Name）
 */
object PassportTD1Length {

    /**
     * Widths are in characters and sum to 90. OPTION_NUMBER ends line 1: 5 + 9 + 1 + 15 = 30.
     */
    const val PASS_TYPE = 2
    const val PASS_ISSUER = 3
    const val PASS_NUMBER = 9
    const val NUMBER_CHECK = 1
    const val OPTION_NUMBER = 15
    const val BIRTHDAY = 6
    const val BIRTHDAY_CHECK = 1
    const val GENDER = 1
    const val DUE_DATE = 6
    const val DUE_CHECK = 1
    const val COUNTRY = 3
    const val OPTION_DATA = 11
    const val COMPOSITE_CHECK_DIGIT = 1
    const val FULL_NAME = 30

}
