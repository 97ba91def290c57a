/*
 * Splits a machine-readable zone string into PassportInfo fields and derives key strings from a
 * seed. getPassportInfo picks one of three fixed layouts by the string's length and cuts every
 * field using the matching position and length tables. Those tables must therefore agree with the
 * length constants below. getSeedInfo, getKEnc and getKMac stand apart from the parser: the seed
 * is a 32-character prefix, and each key is the first 32 characters of a SHA-1 digest of the seed
 * joined with a counter. No state is kept between calls.
 */
package com.evbevio.pcscreader.apdu

import com.evbevio.pcscreader.encryption.RADIX_16
import com.evbevio.pcscreader.encryption.encryptionSHA1
import com.evbevio.pcscreader.substringWithLength

object PCSCUtils {

    /**
     * Accepted MRZ lengths once line feeds are removed: TD1 is three 30-character lines (90), TD2
     * two 36-character lines (72), TD3 two 44-character lines (88). Any other length yields a
     * PassportInfo with no field assigned.
     */
    const val PASSPORT_TD1 = 90
    const val PASSPORT_TD2 = 72
    const val PASSPORT_TD3 = 88

    const val APDU_LENGTH_HEADER = "header"
    const val APDU_LENGTH_DATA = "data"
    const val APDU_LENGTH_TOTAL = "total"

