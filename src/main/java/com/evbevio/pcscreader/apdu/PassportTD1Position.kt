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
object PassportTD1Position {

    /**
     * Each start equals the previous start plus its width in PassportTD1Length. Lines begin at 0,
     * 30 and 60.
     */
    const val PASS_TYPE = 0
    const val PASS_ISSUER = 2
    const val PASS_NUMBER = 5
    const val NUMBER_CHECK = 14
    const val OPTION_NUMBER = 15
    const val BIRTHDAY = 30
    const val BIRTHDAY_CHECK = 36
    const val GENDER = 37
    const val DUE_DATE = 38
    const val DUE_CHECK = 44
    const val COUNTRY = 45
    const val OPTION_DATA = 48
    const val COMPOSITE_CHECK_DIGIT = 59
    const val FULL_NAME = 60

}
