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
object PassportTD2Position {


    /**
     * Starts follow from the TD2 widths. Line 2 begins at 36 with PASS_NUMBER.
     */
    const val PASS_TYPE = 0
    const val PASS_ISSUER = 2
    const val FULL_NAME = 5
    const val PASS_NUMBER = 36
    const val NUMBER_CHECK = 45
    const val COUNTRY = 46
    const val BIRTHDAY = 49
    const val BIRTHDAY_CHECK = 55
    const val GENDER = 56
    const val DUE_DATE = 57
    const val DUE_CHECK = 63
    const val OPTION_DATA = 64
    const val COMPOSITE_CHECK_DIGIT = 71

}