    /**
     * 获得护照 信息
     * @param mrz MRZ 数据
     */
    fun getPassportInfo(mrz: String): PassportInfo {
        // Only line feeds are stripped, so a three-line TD1 input of 92 characters becomes 90. Any
        // other character, such as a carriage return or a space, stays in the string and changes
        // the length used for dispatch.
        val mrzData = mrz.replace("\n".toRegex(), "")
        val passportInfo = PassportInfo()
        // Empty input, including input that held nothing but line feeds, returns the default
        // object without assigning any field.
        if (mrzData.isEmpty()) {
            return passportInfo
        }
        // The layout is chosen by exact length. In every branch each run of '<' in the name
        // becomes one space, so 'AB<<CD<<<' turns into 'AB CD ' with the trailing space kept. TD3
        // has two 44-character lines: name at 5 to 43, number from 44, optional data at 72 to 85,
        // checkDigit at 86 and composite digit at 87. Only TD3 fills checkDigit, and only TD3
        // keeps the filler characters inside passNumber.
        when (mrzData.length) {
            //护照类型
            PASSPORT_TD1 -> {
                // TD1 offsets span three 30-character lines. Characters 0 to 29 hold type, issuer,
                // the number, its check digit and a 15-character extension. Characters 30 to 59
                // hold birth date, sex, expiry, country, optional data and the composite digit.
                // Characters 60 to 89 hold the name. The number is the 9 characters at 5 joined
                // with the 15 at 15, with every '<' removed, so 'AB12345<<' plus '67<<<<<<<<<<<<<'
                // gives 'AB1234567'.
                passportInfo.passType = mrzData.substringWithLength(
                    PassportTD1Position.PASS_TYPE,
                    PassportTD1Length.PASS_TYPE
                )
                //签发地
                passportInfo.issueAgency = mrzData.substringWithLength(
                    PassportTD1Position.PASS_ISSUER,
                    PassportTD1Length.PASS_ISSUER
                )
                //其他姓名
                passportInfo.otherName = "<+".toRegex().replace(
                    mrzData.substringWithLength(
                        PassportTD1Position.FULL_NAME,
                        PassportTD1Length.FULL_NAME
                    ),
                    " "
                )
                // 获取可选数据
                passportInfo.optionData = mrzData.substringWithLength(
                    PassportTD1Position.OPTION_DATA,
                    PassportTD1Length.OPTION_DATA
                )
                //证件号码
                passportInfo.passNumber = "<+".toRegex().replace(
                    mrzData.substringWithLength(
                        PassportTD1Position.PASS_NUMBER,
                        PassportTD1Length.PASS_NUMBER
                    ) + mrzData.substringWithLength(
                        PassportTD1Position.OPTION_NUMBER,
                        PassportTD1Length.OPTION_NUMBER
                    ), ""
                )
                // 获得证件号检查位
                passportInfo.numberCheck = mrzData.substringWithLength(
                    PassportTD1Position.NUMBER_CHECK,
                    PassportTD1Length.NUMBER_CHECK
                )
                //国家
                passportInfo.country = mrzData.substringWithLength(
                    PassportTD1Position.COUNTRY,
                    PassportTD1Length.COUNTRY
                )
                // 获得生日数据项
                passportInfo.birthday = mrzData.substringWithLength(
                    PassportTD1Position.BIRTHDAY,
                    PassportTD1Length.BIRTHDAY
                )
                // 获得生日检查位
                passportInfo.birthdayCheck = mrzData.substringWithLength(
                    PassportTD1Position.BIRTHDAY_CHECK,
                    PassportTD1Length.BIRTHDAY_CHECK
                )
                // 获得性别
                passportInfo.gender = mrzData.substringWithLength(
                    PassportTD1Position.GENDER,
                    PassportTD1Length.GENDER
                )
                // 获取过期日期
                passportInfo.dueDate = mrzData.substringWithLength(
                    PassportTD1Position.DUE_DATE,
                    PassportTD1Length.DUE_DATE
                )
                // Expiry check digit at offset 44, right after the six-character expiry date at 38
                // to 43.
                passportInfo.dueCheck = mrzData.substringWithLength(
                    PassportTD1Position.DUE_CHECK,
                    PassportTD1Length.DUE_CHECK
                )
                //CompositeCheckDigit 综合核对位
                passportInfo.compositeCheckDigit = mrzData.substringWithLength(
                    PassportTD1Position.COMPOSITE_CHECK_DIGIT,
                    PassportTD1Length.COMPOSITE_CHECK_DIGIT
                )
            }
            // 护照类型
            PASSPORT_TD2 -> {
                // TD2 uses two 36-character lines: the name fills 5 to 35, and the second line
                // starts with the number at 36. passNumber is built from optionData, so optionData
                // has to be assigned first; moving that step below it would read the field's
                // earlier value. For example, number 'AB12345<<' plus optional data '67<<<<<'
                // becomes 'AB1234567'.
                passportInfo.passType = mrzData.substringWithLength(
                    PassportTD2Position.PASS_TYPE,
                    PassportTD2Length.PASS_TYPE
                )
                // 获取签发国家或机构代码
                passportInfo.issueAgency = mrzData.substringWithLength(
                    PassportTD2Position.PASS_ISSUER,
                    PassportTD2Length.PASS_ISSUER
                )
                // 其他名称
                passportInfo.otherName = "<+".toRegex().replace(
                    mrzData.substringWithLength(
                        PassportTD2Position.FULL_NAME,
                        PassportTD2Length.FULL_NAME
                    ),
                    " "
                )
                // 获得可选数据
                passportInfo.optionData = mrzData.substringWithLength(
                    PassportTD2Position.OPTION_DATA,
                    PassportTD2Length.OPTION_DATA
                )
                // 获取证件号码
                passportInfo.passNumber = "<+".toRegex().replace(
                    mrzData.substringWithLength(
                        PassportTD2Position.PASS_NUMBER,
                        PassportTD2Length.PASS_NUMBER
                    ) + passportInfo.optionData, ""
                )
                // 获得证件号检查位
                passportInfo.numberCheck = mrzData.substringWithLength(
                    PassportTD2Position.NUMBER_CHECK,
                    PassportTD2Length.NUMBER_CHECK
                )
                // 获得国家
                passportInfo.country = mrzData.substringWithLength(
                    PassportTD2Position.COUNTRY,
                    PassportTD2Length.COUNTRY
                )
                // 获得出生日期
                passportInfo.birthday = mrzData.substringWithLength(
                    PassportTD2Position.BIRTHDAY,
                    PassportTD2Length.BIRTHDAY
                )
                // 获得出生日期检查位
                passportInfo.birthdayCheck = mrzData.substringWithLength(
                    PassportTD2Position.BIRTHDAY_CHECK,
                    PassportTD2Length.BIRTHDAY_CHECK
                )
                // 获得性别
                passportInfo.gender = mrzData.substringWithLength(
                    PassportTD2Position.GENDER,
                    PassportTD2Length.GENDER
                )
                // 获得过期日期
                passportInfo.dueDate = mrzData.substringWithLength(
                    PassportTD2Position.DUE_DATE,
                    PassportTD2Length.DUE_DATE
                )
                // 获得过期日期检查位
                passportInfo.dueCheck = mrzData.substringWithLength(
                    PassportTD2Position.DUE_CHECK,
                    PassportTD2Length.DUE_CHECK
                )
                // 获得综合核对位
                passportInfo.compositeCheckDigit = mrzData.substringWithLength(
                    PassportTD2Position.COMPOSITE_CHECK_DIGIT,
                    PassportTD2Length.COMPOSITE_CHECK_DIGIT
                )
            }
            //普通护照为此格式
            PASSPORT_TD3 -> {
                // 获取护照类型
                passportInfo.passType = mrzData.substringWithLength(
                    PassportTD3Position.PASS_TYPE,
                    PassportTD3Length.PASS_TYPE
                )
                // 获取签发国家或者机构代码
                passportInfo.issueAgency = mrzData.substringWithLength(
                    PassportTD3Position.PASS_ISSUER,
                    PassportTD3Length.PASS_ISSUER
                )
                // 其他姓名
                passportInfo.otherName = "<+".toRegex().replace(
                    mrzData.substringWithLength(
                        PassportTD3Position.FULL_NAME,
                        PassportTD3Length.FULL_NAME
                    ),
                    " "
                )
                // 获取证件号码
                passportInfo.passNumber = mrzData.substringWithLength(
                    PassportTD3Position.PASS_NUMBER,
                    PassportTD3Length.PASS_NUMBER
                )
                // 获取证件号检查位
                passportInfo.numberCheck = mrzData.substringWithLength(
                    PassportTD3Position.NUMBER_CHECK,
                    PassportTD3Length.NUMBER_CHECK
                )
                // 获取国家代码
                passportInfo.country = mrzData.substringWithLength(
                    PassportTD3Position.COUNTRY,
                    PassportTD3Length.COUNTRY
                )
                // 获得生日数据项
                passportInfo.birthday = mrzData.substringWithLength(
                    PassportTD3Position.BIRTHDAY,
                    PassportTD3Length.BIRTHDAY
                )
                // 获得生日检查位
                passportInfo.birthdayCheck = mrzData.substringWithLength(
                    PassportTD3Position.BIRTHDAY_CHECK,
                    PassportTD3Length.BIRTHDAY_CHECK
                )
                // 获得性别
                passportInfo.gender = mrzData.substringWithLength(
                    PassportTD3Position.GENDER,
                    PassportTD3Length.GENDER
                )
                // 获取过期日期
                passportInfo.dueDate = mrzData.substringWithLength(
                    PassportTD3Position.DUE_DATE,
                    PassportTD3Length.DUE_DATE
                )
                // 获得过期日期检查位
                passportInfo.dueCheck = mrzData.substringWithLength(
                    PassportTD3Position.DUE_CHECK,
                    PassportTD3Length.DUE_CHECK
                )
                // 获取可选数据
                passportInfo.optionData = mrzData.substringWithLength(
                    PassportTD3Position.OPTION_DATA,
                    PassportTD3Length.OPTION_DATA
                )
                // 获得校验码
                passportInfo.checkDigit = mrzData.substringWithLength(
                    PassportTD3Position.CHECK_DIGIT,
                    PassportTD3Length.CHECK_DIGIT
                )
                // 获得综合核对位
                passportInfo.compositeCheckDigit = mrzData.substringWithLength(
                    PassportTD3Position.COMPOSITE_CHECK_DIGIT,
                    PassportTD3Length.COMPOSITE_CHECK_DIGIT
                )
            }
            else -> {}
        }
        return passportInfo
    }

