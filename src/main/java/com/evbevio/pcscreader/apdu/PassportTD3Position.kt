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
object PassportTD3Position {

    /**
     * Line 2 starts at 44. The last two characters, 86 and 87, are CHECK_DIGIT and
     * COMPOSITE_CHECK_DIGIT.
     */
    const val PASS_TYPE = 0
    const val PASS_ISSUER = 2
    const val FULL_NAME = 5
    const val PASS_NUMBER = 44
    const val NUMBER_CHECK = 53
    const val COUNTRY = 54
    const val BIRTHDAY = 57
    const val BIRTHDAY_CHECK = 63
    const val GENDER = 64
    const val DUE_DATE = 65
    const val DUE_CHECK = 71
    const val OPTION_DATA = 72
    const val CHECK_DIGIT = 86
    const val COMPOSITE_CHECK_DIGIT = 87

}