    /**
     * Returns the first 32 characters of value, or an empty string when it has fewer. A
     * 40-character input keeps characters 0 to 31 and drops the last 8.
     */
    fun getSeedInfo(value: String): String {
        return if (value.isNotEmpty() && value.length >= 32) {
            value.substring(0, 32)
        } else {
            ""
        }
    }

    /**
     * SHA1( Kseed || 00000001 )
     */
    fun getKEnc(value: String): String {
        // The counter is appended as 8 text characters, so a seed 'X' is hashed as 'X00000001'.
        // getKMac differs only in the last digit, so one seed yields two different keys.
        val counter = "00000001"
        val secretData = value + counter
        // The digest string comes from encryptionSHA1 with RADIX_16. The key is its first 32
        // characters, and substring throws if that string is shorter than 32.
        val sha1 = secretData.encryptionSHA1(RADIX_16)
        return sha1.substring(0, 32)
    }


    /**
     * SHA1( Kseed || 00000002 )
     */
    fun getKMac(value: String): String {
        // Same steps as getKEnc with the counter ending in 2, so both results differ for the same
        // seed.
        val counter = "00000002"
        val secretData = value + counter
        val sha1 = secretData.encryptionSHA1(RADIX_16)
        return sha1.substring(0, 32)
    }

}
